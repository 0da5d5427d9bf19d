/*
 * Exercises the Settings activity under Robolectric through the AppDriver helpers. Before each
 * test, reset() runs and a fresh account is created; its id becomes the Client's Facebook id and
 * the Client's age is set to 31. One test turns off the conversations switch and checks the
 * "token" payload and the stored preference. One logs out and checks the Login intent and the
 * cleared Client. One deletes the account and then polls the server from a second connection until
 * the user's information no longer comes back.
 */
package com.telbevan.Holly;

import static com.telbevan.Holly.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.kyleduo.switchbutton.SwitchButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The settings screen: notification switches, log out, delete the account. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The Facebook id that newAccount returned; setUp sets it and the tests compare payloads
     * against it.
     */
    private String id;

    @Before
    public void setUp() throws Exception {
        reset();
        id = newAccount("Lea", "female", "14/02/1995", "public_profile");
        Client.getInstance().setFaceBookId(id);
        // A non-zero age, so the logout test can see it cleared to 0.
        Client.getInstance().setAge(31);
    }

    @Test
    public void notificationSwitchSendsTheTokenWithBothChoices() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        SwitchButton conversations = (SwitchButton) settings.findViewById(R.id.switchNotifConversations);
        // The switch must start checked so that setChecked(false) below is a real change that
        // triggers a send.
        assertTrue(conversations.isChecked());
        conversations.setChecked(false);

        // The first recorded "token" payload carries both choices at once: the messages choice is
        // still true while the conversations choice is now false.
        JSONObject token = sent.of("token").get(0);
        assertEquals(id, token.getString("id"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token.getString("token"));
        assertTrue(token.getBoolean("notif_msg"));
        assertFalse(token.getBoolean("notif_conv"));
        // The default true makes a missing key fail the check, so the preference must have been
        // written as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings)
                .getBoolean(Settings.FAVORITE_NOTIFICATIONS_CONVERSATIONS, true));
        // The choice is kept: the screen opens with it next time.
        Settings again = Robolectric.buildActivity(Settings.class).setup().get();
        assertFalse(((SwitchButton) again.findViewById(R.id.switchNotifConversations)).isChecked());
    }

    @Test
    public void logOutGoesBackToLoginWithACleanTask() throws Exception {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.logout).performClick();
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // The flags are compared with equals, so an extra flag on the intent would also fail the
        // test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        // Age 0 shows that logging out cleared the Client that setUp had filled.
        assertEquals(0, Client.getInstance().getAge());
        // Logging out must not delete the account: no "delete_user" payload may be recorded.
        assertTrue(sent.of("delete_user").isEmpty());
    }

    @Test
    public void deleteAccountRemovesTheUserFromTheServer() throws Exception {
        // A second client under the same id, used to ask the server about the user after the app
        // has deleted it.
        final OtherUser me = new OtherUser(id, "Lea", "female", 31, 48.85, 2.35);
        // Listening starts before the delete so that answers to the later requests are collected.
        me.listen("get_information_user");
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.delete).performClick();
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        // Polls because the deletion finishes asynchronously; each call sends a new request and
        // counts as done once next gives null for it.
        waitFor("the user gone from the server", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                me.emit("get_information_user", "id", id);
                return me.next("get_information_user") == null;
            }
        });
        // Closes the second client's connection.
        me.close();
    }
}
