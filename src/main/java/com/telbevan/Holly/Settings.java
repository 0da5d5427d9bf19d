/*
 * Lets the user switch two notification preferences and either log out or delete the account. Each
 * switch restores its saved state from the default SharedPreferences, where an absent value counts
 * as on. On a change it saves the new value, marks the screen as updated and, when a Firebase
 * token is available, sends both flags to the server with the token. Log out and delete both clear
 * socket listeners, reset shared state and restart at Login in a fresh task; delete also sends
 * "delete_user" first. Back reports RESULT_OK only if a switch changed.
 */
package com.telbevan.Holly;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import com.github.nkzawa.socketio.client.Socket;
import com.google.firebase.iid.FirebaseInstanceId;
import com.kyleduo.switchbutton.SwitchButton;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class Settings extends AppCompatActivity {

    // General
    private static final String TAG = "msettings";

    SharedPreferences.Editor editor;
    SharedPreferences preferences;

    private SwitchButton notifConversations, notifMessages;
    private Button logOut, deleteUser;
    /**
     * Stays 0 until either switch is toggled; onBackPressed reads it to decide whether to report a
     * change.
     */
    private int flagUpdate = 0;

    /**
     * Preference keys for the two switches; an absent key reads as true, so both notifications
     * start on.
     */
    public static final String FAVORITE_NOTIFICATIONS_CONVERSATIONS = "NOTIFICATION_CONVERSATIONS";
    public static final String FAVORITE_NOTIFICATIONS_MESSAGES = "NOTIFICATION_MESSAGES";

    Client client = Client.getInstance();
    Socket socket = SocketStatic.getSocket();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/FallingSky.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        setContentView(R.layout.settings);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Réglages");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // handle arrow click here
                goBack();
            }
        });

        // Retrieving SharedPreferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        boolean notifConversationsBool = preferences.getBoolean(FAVORITE_NOTIFICATIONS_CONVERSATIONS, true);
        boolean notifMessagesBool = preferences.getBoolean(FAVORITE_NOTIFICATIONS_MESSAGES, true);

        // Declaration UI
        logOut = (Button) findViewById(R.id.logout);
        deleteUser = (Button) findViewById(R.id.delete);
        notifConversations = (SwitchButton) findViewById(R.id.switchNotifConversations);
        notifMessages = (SwitchButton) findViewById(R.id.switchNotifMessages);

        // Changing the view regarding user's favorites
        if(notifConversationsBool){
            // Restores the saved state through setCheckedNoEvent, so opening the screen neither
            // marks it updated nor sends anything to the server.
            notifConversations.setCheckedNoEvent(true);
        } else {
            notifConversations.setCheckedNoEvent(false);
        }

        if(notifMessagesBool){
            notifMessages.setCheckedNoEvent(true);
        }else {
            notifMessages.setCheckedNoEvent(false);
        }

        notifConversations.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                flagUpdate = 1;
                // Saved before the payload is built, so the preference reads below already include
                // this toggle.
                editor.putBoolean(FAVORITE_NOTIFICATIONS_CONVERSATIONS, b).commit();
                String refreshedToken = FirebaseInstanceId.getInstance().getToken();

                // Without a token the choice is only saved locally and the server is not told.
                if(refreshedToken != null){
                    JSONObject data = new JSONObject();
                    try {
                        data.put("id", client.getFaceBookId());
                        data.put("token", refreshedToken);
                        // Both flags are sent every time. For example, turning messages off sends
                        // notif_msg false along with the unchanged notif_conv true.
                        data.put("notif_msg", preferences.getBoolean(FAVORITE_NOTIFICATIONS_MESSAGES, true));
                        data.put("notif_conv", preferences.getBoolean(FAVORITE_NOTIFICATIONS_CONVERSATIONS, true));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    socket.emit("token", data);
                }
            }
        });

        notifMessages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                flagUpdate = 1;
                editor.putBoolean(FAVORITE_NOTIFICATIONS_MESSAGES, b).commit();
                String refreshedToken = FirebaseInstanceId.getInstance().getToken();

                if(refreshedToken != null){
                    JSONObject data = new JSONObject();
                    try {
                        data.put("id", client.getFaceBookId());
                        data.put("token", refreshedToken);
                        data.put("notif_msg", preferences.getBoolean(FAVORITE_NOTIFICATIONS_MESSAGES, true));
                        data.put("notif_conv", preferences.getBoolean(FAVORITE_NOTIFICATIONS_CONVERSATIONS, true));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    socket.emit("token", data);
                }
            }
        });

        logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Removes every listener on the shared socket but leaves it connected.
                socket.off();
                Data.getInstance().setAskedForDiscovery(false);
                Data.getInstance().setAskedForConversations(false);
                Data.getInstance().setStartLoadConversation(0);
                ListUsers.cancelTimers();
                Client.getInstance().reset();
                Intent intent = new Intent(getApplicationContext(), Login.class);
                // CLEAR_TASK with NEW_TASK leaves Login as the only activity, so back cannot
                // return to the signed-in screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        deleteUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                socket.off();

                JSONObject data = new JSONObject();
                try {
                    // The id is read before Client.getInstance().reset() below, so the deletion
                    // request still carries the user's id.
                    data.put("id", client.getFaceBookId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                socket.emit("delete_user", data);

                Data.getInstance().setAskedForDiscovery(false);
                Data.getInstance().setAskedForConversations(false);
                Data.getInstance().setStartLoadConversation(0);
                ListUsers.cancelTimers();

                Client.getInstance().reset();

                Intent intent = new Intent(getApplicationContext(), Login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

    }

    private void checkConnection(){
        if(! socket.connected())
            socket.connect();
    }

    private void goBack(){
        onBackPressed();
    }

    @Override
    public void onBackPressed() {

        // Without a change the activity finishes with the default result, RESULT_CANCELED, so the
        // caller can skip reloading.
        if(flagUpdate == 1){
            Intent i = getIntent();
            setResult(RESULT_OK, i);
        }

        finish();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Disconnects only when the whole app has gone to the background, the same rule as on the
        // profile screen.
        if (Utils.isAppIsInBackground(this))
            socket.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reconnects on return because the shared socket has automatic reconnection turned off.
        checkConnection();
    }
}
