/*
 * Calls the two Firebase services directly through Robolectric. A token refresh sends a token
 * event with the user's id and notification choices when Client has an id, and nothing without
 * one. A received message shows the news mark on the Conversations tab of a running MainActivity,
 * read through Data.
 */
package com.telbevan.Holly;

import static com.telbevan.Holly.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** A new push token reaches the server, a push marks the conversations tab. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void newTokenIsSentWithTheNotificationChoices() throws Exception {
        // The new account's id goes into Client, which the service reads when sending the token.
        Client.getInstance().setFaceBookId(newAccount("Lea", "female", "14/02/1995", "public_profile"));
        // Only the messages switch is turned off. The conversations switch is left unset and is
        // expected to be sent as true.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Settings.FAVORITE_NOTIFICATIONS_MESSAGES, false).commit();
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();

        JSONObject token = sent.of("token").get(0);
        assertEquals(Client.getInstance().getFaceBookId(), token.getString("id"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token.getString("token"));
        assertFalse(token.getBoolean("notif_msg"));
        assertTrue(token.getBoolean("notif_conv"));
    }

    @Test
    public void withoutAUserNoTokenIsSent() {
        // After reset no id is set in Client, so the refresh sends nothing.
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();
        assertTrue(sent.of("token").isEmpty());
    }

    @Test
    public void pushMarksTheConversationsTab() throws Exception {
        Client.getInstance().setFaceBookId(newAccount("Lea", "female", "14/02/1995", "public_profile"));
        Client.getInstance().setInterestedBy("male");
        // Building MainActivity fills Data with the tab layout, which the service marks.
        Robolectric.buildActivity(MainActivity.class).setup();
        final View conversationsTab = Data.getInstance().getTabLayout().getTabAt(1);
        assertEquals(View.GONE, conversationsTab.findViewById(R.id.custom_tab_news).getVisibility());

        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage());
        // Waits for the mark, since it is not checked right after the push returns.
        waitFor("the news mark", new Callable<Boolean>() {
            public Boolean call() {
                return Data.getInstance().getTabLayout().getTabAt(1)
                        .findViewById(R.id.custom_tab_news).getVisibility() == View.VISIBLE;
            }
        });
    }
}
