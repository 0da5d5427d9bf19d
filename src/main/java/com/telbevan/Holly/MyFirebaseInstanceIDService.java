/*
 * Sends the refreshed Firebase messaging token to the server over the shared socket, together with
 * the user's two notification preferences. When the token changes, onTokenRefresh reads the
 * default shared preferences and builds a JSON object with the user id, the token and both flags,
 * which default to true when unset. It then emits that object as the "token" event. Nothing is
 * sent while the client has no Facebook id.
 */
package com.telbevan.Holly;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.github.nkzawa.socketio.client.Socket;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    private static final String FAVORITE_NOTIFICATIONS_MESSAGES = "NOTIFICATION_MESSAGES";
    private static final String FAVORITE_NOTIFICATIONS_CONVERSATIONS = "NOTIFICATION_CONVERSATIONS";
    private Socket socket = SocketStatic.getSocket();
    private Client client = Client.getInstance();

    SharedPreferences preferences;

    /**
     * Called when the InstanceID token is updated; sends the new token and the
     * notification preferences to the server.
     */
    @Override
    public void onTokenRefresh() {
        // The preferences are read on every refresh, so the flags sent always reflect the current
        // settings.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        JSONObject data = new JSONObject();

        // With no Facebook id there is no user to attach the token to, so the refresh is dropped
        // rather than queued.
        if(client.getFaceBookId() != null) {
            try {
                data.put("id", client.getFaceBookId());
                boolean isActivedNotifMsg = preferences.getBoolean(FAVORITE_NOTIFICATIONS_MESSAGES, true);
                boolean isActivedNotifConv = preferences.getBoolean(FAVORITE_NOTIFICATIONS_CONVERSATIONS,true);
                data.put("token", refreshedToken);
                data.put("notif_msg", isActivedNotifMsg);
                data.put("notif_conv", isActivedNotifConv);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            socket.emit("token", data);
        }
    }


}
