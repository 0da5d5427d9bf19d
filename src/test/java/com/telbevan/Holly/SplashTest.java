/*
 * Drives the Splash activity to each place it can route to. With no session it must open Login
 * with TOKEN 0. knownUser puts an account on the server and pictures in the S3 folder, then signs
 * in; the visit flag, the granted permission and the picture numbers then decide between
 * MainActivity, FirstConnection and Login with TOKEN 1. Other tests point the app at a server that
 * never answers, remove the network, and return from the system settings, where Splash restarts
 * itself.
 */
package com.telbevan.Holly;

import static com.telbevan.Holly.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start screen routes to Login, FirstConnection or MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /** The app's user as the server and S3 know it before the start. */
    private String knownUser(boolean visited, String permission, int... pictures) throws Exception {
        // Besides public_profile and user_birthday, the account is granted only the given
        // permission; the tests pass user_photos or user_likes to vary whether photos are granted.
        String id = newAccount("Lea", "female", "14/02/1995", "public_profile", "user_birthday", permission);
        OtherUser me = new OtherUser(id, "Lea", "female", 31, 48.85, 2.35);
        if (visited) {
            // Only a visited user has "update_visit_fb" sent for it; the not-visited case skips
            // this.
            me.emit("update_visit_fb", "id", id);
        }
        me.ask("load_messages_v2", "userone", id, "usertwo", id, "end", 20); // the server has all of the above
        me.close();
        // The numbers name the picture slots: 1, 2, 3 is the full set, while 1, 3 leaves slot 2
        // empty.
        putPictures(id, pictures);
        // Signing in comes last, after the server data and pictures are in place.
        signedIn();
        return id;
    }

    @Test
    public void withoutSessionGoesToLoginWithToken0() throws Exception {
        Login login = next(splash(), Login.class);
        // The default of -1 makes a missing extra fail instead of reading as 0.
        assertEquals(0, login.getIntent().getIntExtra("TOKEN", -1));
    }

    @Test
    public void knownUserWithAgeAndThreePicturesGoesToMainActivity() throws Exception {
        String id = knownUser(true, "user_photos", 1, 2, 3);
        next(splash(), MainActivity.class);
        assertEquals(id, Client.getInstance().getFaceBookId());
        // Only a lower bound, since the age comes from the birth date and the day the test runs.
        assertTrue(Client.getInstance().getAge() > 30);
        assertEquals(id, sent.of("set_socket").get(0).getString("id"));
        // The users reset must be sent exactly once on the way to MainActivity.
        assertEquals(1, sent.of("reset_users").size());
    }

    @Test
    public void profileWithoutGenderAndLinkStillGoesOn() throws Exception {
        knownUser(true, "user_photos", 1, 2, 3);
        // The account loses its gender and link fields, yet routing must still reach MainActivity.
        dropFromAccount("gender", "link");
        next(splash(), MainActivity.class);
    }

    @Test
    public void missingPictureGoesToFirstConnection() throws Exception {
        // Slot 2 has no picture, so Splash routes to FirstConnection instead of MainActivity.
        knownUser(true, "user_photos", 1, 3);
        next(splash(), FirstConnection.class);
    }

    @Test
    public void notVisitedGoesToLoginUnlessPhotosWereNotGranted() throws Exception {
        // Not visited, but with photos granted: Splash routes to Login with TOKEN 1.
        knownUser(false, "user_photos", 1, 2, 3);
        Login login = next(splash(), Login.class);
        assertEquals(1, login.getIntent().getIntExtra("TOKEN", -1));

        // A second scenario in the same test, so the driver state is reset first.
        reset();
        // Same as above except that user_likes replaces user_photos, and the route becomes
        // MainActivity.
        knownUser(false, "user_likes", 1, 2, 3);
        next(splash(), MainActivity.class);
    }

    @Test
    public void serverThatNeverAnswersGivesTheServerErrorAfter17s() throws Exception {
        // Nothing answers on port 9 of localhost, so the start can only end in the server error.
        connectTo("http://localhost:9");
        Robolectric.buildActivity(Splash.class).setup();
        // The dialog appears only after a delay, so the test polls for it instead of checking
        // once.
        waitFor("the server error dialog", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                return alert != null && alert.isShowing();
            }
        });
        assertEquals("Le serveur est momentanément indisponible. Veuillez réessayer.",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void withoutNetworkShowsTheNetworkAlert() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(Splash.class).setup();
        // No waiting here: the network alert is already shown once setup() returns.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Voos devez être connecté à internet...",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    /** Back from the settings with the network on, the start begins again, this one stopped. */
    @Test
    public void backFromTheSettingsWithNetworkStartsAgain() throws Exception {
        connectTo("http://localhost:9"); // no server answer: Splash stays
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored before the settings result comes back.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The positive button opens the system settings for a result; idle() runs the queued work
        // first so that the start is recorded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(splash).getNextStartedActivityForResult().intent;
        shadowOf(cm).setActiveNetworkInfo(network);
        // A cancelled result is enough, because the network is already back at this point.
        shadowOf(splash).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Splash starts a new Splash and finishes itself instead of carrying on.
        assertEquals(Splash.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The stopped instance must leave no listener on "connection".
        assertFalse(sent.hasListeners("connection"));
    }
}
