/*
 * Runs the Facebook login screen: once the Facebook callback succeeds, it registers the user over
 * the shared socket, checks three profile images in S3 and waits for the server's
 * get_information_user reply, then opens MainActivity or FirstConnection. The shared counter
 * nbThread collects four completions: three S3 checks and one server reply. The Observer task
 * spins until the counter reaches 4 or stopThread is set, then decides whether Facebook
 * profile-album photos must be fetched before launchActivity runs. cancelActivity stops the timer,
 * the socket listener, GPS and the observer; it runs inside launchActivity, on the first S3
 * service error and in onDestroy.
 */
package com.telbevan.Holly;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Login extends AppCompatActivity {
    /**
     * Socket event names: create_user_v2 is emitted with the profile, and get_information_user is
     * the reply handled by handleIncomingInformationUser.
     */
    private static final String REQUEST_CREATE_USER = "create_user_v2";
    private static final String REQUEST_GET_INFORMATION_USER = "get_information_user";
    private static final String TAG = "mlogin";
    /**
     * Request code for the Wi-Fi settings screen opened from showNetworkAlert; onActivityResult
     * gives its result no handling of its own beyond passing it to the Facebook callback manager.
     */
    private static int RESULT_SETTINGS_NETWORK = 4;

    //Notification
    private static final String FAVORITE_NOTIFICATIONS_CONVERSATIONS="NOTIFICATION_CONVERSATIONS";
    private static final String FAVORITE_NOTIFICATIONS_MESSAGES="NOTIFICATION_MESSAGES";

    /**
     * Receives Facebook login results because onActivityResult forwards every result to it.
     */
    private LoginButton loginButton;
    private CallbackManager callbackManager;
    /**
     * Facebook token for the session; it is refreshed in onSuccess and used by the album and photo
     * Graph requests.
     */
    AccessToken accessToken;

    /**
     * Socket and client taken from SocketStatic and Client when the activity is built; the login,
     * location and server-reply code all read and write through these two.
     */
    private Socket socket = SocketStatic.getSocket();
    private Client client = Client.getInstance();

    /**
     * Whether each of the three image slots is filled, set either by an S3 check or by a fetched
     * Facebook photo; launchActivity needs all three plus a positive age to open MainActivity.
     */
    Boolean flagImage1 = false;
    Boolean flagImage2 = false;
    Boolean flagImage3 = false;

    /**
     * Source URLs of up to three profile-album photos; they stay "" when none were fetched, and
     * launchActivity adds them as extras only when urlFb1 is non-empty.
     */
    String urlFb1 = "";
    String urlFb2 = "";
    String urlFb3 = "";

    /**
     * TOKEN extra from the starting intent, 0 when absent; 0 makes onSuccess fetch the profile
     * from Graph, any other value reuses the fields already in client.
     */
    private int token;

    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    /**
     * Fires ServerNotAvailable 17 seconds after a successful Facebook login unless cancelActivity
     * cancels it first.
     */
    private Timer serverNotAvailableTimer = new Timer();
    /**
     * Set to 1 when Facebook returned a birthday, so the age the server sends back does not
     * overwrite the age computed from it.
     */
    int flagAge = 0;

    /**
     * Facebook id stored under MY_ID, or the string "null" when none is stored yet; gotLocation
     * sends updates only when it holds a real id.
     */
    private String myId;
    MyLocation myLocation;
    /**
     * Completion counter the Observer waits on: each CheckFileExistS3 adds one in onPostExecute
     * and the server reply adds one, so 3 + 1 = 4 releases the wait.
     */
    AtomicInteger nbThread = new AtomicInteger(0);
    /**
     * Set when the server reply says the user already exists (element 0 equals 1).
     */
    boolean information = false;
    /**
     * Set when that existing user's visit flag is 1 or user_photos was not granted; the Observer
     * then skips the Facebook photo fetch.
     */
    boolean visit = false;
    /**
     * Permissions granted at login; null until onSuccess runs.
     */
    private Set<String> permission;

    CustomPagerAdapter mCustomPagerAdapter;
    ViewPager mViewPager;
    Observer observer = new Observer();

    /**
     * Reference to this activity for the AsyncTask and TimerTask inner classes, which post dialogs
     * from background threads.
     */
    Activity mActivity = this;

    /**
     * Guards so that only the first S3 service error cancels the activity and shows a dialog;
     * later failures just return.
     */
    boolean alreadyShowDialog = false;
    /**
     * Read by the Observer loop on a pool thread; once true, the loop exits and onPostExecute
     * navigates nowhere.
     */
    boolean stopThread = false;

    boolean status = true;
    /**
     * Receives location fixes from MyLocation and sends them as update_location with the stored
     * id, latitude and longitude.
     */
    MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
        @Override
        public void gotLocation(Location location){
            //Got the location!
            if(!myId.equals("null")) {
                // A null fix sends nothing.
                if(location!=null) {
                    JSONObject dataLocation = new JSONObject();
                    try {
                        // The stored id: the fix may come before the login sets the client's.
                        dataLocation.put("id",myId);
                        dataLocation.put("latitude", location.getLatitude());
                        dataLocation.put("longitude",location.getLongitude());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    socket.emit("update_location",dataLocation);
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the default font that the Calligraphy wrapper in attachBaseContext applies to
        // inflated views.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/FallingSky.otf").setFontAttrId(R.attr.fontPath).build());

        // A missing extras bundle leaves token 0, so a normal launch takes the full Graph profile
        // path in onSuccess.
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            token = extras.getInt("TOKEN");
        }
        else{
            token = 0;
        }

        // The Facebook SDK is initialised before setContentView inflates the layout that holds the
        // LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.login);

        loginButton = (LoginButton)findViewById(R.id.login_button);
        // Whether user_photos is granted later decides if profile-album photos are fetched.
        loginButton.setReadPermissions("public_profile","user_birthday","user_photos");

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The "null" default string, not Java null, is what gotLocation and onSuccess compare
        // against.
        myId = preferences.getString("MY_ID", "null");
        myLocation = new MyLocation();
        myLocation.getLocation(this,locationResult);

        // Registered before any create_user_v2 is emitted in onSuccess; cancelActivity removes the
        // same listener instance.
        socket.on(REQUEST_GET_INFORMATION_USER,handleIncomingInformationUser);

        if(!socket.connected()){
            socket.connect();
        }
        mCustomPagerAdapter = new CustomPagerAdapter(this);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mCustomPagerAdapter);
        CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        circleIndicator.setViewPager(mViewPager);

        // Any existing Facebook session is logged out, so the user must go through the button and
        // reach onSuccess each time.
        accessToken = AccessToken.getCurrentAccessToken();

        if(accessToken != null){
            LoginManager.getInstance().logOut();
        }

        // Runs on the thread pool so its spin loop does not hold up tasks on AsyncTask's default
        // serial executor; the CheckFileExistS3 tasks use the pool as well.
        observer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                // Starts the 17-second server timeout; the loader replaces the button while the
                // login completes.
                serverNotAvailableTimer.schedule(new ServerNotAvailable(), 17000);
                ProgressBar loader = (ProgressBar)findViewById(R.id.loader);
                loader.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.INVISIBLE);
                accessToken = AccessToken.getCurrentAccessToken();

                // Kept for the server-reply handler and the Observer, which both test for
                // user_photos.
                permission = accessToken.getPermissions();

                // Token 0: fetch id, name, birthday and so on from Graph before registering.
                // Otherwise client already holds the profile and it is sent as is.
                if(token == 0) {
                    GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            try {
                                // The Facebook id must be in client before checkFlagImages, which
                                // builds the S3 keys from it.
                                client.setFaceBookId(object.getString("id").toString());
                                checkFlagImages();

                                // First login on this device: the id is simply stored.
                                if (preferences.getString("MY_ID", "null").equals("null")) {
                                    myId = client.getFaceBookId();
                                    editor = preferences.edit();
                                    editor.putString("MY_ID", myId);
                                    editor.commit();
                                } else {
                                    // A different Facebook account than the stored one: every
                                    // preference is wiped and the new id is stored.
                                    if (!client.getFaceBookId().equals(preferences.getString("MY_ID", "null"))) {
                                        //delete all SharedPreferences
                                        editor = preferences.edit();
                                        // clear() works on the editor field, so editor must be
                                        // assigned first; it commits the wipe, then the same
                                        // editor commits the new id.
                                        clear();

                                        // new user, so clear shared preferences
                                        editor.putString("MY_ID", client.getFaceBookId());
                                        editor.commit();
                                    }
                                }

                                // The same object first carries id and version for reset_users and
                                // set_socket, then gets the profile fields added and is sent again
                                // as create_user_v2.
                                JSONObject data = new JSONObject();
                                data.put("id", client.getFaceBookId());
                                data.put("version", Utils.getVersion());
                                socket.emit("reset_users",data);
                                socket.emit("set_socket", data); // reset socket when login is complete

                                client.setUserName(object.getString("name").toString());
                                client.setLastName(object.getString("last_name").toString());
                                client.setFirstName(object.getString("first_name"));
                                // Gender and link come only with their permissions.
                                client.setGender(object.optString("gender"));
                                // Birthday comes only with user_birthday. Without it the age stays
                                // unset here and flagAge stays 0, so the server reply supplies the
                                // age.
                                if(object.has("birthday")){
                                    String birthday = object.getString("birthday").toString();
                                    client.setBirthday(birthday);
                                    client.setAge(Utils.calculateAge(birthday));

                                    flagAge = 1;
                                }
                                client.setUrlFacebook(object.optString("link"));

                                data.put("first_name",client.getFirstName());
                                data.put("url",client.getUrlFacebook());
                                data.put("last_name",client.getLastName());
                                data.put("age",client.getAge());
                                data.put("gender",client.getGender());

                                socket.emit(REQUEST_CREATE_USER,data);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Only the fields the callback reads are requested.
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,first_name,last_name,gender,birthday,link");
                    request.setParameters(parameters);
                    request.executeAsync();
                }
                else{
                    // The S3 checks still run so the Observer's count can reach 4; this payload
                    // carries no version field.
                    checkFlagImages();
                    JSONObject data = new JSONObject();
                    try {
                        data.put("id", client.getFaceBookId());
                        data.put("first_name",client.getFirstName());
                        data.put("url",client.getUrlFacebook());
                        data.put("last_name",client.getLastName());
                        data.put("age",client.getAge());
                        data.put("gender",client.getGender());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    socket.emit(REQUEST_CREATE_USER,data);
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also when the screen goes before the login completes (back, restart).
        cancelActivity();
    }

    /**
     * Wipes every key in the default preferences through the shared editor, which the caller must
     * have created.
     */
    public void clear(){
        editor.clear();
        editor.commit();
    }

    /**
     * Starts three S3 existence checks on the pool, for keys <facebookId>/image1.png to image3.png
     * with indexes 0 to 2; each maps to one image flag and adds one to nbThread.
     */
    private void checkFlagImages(){
        AmazonS3 s3 = new AmazonS3Client(Data.getInstance().getCredentialsProvider());
        // check image 1
        CheckFileExistS3 threadS3 = new CheckFileExistS3(s3,client.getFaceBookId()+"/image1.png",0);
        threadS3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // check image 2
        CheckFileExistS3 threadS31 = new CheckFileExistS3(s3,client.getFaceBookId()+"/image2.png",1);
        threadS31.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // check image 3
        CheckFileExistS3 threadS32 = new CheckFileExistS3(s3,client.getFaceBookId()+"/image3.png",2);
        threadS32.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Handle response get_information_user
     */
    private Emitter.Listener handleIncomingInformationUser = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            // Socket.io listeners run off the main thread; the work is posted to the UI thread,
            // where Observer.onPostExecute and launchActivity read these fields.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Array layout: 0 exists flag, 1 interested-by, 2 distance, 3 and 4 age
                    // bounds, 5 phone, 6 and 7 longitude and latitude; for an existing user 8 is
                    // the visit flag and 9 the age, otherwise 8 is the age.
                    JSONArray data = (JSONArray) args[0];
                    try{
                        int exist = data.getInt(0);
                        if(exist == 1){
                            information = true;
                            // Without user_photos no album can be read, so the user is treated as
                            // visited and the Observer goes straight to launchActivity.
                            int visitFb = data.getInt(8);
                            if(permission != null){
                                if(!permission.contains("user_photos")){
                                    visitFb = 1;
                                }
                            }
                            if(visitFb == 1) {
                                visit = true;
                                client.setInterestedBy(data.getString(1).toString());
                                client.setSearchDistance(data.getInt(2));
                                client.setSearchAgeMin(data.getInt(3));
                                client.setSearchAgeMax(data.getInt(4));
                                // org.json's NULL equals null, so the coordinates are read only
                                // when the server sent real values rather than JSON null.
                                if(!data.get(6).equals(null)){
                                    client.setLongitude(data.getDouble(6));
                                    client.setLatitude(data.getDouble(7));
                                }
                                client.setPhone(data.getString(5).toString());
                                client.setLastConnection(preferences.getLong("last_connection", 0));

                                // The server age is used only when Facebook gave no birthday.
                                if(flagAge == 0){
                                    client.setAge(data.getInt(9));
                                }
                            }else{
                                client.setInterestedBy(data.getString(1).toString());
                                client.setSearchDistance(data.getInt(2));
                                client.setSearchAgeMin(data.getInt(3));
                                client.setSearchAgeMax(data.getInt(4));
                                client.setPhone(data.getString(5).toString());
                                if(!data.get(6).equals(null)){
                                    client.setLongitude(data.getDouble(6));
                                    client.setLatitude(data.getDouble(7));
                                }
                                client.setLastConnection(preferences.getLong("last_connection", 0));
                                if(flagAge == 0){
                                    client.setAge(data.getInt(9));
                                }
                            }
                        }
                        else{
                            // Unknown user: same fields, but the age is at index 8 because there
                            // is no visit flag.
                            client.setInterestedBy(data.getString(1).toString());
                            client.setSearchDistance(data.getInt(2));
                            client.setSearchAgeMin(data.getInt(3));
                            client.setSearchAgeMax(data.getInt(4));
                            client.setPhone(data.getString(5).toString());
                            if(!data.get(6).equals(null)){
                                client.setLongitude(data.getDouble(6));
                                client.setLatitude(data.getDouble(7));
                            }
                            client.setLastConnection(preferences.getLong("last_connection", 0));

                            if(flagAge == 0){
                                client.setAge(data.getInt(8));
                            }
                        }
                        // The reply's share of the Observer's four; a JSONException skips it, and
                        // the Observer then ends only through stopThread.
                        nbThread.getAndIncrement();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Checks whether one S3 object exists and records the result in the image flag chosen by
     * index.
     */
    private class CheckFileExistS3 extends AsyncTask<Void, Void, Boolean>{

        private AmazonS3 s3;
        private String key;
        private int index;

        public CheckFileExistS3(AmazonS3 ms3,String mkey, int mIndex){
            s3 = ms3;
            key = mkey;
            index = mIndex;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // Starts as true; a service error cancels the activity, and an AmazonClientException
            // counts the image as missing. That check also still counts toward the observer's
            // total.
            boolean exist = true;
            try{
                // Blocking network call, made here on a pool thread.
                exist = s3.doesObjectExist(Data.getInstance().getBucketName(), key);
            } catch (AmazonServiceException e) {
                // Cancels out the increment that onPostExecute still makes, so a service error
                // adds nothing; cancelActivity then stops the Observer.
                nbThread.getAndDecrement();
                if(!alreadyShowDialog ){
                    cancelActivity();
                    alreadyShowDialog = true;
                    // A Forbidden error gets the time-zone dialog; any other service error gets
                    // the generic server error dialog.
                    if (e.getErrorMessage().equals("Forbidden")) {
                        //TimeOffset
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!mActivity.isFinishing()) {
                                    Utils.createDialog(mActivity, "Changement de fuseaux horaires",
                                            "Vous ne pouvez pas changer de fuseaux horaires.");
                                }
                            }
                        });
                    }else{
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
            }catch (AmazonClientException e) {
                exist = false;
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
            return exist;
        }

        @Override
        protected void onPostExecute(Boolean object) {
            // Example: the key ending image2.png was created with index 1, so its result lands in
            // flagImage2; any other index sets no flag but still counts.
            switch (index) {
                case 0:
                    flagImage1 = object;
                    break;
                case 1:
                    flagImage2 = object;
                    break;
                case 2:
                    flagImage3 = object;
                    break;
            }
            nbThread.getAndIncrement();
        }
    }

    /**
     *  Show dialog if device does not have access to internet
     */
    public void showNetworkAlert(){
        // Non-cancelable: the user must choose Settings, which opens Wi-Fi settings, or the
        // negative button, which restarts this activity.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Internet");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Voos devez être connecté à internet...");

        alertDialog.setPositiveButton("Réglages", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivityForResult(intent, RESULT_SETTINGS_NETWORK);
            }
        });
        alertDialog.setNegativeButton("Quittez", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                restartActivity();
            }
        });

        alertDialog.show();
    }

    private void restartActivity() {
        // Reuses the original intent so the TOKEN extra survives the restart. onDestroy releases
        // this one.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    /**
     * Runs on the Timer's thread, so the dialog is posted to the UI thread and skipped if the
     * activity is already finishing.
     */
    class ServerNotAvailable extends TimerTask {
        public void run() {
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

    /**
     * Can be called more than once: the timer is nulled after the first cancel, and the other
     * steps just repeat.
     */
    private void cancelActivity(){
        if(serverNotAvailableTimer != null){
            serverNotAvailableTimer.cancel();
            serverNotAvailableTimer = null;
        }
        socket.off(REQUEST_GET_INFORMATION_USER, handleIncomingInformationUser);
        myLocation.stopUsingGPS();

        // Releases the Observer loop; its onPostExecute then sees stopThread and does not
        // navigate.
        stopThread = true;
    }

    /**
     * Waits off the main thread for the four completions, then picks the next step on the UI
     * thread.
     */
    private class Observer extends AsyncTask<Void, Void, Void>{

        /**
         * Spins without sleeping until nbThread is exactly 4 or cancelActivity sets stopThread.
         */
        @Override
        protected Void doInBackground(Void... params) {
            while(nbThread.get() != 4 && !stopThread);
            return null;
        }

        @Override
        protected void onPostExecute(Void object) {
            // Known user with visit set, or no user_photos permission: launch now. Otherwise fetch
            // album photos first. With permission still null, no branch runs.
            if(!stopThread){
                if(information){
                    if(visit){
                        launchActivity();
                    }else{
                       getFacebookPictures();
                    }
                }else{
                    if(permission != null){
                        if(!permission.contains("user_photos")){
                            launchActivity();
                        }else{
                            getFacebookPictures();
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the user's albums, finds "Profile Pictures", lists its photos and requests the
     * source URL of up to three, calling launchActivity when the last expected one arrives or when
     * the album lookup fails.
     */
    private void getFacebookPictures(){
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "me/albums",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        JSONObject jsonObject = response.getJSONObject();
                        try {
                            int i = 0;

                            // Albums come under the response's data array.
                            JSONArray listalbums = jsonObject.getJSONArray("data");

                            // Scans for the album named "Profile Pictures". If none matches,
                            // getJSONObject throws once i passes the end, and the catch below
                            // goes on without photos.
                            while(!listalbums.getJSONObject(i).getString("name").toString().equals("Profile Pictures")){
                                i++;
                            }

                            String idAlbum = listalbums.getJSONObject(i).getString("id").toString();

                            // Second request: the photos of the album found above.
                            GraphRequest request1 = new GraphRequest(
                                    accessToken,
                                    "/" + idAlbum + "/photos",
                                    null,
                                    HttpMethod.GET,
                                    new GraphRequest.Callback() {
                                        public void onCompleted(GraphResponse response) {
                                            JSONObject jsonObject = response.getJSONObject();
                                            try {
                                                JSONArray photosArray = jsonObject.getJSONArray("data");

                                                int length = photosArray.length();
                                                // Only the first three photos are used; with 5
                                                // photos lengthFinal is 3.
                                                if(length > 3){
                                                    length = 3;
                                                }
                                                final int lengthFinal = length;
                                                // An empty album: no photo to wait for.
                                                if (lengthFinal == 0) {
                                                    launchActivity();
                                                    return;
                                                }
                                                final JSONObject dataUrlFb = new JSONObject();
                                                // A one-element array lets all three callbacks share
                                                // and change the count.
                                                final int[] completedRequests = {0};

                                                // Only each photo's source URL is requested; the
                                                // same bundle serves all three requests.
                                                Bundle parametersPhotos = new Bundle();
                                                parametersPhotos.putString("fields", "source");

                                                // Requests for photos 0, 1 and 2 are built
                                                // unconditionally. With fewer photos, the first
                                                // missing index throws and stops later requests.
                                                // Requests already sent still complete and can reach
                                                // lengthFinal, e.g. two photos send two requests and
                                                // finish at completedRequests 2.
                                                String idphoto = photosArray.getJSONObject(0).getString("id").toString();

                                                // Fills picture1; the callback that brings the count
                                                // to lengthFinal copies the URLs and launches,
                                                // whichever photo it belongs to.
                                                GraphRequest request = new GraphRequest(
                                                        accessToken,
                                                        "/" + idphoto,
                                                        parametersPhotos,
                                                        HttpMethod.GET,
                                                        new GraphRequest.Callback() {
                                                            public void onCompleted(GraphResponse response) {
                                                                JSONObject photo = response.getJSONObject();
                                                                try {
                                                                    dataUrlFb.put("picture1", photo.getString("source").toString());
                                                                    completedRequests[0]++;
                                                                    // Example with 3 photos: the third response to
                                                                    // arrive finds all of picture1 to picture3 present,
                                                                    // sets urlFb1 to urlFb3 and all three flags, then
                                                                    // launches once.
                                                                    if (completedRequests[0] == lengthFinal) {
                                                                        if(lengthFinal != 0){
                                                                            if(lengthFinal == 1){
                                                                                urlFb1 = dataUrlFb.getString("picture1").toString();
                                                                                flagImage1 = true;
                                                                            }else{
                                                                                if(lengthFinal == 2){
                                                                                    urlFb1 = dataUrlFb.getString("picture1").toString();
                                                                                    urlFb2 = dataUrlFb.getString("picture2").toString();
                                                                                    flagImage1 = true;
                                                                                    flagImage2 = true;
                                                                                }else{
                                                                                    urlFb1 = dataUrlFb.getString("picture1").toString();
                                                                                    urlFb2 = dataUrlFb.getString("picture2").toString();
                                                                                    urlFb3 = dataUrlFb.getString("picture3").toString();
                                                                                    flagImage1 = true;
                                                                                    flagImage2 = true;
                                                                                    flagImage3 = true;
                                                                                }
                                                                            }
                                                                        }
                                                                        launchActivity();
                                                                    }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                );
                                                request.executeAsync();

                                                idphoto = photosArray.getJSONObject(1).getString("id").toString();

                                                // Same as the first request, for the second photo
                                                // and picture2.
                                                request = new GraphRequest(
                                                        accessToken,
                                                        "/" + idphoto,
                                                        parametersPhotos,
                                                        HttpMethod.GET,
                                                        new GraphRequest.Callback() {
                                                            public void onCompleted(GraphResponse response) {
                                                                JSONObject photo = response.getJSONObject();
                                                                try {
                                                                    dataUrlFb.put("picture2", photo.getString("source").toString());
                                                                    completedRequests[0]++;
                                                                    if (completedRequests[0] == lengthFinal) {
                                                                        if(lengthFinal != 0){
                                                                            if(lengthFinal == 1){
                                                                                urlFb1 = dataUrlFb.getString("picture1").toString();
                                                                                flagImage1 = true;
                                                                            }else{
                                                                                if(lengthFinal == 2){
                                                                                    urlFb1 = dataUrlFb.getString("picture1").toString();
                                                                                    urlFb2 = dataUrlFb.getString("picture2").toString();
                                                                                    flagImage1 = true;
                                                                                    flagImage2 = true;
                                                                                }else{
                                                                                    urlFb1 = dataUrlFb.getString("picture1").toString();
                                                                                    urlFb2 = dataUrlFb.getString("picture2").toString();
                                                                                    urlFb3 = dataUrlFb.getString("picture3").toString();
                                                                                    flagImage1 = true;
                                                                                    flagImage2 = true;
                                                                                    flagImage3 = true;
                                                                                }
                                                                            }
                                                                        }
                                                                        launchActivity();
                                                                    }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                );
                                                request.executeAsync();

                                                idphoto = photosArray.getJSONObject(2).getString("id").toString();

                                                // Same again for the third photo and picture3.
                                                request = new GraphRequest(
                                                        accessToken,
                                                        "/" + idphoto,
                                                        parametersPhotos,
                                                        HttpMethod.GET,
                                                        new GraphRequest.Callback() {
                                                            public void onCompleted(GraphResponse response) {
                                                                JSONObject photo = response.getJSONObject();
                                                                try {
                                                                    dataUrlFb.put("picture3", photo.getString("source").toString());
                                                                    completedRequests[0]++;
                                                                    if (completedRequests[0] == lengthFinal) {
                                                                        if(lengthFinal != 0){
                                                                            if(lengthFinal == 1){
                                                                                urlFb1 = dataUrlFb.getString("picture1").toString();
                                                                                flagImage1 = true;
                                                                            }else{
                                                                                if(lengthFinal == 2){
                                                                                    urlFb1 = dataUrlFb.getString("picture1").toString();
                                                                                    urlFb2 = dataUrlFb.getString("picture2").toString();
                                                                                    flagImage1 = true;
                                                                                    flagImage2 = true;
                                                                                }else{
                                                                                    urlFb1 = dataUrlFb.getString("picture1").toString();
                                                                                    urlFb2 = dataUrlFb.getString("picture2").toString();
                                                                                    urlFb3 = dataUrlFb.getString("picture3").toString();
                                                                                    flagImage1 = true;
                                                                                    flagImage2 = true;
                                                                                    flagImage3 = true;
                                                                                }
                                                                            }
                                                                        }
                                                                        launchActivity();
                                                                    }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                );
                                                request.executeAsync();

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                            );
                            request1.executeAsync();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // No Profile Pictures album (the index runs past the end) also lands
                            // here, and the user goes on without Facebook photos.
                            launchActivity();
                        }
                    }
                }
        );
        request.executeAsync();
    }

    /**
     * Example: age 24 and all three flags true opens MainActivity; age 24 with only two photos
     * fetched and no third S3 image leaves flagImage3 false and opens FirstConnection with
     * url_fb_3 set to "".
     */
    protected void launchActivity(){
        if((client.getAge() > 0) && flagImage1 && flagImage2 && flagImage3){
            // Cleans up before finishing, so no listener, timer or GPS update outlives the screen.
            cancelActivity();
            Intent intent = new Intent(this, MainActivity.class);
            // urlFb1 stays "" unless photos were fetched, so this test decides whether all three
            // extras are sent.
            if (!urlFb1.equals("")) {
                intent.putExtra("url_fb_1", urlFb1);
                intent.putExtra("url_fb_2", urlFb2);
                intent.putExtra("url_fb_3", urlFb3);

            }
            finish();
            startActivity(intent);
        }else{
            cancelActivity();
            Intent intent = new Intent(this, FirstConnection.class);

            if (!urlFb1.equals("")) {
                intent.putExtra("url_fb_1", urlFb1);
                intent.putExtra("url_fb_2", urlFb2);
                intent.putExtra("url_fb_3", urlFb3);
            }
            finish();
            startActivity(intent);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes every result on to the Facebook callback manager, which is how login results
        // reach the callback registered in onCreate.
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply the font set in onCreate.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
