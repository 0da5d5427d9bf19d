/*
 * Sets up a user's profile on first connection: the three profile pictures, the phone number, the
 * birth date when the Facebook token lacks that permission, and a location update. Pictures come
 * from one of three sources chosen in onCreate: Facebook URLs passed in the intent, files saved
 * earlier on the device, or the S3 bucket, which is checked key by key and then downloaded. Every
 * source ends by filling the shared Client singleton, setting the picture1State to picture3State
 * flags and setting flagPictures to 1. The confirm button reads those flags, the age and the
 * phone, and opens MainActivity only when all of them pass. Age, phone and location changes are
 * sent to the server over the shared socket as they happen.
 */
package com.telbevan.Holly;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.facebook.AccessToken;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FirstConnection extends AppCompatActivity {
    private static final String TAG = "mfirstconnection";
    /**
     * Both come from shared static holders, so pictures, age and phone written here are the same
     * values later screens read through Client.getInstance().
     */
    Client client = Client.getInstance();
    Socket socket = SocketStatic.getSocket();
    JSONObject object = new JSONObject();
    /**
     * One flag per picture slot; the confirm button needs all three true, and they are set by
     * every loading path as well as by a new gallery pick.
     */
    boolean picture1State = false, picture2State = false, picture3State = false;
    /**
     * Request codes for the three picture pickers; 3, 4 and 5 map to pager slots 1, 2 and 3 and to
     * S3 indexes 0, 1 and 2 in onActivityResult.
     */
    private static int RESULT_LOAD_IMG3 = 3;
    private static int RESULT_LOAD_IMG4 = 4;
    private static int RESULT_LOAD_IMG5 = 5;
    private AccessToken accessToken = AccessToken.getCurrentAccessToken();
    EditText editPhone;
    private EditText editDate;
    private MyLocation myLocation = new MyLocation();
    String urlFb1 = "", urlFb2 = "", urlFb3 = "";
    /**
     * flagPictures becomes 1 once a loading path has finished; nbPictures counts finished S3
     * checks and downloads, and it is only touched on the UI thread, so three tasks can share it.
     */
    int flagPictures = 0, nbPictures = 0;
    TextView name, url;
    Activity mActivity = this;
    /**
     * Shared by the three CheckFileExistS3 tasks, so at most one error dialog follows from their
     * service errors.
     */
    boolean alreadyShowDialog = false;
    CustomPagerAdapterPictures mCustomPagerAdapter;
    ViewPager mViewPager;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    Button confirmInfo;
    Calendar myCalendar;
    private Set<String> permission;
    /**
     * Receives the device position from MyLocation; a null location changes nothing and sends
     * nothing.
     */
    MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
        @Override
        public void gotLocation(Location location) {
            if (location != null) {
                client.setLatitude(location.getLatitude());
                client.setLongitude(location.getLongitude());
                JSONObject dataLocation = new JSONObject();
                try {
                    dataLocation.put("id", client.getFaceBookId());
                    dataLocation.put("latitude", location.getLatitude());
                    dataLocation.put("longitude", location.getLongitude());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The update_location event carries the Facebook id, so the server can tell which
                // user moved.
                socket.emit("update_location", dataLocation);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes FallingSky the default font; attachBaseContext wraps the context so the
        // Calligraphy setup takes effect.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/FallingSky.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        setContentView(R.layout.firstconnection);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Votre profil");
        // The date field exists only inside this branch, so editDate and myCalendar stay null when
        // Facebook already grants the birthday.
        permission = accessToken.getPermissions();
        // Permission non valide
        if (!permission.contains("user_birthday")) {
            LinearLayout layoutDate = (LinearLayout) findViewById(R.id.layoutBornDate);
            editDate = (EditText) findViewById(R.id.editBornDate);
            View viewDate = findViewById(R.id.viewBornDate);
            layoutDate.setVisibility(View.VISIBLE);
            viewDate.setVisibility(View.VISIBLE);
            // Calendar months start at 0, so these three lines open the picker on 1 January 1998
            // until the user picks another date.
            myCalendar = Calendar.getInstance();
            myCalendar.set(Calendar.YEAR, 1998);
            myCalendar.set(Calendar.MONTH, 0);
            myCalendar.set(Calendar.DAY_OF_MONTH, 1);
            // Stores the picked date in myCalendar and hands it to updateLabel, which sends the
            // age; a second pick overwrites the first.
            DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    myCalendar.set(Calendar.YEAR, year);
                    myCalendar.set(Calendar.MONTH, monthOfYear);
                    myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    updateLabel();
                }

            };

            // Each tap opens a fresh dialog seeded from myCalendar, so it reopens on the last date
            // picked.
            editDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DatePickerDialog(FirstConnection.this, date, myCalendar
                            .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                            myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            });
        }

        // The request returns at once; the position arrives later through locationResult.
        myLocation.getLocation(this, locationResult);


        mCustomPagerAdapter = new CustomPagerAdapterPictures(this);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // With three pages and a limit of two on each side of the current page, all three pages
        // stay built, so the adapter can update any slot without it being recreated.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mCustomPagerAdapter);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        // The text "null" is the stored marker for "no value", both for the saved image paths and
        // for the saved user id.
        String image1 = preferences.getString("image1", "null");
        String image2 = preferences.getString("image2", "null");
        String image3 = preferences.getString("image3", "null");
        String id = preferences.getString("MY_ID", "null");

        // The listener stays registered until the back button or a successful confirm removes it.
        socket.on("get_pictures", handleIncomingPictures);

        // On est passé par l'authentification facebook, on récupere les photos de facebook.
        if (getIntent().hasExtra("url_fb_1")) {
            urlFb1 = getIntent().getStringExtra("url_fb_1");
            urlFb2 = getIntent().getStringExtra("url_fb_2");
            urlFb3 = getIntent().getStringExtra("url_fb_3");
            // Downloads run off the UI thread; an empty URL leaves that slot empty.
            new ConnectionUrlFacebookPicture().execute(urlFb1, urlFb2, urlFb3);
        }
        else if ((!image1.equals("null") || !image2.equals("null") || !image3.equals("null"))
                && client.getFaceBookId().equals(id)) {
            if (!image1.equals("null")) {
                Bitmap image1Bitmap = Utils.loadImageFromStorage(image1, "image1.png");
                client.setPicture(image1Bitmap);
                picture1State = true;
            }
            if (!image2.equals("null")) {
                Bitmap image2Bitmap = Utils.loadImageFromStorage(image2, "image2.png");
                client.setPicture2(image2Bitmap);
                picture2State = true;
            }
            if (!image3.equals("null")) {
                Bitmap image3Bitmap = Utils.loadImageFromStorage(image3, "image3.png");
                client.setPicture3(image3Bitmap);
                picture3State = true;
            }
            // Slots with no saved path keep their state flag false, so the user must add those
            // pictures before confirming.
            mCustomPagerAdapter.setFlagLocalPictures();
            flagPictures = 1;
        }
        else {
            // Neither intent nor device has pictures, so each of the three keys under the user's
            // id is checked in parallel; each check that finds its object starts a download.
            AmazonS3 s3 = new AmazonS3Client(Data.getInstance().getCredentialsProvider());
            CheckFileExistS3 threadS3 = new CheckFileExistS3(s3, client.getFaceBookId() + "/image1.png", 0);
            threadS3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            CheckFileExistS3 threadS31 = new CheckFileExistS3(s3, client.getFaceBookId() + "/image2.png", 1);
            threadS31.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            CheckFileExistS3 threadS32 = new CheckFileExistS3(s3, client.getFaceBookId() + "/image3.png", 2);
            threadS32.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        circleIndicator.setViewPager(mViewPager);

        confirmInfo = (Button) findViewById(R.id.confirmInfo);
        confirmInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // editPhone is assigned at the end of onCreate, before any click can reach this
                // listener.
                Editable phoneEditable = editPhone.getText();
                String phone = phoneEditable.toString();
                // An empty field skips the server update, so a phone stored earlier in Client is
                // kept and can still pass the check below.
                if (!phone.equals("")) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("id", client.getFaceBookId());
                        data.put("phone", phone);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    socket.emit("update_phone", data);
                    client.setPhone(phone);
                }
                // Integer ages above 16 means at least 17; the messages below are tried in order,
                // so age fails first, then pictures, then the phone.
                if (flagPictures == 1 && client.getAge() > 16
                        && !client.getPhone().equals("null")
                        && picture1State && picture2State && picture3State) {
                    socket.off("get_pictures", handleIncomingPictures);
                    socket.off("end_update_picture");
                    finish();
                    startActivity(new Intent(FirstConnection.this, MainActivity.class));
                } else if (client.getAge() < 17) {
                    Toast.makeText(getApplicationContext(), "Vous devez avoir plus de 17 ans...",
                            Toast.LENGTH_SHORT).show();
                } else if (!(picture1State && picture2State && picture3State)) {
                    Toast.makeText(getApplicationContext(), "Vous devez avoir 3 photos...",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Veuillez entrer votre numéro de téléphone...",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Pictures already held in the Client singleton count as present whatever loading branch
        // ran above; the async tasks started above finish later on the UI thread, so they do not
        // run between these checks.
        if (client.getPicture() != null) {
            picture1State = true;
        }
        if (client.getPicture2() != null) {
            picture2State = true;
        }
        if (client.getPicture3() != null) {
            picture3State = true;
        }

        name = (TextView) findViewById(R.id.name);
        url = (TextView) findViewById(R.id.url);
        name.setText(client.getUsername());
        url.setText(client.getUrlFacebook());
        editPhone = (EditText) findViewById(R.id.phone);
        // A phone is shown only when it is neither null, the "null" marker nor empty.
        if (client.getPhone() != null && !client.getPhone().equals("null") && !client.getPhone().isEmpty()) {
            editPhone.setText(client.getPhone());
        }
    }

    @Override
    public void onBackPressed() {
        // Removes the listener first so no incoming pictures reach a finishing screen;
        // finishAffinity also closes the activities below this one in the same task.
        socket.off("get_pictures", handleIncomingPictures);
        ActivityCompat.finishAffinity(this);
        super.onBackPressed();
    }

    /**
     * Example: picking 5 March 2000 gives monthOfYear 2, so the field shows "05/03/2000" and that
     * text is what is passed to Utils.calculateAge.
     */
    private void updateLabel() {
        String myFormat = "dd/MM/yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.FRANCE);

        editDate.setText(sdf.format(myCalendar.getTime()));
        Editable dateEditable = editDate.getText();
        String bornDate = dateEditable.toString();
        // The age is sent to the server and then kept in Client, where the confirm button reads
        // it.
        int age = Utils.calculateAge(bornDate);

        JSONObject data = new JSONObject();
        try {
            data.put("id", client.getFaceBookId());
            data.put("age", age);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        socket.emit("update_age", data);
        client.setAge(age);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The picker returns a file path rather than image data; each slot is decoded, shown
            // in the pager, stored in Client, uploaded under its own key, and its flag is set
            // without waiting for the upload.
            if (requestCode == RESULT_LOAD_IMG3 && resultCode == RESULT_OK && null != data) {
                String picturePath = data.getStringExtra("image-path");
                Bitmap picture = BitmapFactory.decodeFile(picturePath);
                mCustomPagerAdapter.setBitmap(picture, 1);
                client.setPicture(picture);
                sendBitmapToS3(client.getPicture(), client.getFaceBookId() + "/image1.png", 0);
                picture1State = true;
            } else if (requestCode == RESULT_LOAD_IMG4 && resultCode == RESULT_OK && null != data) {
                String picturePath = data.getStringExtra("image-path");
                Bitmap picture = BitmapFactory.decodeFile(picturePath);
                mCustomPagerAdapter.setBitmap(picture, 2);
                client.setPicture2(picture);
                sendBitmapToS3(client.getPicture2(), client.getFaceBookId() + "/image2.png", 1);
                picture2State = true;
            } else if (requestCode == RESULT_LOAD_IMG5 && resultCode == RESULT_OK && null != data) {
                String picturePath = data.getStringExtra("image-path");
                Bitmap picture = BitmapFactory.decodeFile(picturePath);
                mCustomPagerAdapter.setBitmap(picture, 3);
                client.setPicture3(picture);
                sendBitmapToS3(client.getPicture3(), client.getFaceBookId() + "/image3.png", 2);
                picture3State = true;
            } else {
                Toast.makeText(this, "Vous n'avez pas selectionné d'image...", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Something went wrong" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Shrinks the picture with Utils.compressImage, encodes it as PNG into memory and uploads the
     * bytes on the thread pool; index tells the upload task which pager slot to update when it
     * completes.
     */
    public void sendBitmapToS3(Bitmap bitmap, String key, int index) throws IOException {
        AmazonS3 s3 = new AmazonS3Client(Data.getInstance().getCredentialsProvider());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap = Utils.compressImage(bitmap);
        bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
        byte[] bitmapdata = bos.toByteArray();
        ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);

        SendToS3 threadS3 = new SendToS3(s3, Data.getInstance().getBucketName(), key, bs, index);
        threadS3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uploads one in-memory image to a bucket key; index is 0 to 2 and matches the pager slot
     * index plus one.
     */
    private class SendToS3 extends AsyncTask<Void, Void, Void> {

        private AmazonS3 s3;
        private String key;
        private String bucket;
        private int index;
        private ByteArrayInputStream bs;

        public SendToS3(AmazonS3 ms3, String mbucket, String mkey, ByteArrayInputStream mbs, int mIndex) {
            s3 = ms3;
            key = mkey;
            bs = mbs;
            bucket = mbucket;
            index = mIndex;
        }

        @Override
        protected Void doInBackground(Void... params) {
            PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, key, bs, null);
            putObjectRequest.setGeneralProgressListener(new ProgressListener() {
                @Override
                public void progressChanged(ProgressEvent progressEvent) {
                    // The listener fires on a transfer thread, so only the completed event is
                    // passed on, and on the UI thread.
                    if (progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Indexes 0, 1 and 2 update pager slots 1, 2 and 3; any other
                                // index does nothing.
                                switch (index) {
                                    case 0:
                                        mCustomPagerAdapter.setBitmap(1);
                                        break;
                                    case 1:
                                        mCustomPagerAdapter.setBitmap(2);
                                        break;
                                    case 2:
                                        mCustomPagerAdapter.setBitmap(3);
                                        break;
                                }
                            }
                        });
                    }
                }
            });
            try {
                s3.putObject(putObjectRequest);
            }
            catch (AmazonClientException e) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mActivity.isFinishing()) {
                            Utils.createDialog(mActivity, "Erreur serveur",
                                    "Le serveur est momentanément indisponible.");
                        }
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void object) {
        }
    }

    /**
     * Socket callbacks arrive off the UI thread, so the handling is posted to it before touching
     * the pager or Client.
     */
    private Emitter.Listener handleIncomingPictures = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  JSONArray data = (JSONArray) args[0];
                                  try {
                                      // The server sends the text "null" as the first element when
                                      // the user has no pictures; the pager then shows its empty
                                      // state and the screen still counts as loaded.
                                      if (data.getString(0).toString().equals("null")) {
                                          mCustomPagerAdapter.noPictures();
                                          flagPictures = 1;
                                      } else {
                                          client.setPicture(Utils.getBitmapFromString(data.getString(0).toString()));
                                          client.setPicture2(Utils.getBitmapFromString(data.getString(1).toString()));
                                          client.setPicture3(Utils.getBitmapFromString(data.getString(2).toString()));

                                          String path1 = Utils.saveToInternalStorage(client.getPicture(), getApplicationContext(), "image1.png");
                                          String path2 = Utils.saveToInternalStorage(client.getPicture2(), getApplicationContext(), "image2.png");
                                          String path3 = Utils.saveToInternalStorage(client.getPicture3(), getApplicationContext(), "image3.png");

                                          // Each path is committed at once, so a later onCreate
                                          // finds them and takes the local-files branch.
                                          editor.putString("image1", path1).commit();
                                          editor.putString("image2", path2).commit();
                                          editor.putString("image3", path3).commit();

                                          mCustomPagerAdapter.displayPictures();
                                          picture1State = true;
                                          picture2State = true;
                                          picture3State = true;
                                          flagPictures = 1;
                                      }
                                  } catch (JSONException e) {
                                      e.printStackTrace();
                                  }
                              }
                          }
            );
        }
    };

    /**
     * Receives the three Facebook URLs in slot order and runs the Utils work for each non-empty
     * one on a background thread.
     */
    private class ConnectionUrlFacebookPicture extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... urls) {
            try {
                JSONObject data = new JSONObject();
                // An empty URL means that slot has no Facebook picture, so its state flag stays
                // false.
                if (!urls[0].equals("")) {
                    Utils.keepFacebookPicture(urls[0], 1, getApplicationContext(), editor);
                    picture1State = true;
                }
                if (!urls[1].equals("")) {
                    Utils.keepFacebookPicture(urls[1], 2, getApplicationContext(), editor);
                    picture2State = true;
                }
                if (!urls[2].equals("")) {
                    Utils.keepFacebookPicture(urls[2], 3, getApplicationContext(), editor);
                    picture3State = true;
                }
                // A single commit saves all the paths put above. An IOException or a failed upload
                // on any picture skips this commit, the remaining slots and the visit event.
                editor.commit();
                data.put("id", client.getFaceBookId());
                socket.emit("update_visit_fb", data);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (AmazonClientException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void object) {
            // Runs on the UI thread even when an exception cut the loop short, so the pager is
            // refreshed and flagPictures is set whatever got saved.
            mCustomPagerAdapter.displayPictures();
            flagPictures = 1;
        }
    }

    /**
     * Checks whether one key exists in the bucket and, back on the UI thread, either starts its
     * download or counts it as missing.
     */
    private class CheckFileExistS3 extends AsyncTask<Void, Void, Boolean> {

        private AmazonS3 s3;
        private String key;
        private int index;

        public CheckFileExistS3(AmazonS3 ms3, String mkey, int mIndex) {
            s3 = ms3;
            key = mkey;
            index = mIndex;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Starts as true, so when the service answers an error, onPostExecute still tries the
            // download for this slot. Without network the slot counts as missing.
            boolean exist = true;
            try {
                exist = s3.doesObjectExist(Data.getInstance().getBucketName(), key);
            }
            catch (AmazonServiceException e) {
                // The flag is set before the dialog is posted, so service errors from the other
                // two checks skip their own dialogs.
                if (!alreadyShowDialog) {
                    alreadyShowDialog = true;
                    // An error message equal to "Forbidden" gets the time zone dialog; any other
                    // service error gets the server error dialog.
                    if (e.getErrorMessage().equals("Forbidden")) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!mActivity.isFinishing()) {
                                    Utils.createDialog(mActivity, "Changement de fuseaux horaires",
                                            "Vous ne pouvez pas changer de fuseaux horaires.");
                                }
                            }
                        });
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!mActivity.isFinishing()) {
                                    Utils.createDialog(mActivity, "Erreur serveur",
                                            "Le serveur est momentanément indisponible. Veuillez réessayer.");
                                }
                            }
                        });
                    }
                }
            }
            catch (AmazonClientException e) {
                exist = false;
            }
            return exist;
        }

        @Override
        protected void onPostExecute(Boolean object) {
            // A fresh client is built for the download rather than reusing the one that did the
            // check.
            AmazonS3 s3 = new AmazonS3Client(Data.getInstance().getCredentialsProvider());
            if (object) {
                switch(index) {
                    case 0:
                        // Index 0 downloads image1.png, 1 image2.png and 2 image3.png, each under
                        // the user's Facebook id.
                        ReceiveFromS3 threadS3 = new ReceiveFromS3(s3, Data.getInstance().getBucketName(), client.getFaceBookId() + "/image1.png", 0);
                        threadS3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case 1:
                        ReceiveFromS3 threadS31 = new ReceiveFromS3(s3, Data.getInstance().getBucketName(), client.getFaceBookId() + "/image2.png", 1);
                        threadS31.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                    case 2:
                        ReceiveFromS3 threadS32 = new ReceiveFromS3(s3, Data.getInstance().getBucketName(), client.getFaceBookId() + "/image3.png", 2);
                        threadS32.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        break;
                }
            } else {
                // A missing picture counts as a finished download, so the pager still shows the
                // others and the empty frame, and the screen can be confirmed once it is added.
                // Posted to the pager, so that it runs once the pages exist.
                mViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        nbPictures++;
                        if (nbPictures == 3) {
                            mCustomPagerAdapter.displayPictures();
                            flagPictures = 1;
                        }
                    }
                });
            }
        }
    }

    /**
     * Downloads and decodes one picture from a bucket key, then stores it in Client, saves it to
     * internal storage and commits its path for the slot given by index.
     */
    private class ReceiveFromS3 extends AsyncTask<Void, Bitmap, Bitmap> {

        private AmazonS3 s3;
        private String key;
        private String bucket;
        private int index;

        public ReceiveFromS3(AmazonS3 ms3, String mbucket, String mkey, int mindex) {
            s3 = ms3;
            key = mkey;
            bucket = mbucket;
            index = mindex;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Runs on the thread pool; a null result is handled in onPostExecute.
            return Utils.getBitmapFromS3(s3, bucket, key);

        }

        @Override
        protected void onPostExecute(Bitmap object) {
            // The counter goes up here, on the UI thread like the missing pictures' count, and
            // even when decoding yields null, so reaching 3 means three downloads ran, not that
            // three pictures loaded.
            nbPictures++;
            // Example: one key decodes to null, so the pager shows its empty state and
            // flagPictures is set at once, without waiting for the other two.
            if (object == null) {
                mCustomPagerAdapter.noPictures();
                flagPictures = 1;
            } else {
                switch (index) {
                    case 0:
                        client.setPicture(object);
                        String path1 = Utils.saveToInternalStorage(client.getPicture(), getApplicationContext(), "image1.png");
                        editor.putString("image1", path1);
                        editor.commit();
                        picture1State = true;
                        break;
                    case 1:
                        client.setPicture2(object);
                        String path2 = Utils.saveToInternalStorage(client.getPicture2(), getApplicationContext(), "image2.png");
                        editor.putString("image2", path2);
                        editor.commit();
                        picture2State = true;
                        break;
                    case 2:
                        client.setPicture3(object);
                        String path3 = Utils.saveToInternalStorage(client.getPicture3(), getApplicationContext(), "image3.png");
                        editor.putString("image3", path3);
                        editor.commit();
                        picture3State = true;
                        break;
                }
                // Example: one picture found and two missing gives three increments in some order;
                // whichever of them runs last sees 3 and shows the pictures.
                if (nbPictures == 3) {
                    mCustomPagerAdapter.displayPictures();
                    flagPictures = 1;
                }
            }
        }
    }
}
