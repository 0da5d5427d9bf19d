/*
 * Shows the signed-in user's profile: a name, a URL, an editable phone number and a pager of three
 * pictures. The phone field is locked until the change button unlocks it and shows the confirm
 * button. Confirming, by button or by Enter, sends "update_phone" over the shared socket, stores
 * the number on the Client singleton and locks the field again. A picked picture comes back
 * through onActivityResult. It is placed in its pager slot and stored on the client, then uploaded
 * to S3 as PNG on a pooled AsyncTask, which refreshes that slot when the upload completes.
 */
package com.telbevan.Holly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.github.nkzawa.socketio.client.Socket;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Profile extends AppCompatActivity {

    private static final String TAG = "mprofile";

    /**
     * Request codes for the three picture slots, each matched in onActivityResult; for example
     * code 3 fills pager slot 1, is stored as picture 1 and is uploaded as "<id>/image1.png" with
     * upload index 0.
     */
    private static int RESULT_LOAD_IMG3 = 3, RESULT_LOAD_IMG4 = 4, RESULT_LOAD_IMG5 = 5;

    TextView name, url;
    EditText editPhone;
    ImageButton changePhone;
    Button confirmPhone;
    CustomPagerAdapterPictures mCustomPagerAdapter;
    ViewPager mViewPager;
    SharedPreferences.Editor editor;
    SharedPreferences preferences;

    /**
     * The Client and the socket are the same instances the Settings screen uses, so a phone change
     * made here is visible there without reloading.
     */
    Client client = Client.getInstance();
    Socket socket = SocketStatic.getSocket();
    JSONObject object = new JSONObject();
    /**
     * Held so the background upload can reach this activity for runOnUiThread and isFinishing from
     * inside the nested task.
     */
    Activity mActivity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Configured before setContentView so the layout inflated next gets the default font
        // through the wrapped context from attachBaseContext.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/FallingSky.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        setContentView(R.layout.profile);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(client.getFirstName());
        // The toolbar arrow goes through goBack to onBackPressed, so the arrow and the hardware
        // back key return the same result.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // handle arrow click here
                goBack();
            }
        });

        mCustomPagerAdapter = new CustomPagerAdapterPictures(this);
        mCustomPagerAdapter.setFlagLocalPictures();
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // Keeps two pages on each side of the current one alive, so nearby picture pages are not
        // rebuilt while swiping.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(mCustomPagerAdapter);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // Bound after the adapter is set on the pager, because the indicator reads its page count
        // from the pager's adapter.
        circleIndicator.setViewPager(mViewPager);

        name = (TextView) findViewById(R.id.name);
        url = (TextView) findViewById(R.id.url);
        name.setText(client.getUsername());
        url.setText(client.getUrlFacebook());

        editPhone = (EditText) findViewById(R.id.phone);
        // Registered before changePhone and confirmPhone are looked up below; this is safe only
        // because key events arrive after onCreate has assigned both fields.
        editPhone.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        // The D-pad centre key falls through to the same handling as Enter.
                        case KeyEvent.KEYCODE_ENTER:

                            Editable phoneEditable = editPhone.getText();
                            String phone = phoneEditable.toString();

                            JSONObject data = new JSONObject();
                            try {
                                data.put("id", client.getFaceBookId());
                                data.put("phone", phone);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The server is told first and the local Client copy is updated right
                            // after; no reply from the server is awaited.
                            socket.emit("update_phone", data);
                            client.setPhone(phone);

                            // Puts the controls back into their read-only state, the reverse of
                            // what the change button does.
                            confirmPhone.setVisibility(View.INVISIBLE);
                            changePhone.setVisibility(View.VISIBLE);
                            editPhone.setEnabled(false);
                            Toast.makeText(getApplicationContext(), "Votre numéro de téléphone a été mis à jour !", Toast.LENGTH_LONG).show();

                            // Returning true consumes the key, so the EditText does not also
                            // process the Enter press.
                            return true;

                        default:
                            break;
                    }
                }
                // Key-up events and every other key fall through here, so normal typing still
                // reaches the field.
                return false;
            }
        });

        changePhone = (ImageButton) findViewById(R.id.changePhone);
        confirmPhone = (Button) findViewById(R.id.confirmPhone);

        // The stored phone is shown only when it is non-null, non-empty and not the literal text
        // "null"; for example a value of "null" leaves the field as the layout defines it.
        if (client.getPhone() != null && !client.getPhone().equals("null") && !client.getPhone().isEmpty())
            editPhone.setText(client.getPhone());

        // Enters edit mode: shows confirm, hides this button, unlocks the field and focuses it for
        // typing.
        changePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmPhone.setVisibility(View.VISIBLE);
                changePhone.setVisibility(View.INVISIBLE);
                editPhone.setEnabled(true);
                editPhone.requestFocus();
            }
        });


        // Runs the same sequence as the Enter path in the key listener: emit "update_phone",
        // update the client, then lock the field.
        confirmPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Editable phoneEditable = editPhone.getText();
                String phone = phoneEditable.toString();

                JSONObject data = new JSONObject();
                try {
                    data.put("id", client.getFaceBookId());
                    data.put("phone", phone);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                socket.emit("update_phone", data);
                client.setPhone(phone);

                confirmPhone.setVisibility(View.INVISIBLE);
                changePhone.setVisibility(View.VISIBLE);
                editPhone.setEnabled(false);
                Toast.makeText(getApplicationContext(), "Votre numéro de téléphone a été mis à jour !", Toast.LENGTH_LONG).show();

            }
        });

    }

    @Override
    public void onBackPressed() {

        // Always hands the launching intent back with RESULT_OK, whether or not anything on this
        // screen changed.
        Intent i = getIntent();
        setResult(RESULT_OK, i);
        finish();
    }

    public void goBack(){
        onBackPressed();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrapped context is what lets the font configured in onCreate apply to inflated
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, a missing intent or an unknown request code all lead to the "no image
        // selected" toast, and any exception thrown while handling a picture is shown as a toast
        // with its text.
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // When an Image is picked
            if (requestCode == RESULT_LOAD_IMG3 && resultCode == RESULT_OK && data != null) {
                    // The picker returns a file path in the "image-path" extra rather than a
                    // content URI, so the bitmap is decoded straight from disk.
                    String imagePath = data.getStringExtra("image-path");
                    Bitmap picture = BitmapFactory.decodeFile(imagePath);
                    mCustomPagerAdapter.setBitmap(picture, 1);
                    client.setPicture(picture);
                    // The upload index is the pager slot minus one (slot 1 gives 0), and SendToS3
                    // maps it back to slot 1 once the upload completes.
                    sendBitmapToS3(client.getPicture(), client.getFaceBookId() + "/image1.png", 0);

            } else if (requestCode == RESULT_LOAD_IMG4 && resultCode == RESULT_OK && data != null) {

                    String imagePath = data.getStringExtra("image-path");
                    Bitmap picture = BitmapFactory.decodeFile(imagePath);
                    mCustomPagerAdapter.setBitmap(picture, 2);
                    client.setPicture2(picture);
                    // Slot 2 with upload index 1 and key "<id>/image2.png".
                    sendBitmapToS3(client.getPicture2(), client.getFaceBookId() + "/image2.png", 1);


            } else if (requestCode == RESULT_LOAD_IMG5 && resultCode == RESULT_OK && data != null) {
                    String imagePath = data.getStringExtra("image-path");
                    Bitmap picture = BitmapFactory.decodeFile(imagePath);
                    mCustomPagerAdapter.setBitmap(picture, 3);
                    client.setPicture3(picture);
                    // Slot 3 with upload index 2 and key "<id>/image3.png".
                    sendBitmapToS3(client.getPicture3(), client.getFaceBookId() + "/image3.png", 2);


            } else {
                Toast.makeText(this, "Vous n'avez pas selectionné d'image...", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Something went wrong" + e.toString(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Builds a new S3 client from the shared credentials provider for each upload. It encodes the
     * bitmap from Utils.compressImage as PNG into memory and hands the bytes to a SendToS3 task.
     */
    public void sendBitmapToS3(Bitmap bitmap, String key, int index) throws IOException {

        AmazonS3 s3 = new AmazonS3Client(Data.getInstance().getCredentialsProvider());

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 is ignored by the encoder.
        Utils.compressImage(bitmap).compress(Bitmap.CompressFormat.PNG, 0, bos);
        byte[] bitmapdata = bos.toByteArray();
        ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);

        SendToS3 threadS3 = new SendToS3(s3, Data.getInstance().getBucketName(), key, bs, index);
        // The thread-pool executor lets several picture uploads run in parallel instead of
        // queueing on AsyncTask's default serial executor.
        threadS3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void checkConnection(){
        // Connects again if the socket dropped; the socket is created with automatic reconnection
        // off, so it does not reconnect by itself.
        if(! socket.connected())
            socket.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnects only when the whole app has gone to the background, so moving between this
        // app's screens keeps the socket open.
        if (Utils.isAppIsInBackground(this))
            socket.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkConnection();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Uploads one in-memory PNG under a given bucket and key. The index (0 to 2) identifies which
     * pager slot to refresh on completion.
     */
    private class SendToS3 extends AsyncTask<Void, Void, Void> {

        private AmazonS3 s3;
        private String key;
        private ByteArrayInputStream bs;
        private String bucket;
        private int index;

        public SendToS3(AmazonS3 ms3, String mbucket, String mkey, ByteArrayInputStream mbs, int mIndex){
            this.s3 = ms3;
            this.key = mkey;
            this.bs = mbs;
            this.bucket = mbucket;
            this.index = mIndex;
        }
        @Override
        protected Void doInBackground(Void... params) {

            // No object metadata is supplied with the request.
            PutObjectRequest putObjectRequest = new PutObjectRequest(bucket, key, bs, null);

            // The listener is called from the uploading thread rather than the main thread, which
            // is why the adapter update below is posted with runOnUiThread.
            putObjectRequest.setGeneralProgressListener(new ProgressListener() {
                // This method is called periodically as your transfer progresses
                @Override
                public void progressChanged(ProgressEvent progressEvent) {

                    // Only the completion event acts; other progress events are ignored.
                    if (progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Maps the upload index back to a pager slot: 0 to 1, 1 to 2, 2 to
                                // 3; any other value changes nothing.
                                switch (index){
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

            try{
                 // Blocks this background thread until the upload finishes or throws.
                 s3.putObject(putObjectRequest);
            }catch (AmazonClientException e) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Skips the error dialog when the activity is already finishing, since a
                        // dialog cannot be shown on a window that is being removed.
                        if(! mActivity.isFinishing()){
                            Utils.createDialog(mActivity, "Erreur serveur", "Le serveur est momentanément indisponible. Veuillez réessayer.");
                        }
                    }
                });
            }

            return null;
        }

        @Override
        protected void onPostExecute(final Void object) {
        }

    }

}
