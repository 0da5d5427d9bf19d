package com.telbevan.Holly;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Splash screen that connects the shared socket, loads the Facebook profile and the server's user
 * record, checks three S3 images, then opens MainActivity, FirstConnection or Login.
 */
public class Splash extends AppCompatActivity {

    private AccessToken accessToken; //Facebook infomation
    private LocationManager lm; //Location manager status
    private Set<String> permission;  //Facebook permissions
    private ProgressBar loader; //Animation of loading
    private static final String TAG = "msplash"; //Tag for debug
    //Preferences information
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    //Variable
    private static final String REQUEST_GET_INFORMATION_USER = "get_information_user"; //Listener for handle callback
    private static int RESULT_SETTINGS_NETWORK = 4;
    private Socket socket = SocketStatic.getSocket(); //Socket instance
    private Client client = Client.getInstance();  //Client instance
    private CallbackManager callbackManager; //Callback for Facebook connexion
    boolean gps_enabled = false; //GPS status
    boolean network_enabled = false; //Network status
    boolean status = true; //Network connexion status
    /**
     * The literal string "null" marks "no stored id"; it is also the default used whenever MY_ID
     * is read.
     */
    private String myId = "null"; //Store the id of the user which is in the preferences.
    /**
     * Set to 1 once an age is computed from the Facebook birthday, so the age at index 9 of the
     * server reply does not overwrite it.
     */
    private int flagAge = 0; //Set when the age was computed from the Facebook birthday
    private Timer restart = new Timer(); //Timer which retries the socket connection
    private Timer serverNotAvailableTimer = new Timer(); //Timer which is used to detect is the server is down
    Boolean flagImage1 = false; //Check if the user 1 image is available
    Boolean flagImage2 = false; //Check if the user 2 image is available
    Boolean flagImage3 = false; //Check if the user 3 image is available
    /**
     * The Observer waits for this to reach 4: one increment per S3 check (three) plus one from the
     * user-information reply.
     */
    AtomicInteger nbThread = new AtomicInteger(0); //Counter for checking if the thread finish
    boolean information = false; //Flag for checking if the user recieved information
    boolean visit = false; //Flag for checking if the user visited the application
    Observer observer = new Observer(); //Oberver which use a thread
    boolean stopThread = false; //Flag for killing the thread and stop the activity
    MyLocation myLocation; //Location manager
    Activity mActivity = this; //Activity
    /**
     * Lets only the first S3 service error cancel the activity and show a dialog.
     */
    boolean alreadyShowDialog = false; //Prevent the application from showing multiple dialog.

    /* Sends the device location to the server */
    MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
        @Override
        public void gotLocation(Location location) {
            // Location is sent only once an id is stored, under that id: the fix may come before
            // the Facebook profile sets the client's.
            if(!myId.equals("null") && location != null) {
                JSONObject dataLocation = new JSONObject();
                try {
                    dataLocation.put("id", myId);
                    dataLocation.put("latitude", location.getLatitude());
                    dataLocation.put("longitude", location.getLongitude());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                socket.emit("update_location",dataLocation);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The provider must be stored in Data before any S3 check, because checkFlagImages reads
        // it from there.
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                getApplicationContext(),
                "eu-west-1:00000000-0000-0000-0000-000000000000", // Identity Pool ID
                Regions.EU_WEST_1 // Region
        );
        Data.getInstance().setCredentialsProvider(credentialsProvider);

        //Check settings
        checkSettings();

        //Init Facebook sdk
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.splash);

        loader = (ProgressBar) findViewById(R.id.loader);

        loader.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorWhite), android.graphics.PorterDuff.Mode.SRC_IN);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        myId = preferences.getString("MY_ID", "null");

        cancelNotifications();
        //Every 8 seconds, retry connecting the socket
        restart.schedule(new GetAllInformation(),8000, 8000);

        //socket call back
        socket.on("connection", handleConnection);

        //After 17 seconds, warn that the server is not available
        serverNotAvailableTimer.schedule(new ServerNotAvailable(), 17000);

        // The thread pool is required because the Observer spins until the count is reached. On
        // the default serial executor it would block the S3 checks it waits for.
        observer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The socket is shared, so it is dropped first to make a fresh connect fire "connection"
        // for this activity. The listener is registered above so that event is not missed.
        socket.disconnect();
        if(!socket.connected())
            socket.connect();
    }


    //Check the flags to see if images exist
    private void checkFlagImages() {

        // Keys are "<facebookId>/imageN.png", so the Facebook id must already be set. Indexes 0, 1
        // and 2 map to flagImage1, flagImage2 and flagImage3.
        AmazonS3 s3 = new AmazonS3Client(Data.getInstance().getCredentialsProvider());

        CheckFileExistS3 threadS3 = new CheckFileExistS3(s3, this.client.getFaceBookId() + "/image1.png", 0);
        threadS3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        CheckFileExistS3 threadS31 = new CheckFileExistS3(s3, this.client.getFaceBookId() + "/image2.png", 1);
        threadS31.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        CheckFileExistS3 threadS32 = new CheckFileExistS3(s3, this.client.getFaceBookId() + "/image3.png", 2);
        threadS32.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Checks whether one S3 key exists and stores the result in the flag chosen by index.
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
            // Starts as true; a service error cancels the routing below, and without network the
            // image counts as missing.
            boolean exist = true;
            try {
                exist = s3.doesObjectExist(Data.getInstance().getBucketName(), key);
            } catch (AmazonServiceException e) {
                // onPostExecute still increments afterwards, so a service error adds nothing net
                // and this check cannot help the count reach 4.
                nbThread.getAndDecrement();
                if (alreadyShowDialog == false) {
                    cancelActivity();
                    alreadyShowDialog = true;
                    // An error message of exactly "Forbidden" gets the time-zone dialog. Every
                    // other service error gets the generic server dialog.
                    if (e.getErrorMessage().equals("Forbidden")) {
                        // doInBackground runs off the UI thread, so the dialog is posted to it.
                        // isFinishing avoids showing it on an activity being closed.
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (!mActivity.isFinishing()) {
                                    Utils.createDialog(mActivity, "Changement de fuseaux horaires", "Vous ne pouvez pas changer de fuseaux horaires.");
                                }
                            }
                        });
                    }
                    else {
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (!mActivity.isFinishing()) {
                                    Utils.createDialog(mActivity, "Erreur serveur", "Le serveur est momentanément indisponible. Veuillez réessayer.");
                                }
                            }
                        });
                    }
                }
            } catch (AmazonClientException e) {
                    exist = false;
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (!mActivity.isFinishing()) {
                                Utils.createDialog(mActivity, "Erreur serveur", "Le serveur est momentanément indisponible. Veuillez réessayer.");
                            }
                        }
                    });
            }
            return exist;
        }

        @Override
        protected void onPostExecute(Boolean object) {
            switch(index) {
                case 0:
                    flagImage1 = object;
                    break;
                case 1:
                    flagImage2 = object;
                    break;
                case 2:
                    flagImage3 = object;
                    break;
                default:
                    break;
            }
            // Incremented after the flag is set. Both this and the Observer's onPostExecute run on
            // the UI thread, so the flag is visible before routing.
            nbThread.getAndIncrement();
        }

    }


    //Check the device settings
    private void checkSettings() {
        // The network alert can be shown while onCreate continues; the rest of the startup still
        // runs behind it.
        status = NetworkUtil.isNetworkAvailable(this);
        if(!status) {
            showNetworkAlert();
        }
        lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // An exception from isProviderEnabled is ignored and leaves the flag false.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // Location is requested only when at least one provider is on. The result arrives in
        // locationResult.
        if (network_enabled || gps_enabled) {
            myLocation = new MyLocation();
            if (myLocation != null) {
                myLocation.getLocation(this, locationResult);
            }
        }

    }

    //Cancel notifications
    private void cancelNotifications() {
        NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }

    /**
     * Only reconnects. The "connection" handler does the actual fetching.
     */
    class GetAllInformation extends TimerTask {
        public void run() {
            if(!socket.connected())
                socket.connect();
        }
    }

    //Stop and remove all the thread
    public void cancelActivity() {
        cancel();
    }

    //Stop and remove all the thread
    public void cancel() {
        stopThread = true;
        if(restart != null) {
            restart.cancel();
            restart = null;
        }
        if(serverNotAvailableTimer != null) {
            serverNotAvailableTimer.cancel();
            serverNotAvailableTimer = null;
        }
        socket.off("connection", handleConnection);
        socket.off(REQUEST_GET_INFORMATION_USER, handleIncomingInformationUser);
        if(myLocation != null) {
            myLocation.stopUsingGPS();
        }
    }

    //Clear preferences
    public void clear() {
        // Needs editor to be assigned first; it is only called after preferences.edit(). Wipes
        // every stored preference, including MY_ID and last_connection.
        editor.clear();
        editor.commit();
    }


    /**
     * Waits in the background for all four results, then picks the next screen.
     */
    private class Observer extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Spins with no sleep until the count is 4 or cancel() sets stopThread.
            while(nbThread.get() != 4 && stopThread == false) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void object) {
            if(stopThread == false) {
                // MainActivity requires the info reply, the visit flag, an age above 0 and all
                // three images. Any missing image or age falls back to FirstConnection. No reply
                // or no visit goes to Login.
                if (information == true) {
                    if (visit == true) {
                        if (client.getAge() > 0 && flagImage1 == true && flagImage2 == true && flagImage3 == true) {
                            cancelActivity();
                            finish();
                            startActivity(new Intent(Splash.this, MainActivity.class));
                        } else {
                            cancelActivity();
                            finish();
                            startActivity(new Intent(Splash.this, FirstConnection.class));
                        }
                    } else {
                        launchLoginActivity();
                    }
                } else {
                    launchLoginActivity();
                }
            }
        }
    }

    //If no server responds within 17000 ms, display a message
    class ServerNotAvailable extends TimerTask {
        /**
         * Runs on the Timer thread, so the dialog is posted to the UI thread.
         */
        public void run() {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if(!mActivity.isFinishing()) {
                        Utils.createDialog(mActivity, "Erreur serveur", "Le serveur est momentanément indisponible. Veuillez réessayer.");
                    }
                }
            });
        }
    }

    //Stop all the threads and display the login activity
    private void launchLoginActivity() {
        cancel();
        Intent intent = new Intent(this, Login.class);
        // Login receives TOKEN 1 from here and TOKEN 0 when there is no access token.
        intent.putExtra("TOKEN", 1);
        finish();
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Wi-Fi settings screen uses this request code. Everything else is forwarded to
        // the Facebook callbackManager.
        if (requestCode == RESULT_SETTINGS_NETWORK) {
            // The user may have turned the network on in the settings.
            status = NetworkUtil.isNetworkAvailable(this);
            if(status == false) {
                showNetworkAlert();
            }
            else {
                restartActivity();
            }
        }
        else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /* Network alert functions */
    public void showNetworkAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Splash.this);
        alertDialog.setTitle("Internet");
        // Not cancelable, so the user must pick one of the two buttons.
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Voos devez être connecté à internet...");
        alertDialog.setPositiveButton("Réglages", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivityForResult(intent,RESULT_SETTINGS_NETWORK);
            }
        });
        alertDialog.setNegativeButton("Quittez", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Despite its label, this button relaunches the activity, which runs the network
                // check again.
                restartActivity();
            }
        });
        alertDialog.show();
    }


    /**
     * Relaunches with the same intent after finishing, so onCreate and all checks start over.
     */
    private void restartActivity() {
        Intent intent = getIntent();
        // This one's timers, socket handlers and Observer stop: the new one starts its own.
        cancel();
        finish();
        startActivity(intent);
    }

    //Handler

    private Emitter.Listener handleIncomingInformationUser = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Socket callbacks arrive off the UI thread; flags and client fields are set on the UI
            // thread, where the Observer's routing also runs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Array layout: 1 interest, 2 search distance, 3 minimum age, 4 maximum age, 5
                    // phone, 6 longitude, 7 latitude, 8 visit flag (1 = visited), 9 age.
                    JSONArray data = (JSONArray) args[0];
                    try {
                        if (data != null) {
                            information = true;
                            int visitfb = data.getInt(8);
                            // Without the user_photos permission the user is always treated as
                            // visited.
                            if (!permission.contains("user_photos")) {
                                visitfb = 1;
                            }
                            if (visitfb == 1) {
                                visit = true;
                                client.setInterestedBy(data.getString(1).toString());
                                client.setSearchDistance(data.getInt(2));
                                client.setSearchAgeMin(data.getInt(3));
                                client.setSearchAgeMax(data.getInt(4));
                                client.setPhone(data.getString(5).toString());
                                // org.json's NULL equals Java null, so a JSON null longitude skips
                                // both coordinates.
                                if (!data.get(6).equals(null)) {
                                    client.setLongitude(data.getDouble(6));
                                    client.setLatitude(data.getDouble(7));
                                }
                                client.setLastConnection(preferences.getLong("last_connection", 0));
                                if (flagAge == 0) {
                                    client.setAge(data.getInt(9));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Counts even when data is null, the user has not visited or a value could
                    // not be read, so the Observer never waits for a reply that came.
                    nbThread.getAndIncrement();
                }
            });
        }
    };

    /**
     * Stops the 8-second reconnect timer once the server acknowledges, then starts fetching.
     */
    private Emitter.Listener handleConnection = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            if(restart != null) {
                restart.cancel();
                restart = null;
            }
            getAllInformation();
        }
    };

    //Get all information of the user which are available from the API
    private void getAllInformation() {
        // With no current Facebook token the user is sent to Login.
        accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken != null) {
            permission = accessToken.getPermissions();
            socket.on(REQUEST_GET_INFORMATION_USER, handleIncomingInformationUser);
            GraphRequest request  = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    // No profile (no network, expired session): signed in again, as without one.
                    if (object == null) {
                        cancel();
                        finish();
                        startActivity(new Intent(Splash.this, Login.class).putExtra("TOKEN", 0));
                        return;
                    }
                    try {

                        client.setUserName(object.getString("name").toString());
                        // Must be set before checkFlagImages, which builds the S3 keys from it.
                        client.setFaceBookId(object.getString("id").toString());

                        checkFlagImages();
                        
                        // On first launch the id is stored. If a different Facebook account logs
                        // in, all preferences are wiped before the new id is stored.
                        if(preferences.getString("MY_ID","null").equals("null") ) {


                            myId = client.getFaceBookId();

                            editor = preferences.edit();
                            editor.putString("MY_ID", myId);
                            editor.commit();

                        }else if(!client.getFaceBookId().equals(preferences.getString("MY_ID","null"))) {

                            editor = preferences.edit();
                            clear();

                            // Add my id
                            editor.putString("MY_ID", client.getFaceBookId());
                            editor.commit();


                        }

                        // The same {"id", "version"} payload is sent with all three emits below.
                        JSONObject data = new JSONObject();
                        data.put("id", client.getFaceBookId());
                        data.put("version", Utils.getVersion());

                        // Emit reset user
                        socket.emit("reset_users",data);

                        // Emit set socket
                        socket.emit("set_socket",data);

                        client.setLastName(object.getString("last_name").toString());
                        client.setFirstName(object.getString("first_name"));
                        client.setGender(object.optString("gender"));
                        // Birthday may be absent. When present, its computed age takes precedence
                        // over the server's.
                        if (object.has("birthday")) {
                            String birthday = object.getString("birthday").toString();
                            client.setBirthday(birthday);
                            client.setAge(Utils.calculateAge(birthday));
                            flagAge = 1;
                        }
                        client.setUrlFacebook(object.optString("link"));

                        // Emit get information
                        socket.emit(REQUEST_GET_INFORMATION_USER, data);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            Bundle parameters = new Bundle();
            // Every key read with getString above must be listed here. A missing one throws and
            // skips the rest of the callback, including this emit. Gender and link are read with
            // optString: they come only with their permissions.
            parameters.putString("fields", "id,name,first_name,gender,last_name,birthday,link");
            request.setParameters(parameters);
            request.executeAsync();
        }
        else {
            //Disconnect all the thread, then display the login page
            cancel();
            // The shared socket is closed before leaving for Login.
            socket.disconnect();
            finish();
            Intent intent = new Intent(this, Login.class);
            intent.putExtra("TOKEN", 0);
            startActivity(intent);
        }
    }
}
