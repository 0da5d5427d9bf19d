/*
 * Signs test accounts in with the Facebook button on Login, started as Splash starts it without a
 * session, and follows the sign-in to the screen it leads to. A new account with a birthday and
 * photos goes to MainActivity, and the photos are kept locally and on S3. A new account without
 * photos goes to FirstConnection. A known account takes its age from the server. Other tests check
 * what create_user_v2 carries, the saved MY_ID, and that a kept session sends the next Splash
 * start to MainActivity. The last test checks that Login's get_information_user listener is gone
 * once the screen is destroyed.
 */
package com.telbevan.Holly;

import static com.telbevan.Holly.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;


import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.Callable;

/** Signing in with Facebook on Login, then FirstConnection or MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from a reset driver; the account the test needs is created inside the
        // test.
        reset();
    }

    /** Login as Splash starts it without a session (TOKEN 0). */
    static Login login() {
        return started().get();
    }

    static ActivityController<Login> started() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtra("TOKEN", 0);
        // started() returns the controller itself, so a test can pause, stop and destroy the
        // screen.
        return Robolectric.buildActivity(Login.class, intent).setup();
    }

    @Test
    public void newUserWithBirthdayAndPhotosGoesToMainActivityWithTheProfilePhotos() throws Exception {
        String id = newAccount("Lea", "female", "14/02/1995", "public_profile", "user_birthday", "user_photos");
        Login login = login();
        ViewPager pager = (ViewPager) login.findViewById(R.id.pager);
        // Three intro pages; moving to page index 2 and idling lets the pager show the last page's
        // text.
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(texts(login).contains("Découvrez les personnes autour de vous."));
        pager.setCurrentItem(2);
        idle();
        assertTrue(texts(login).contains("Plus vous discutez, plus leur profil se dévoile."));

        login.findViewById(R.id.login_button).performClick();
        // With both a birthday and photos, a new user skips FirstConnection.
        MainActivity main = next(login, MainActivity.class);

        for (int n = 1; n <= 3; n++) {
            String url = main.getIntent().getStringExtra("url_fb_" + n);
            // Each of url_fb_1 to url_fb_3 must be a file: URL ending in /photo<n>.png.
            assertTrue(url, url.startsWith("file:") && url.endsWith("/photo" + n + ".png"));
        }
        JSONObject created = sent.of("create_user_v2").get(0);
        assertEquals(id, created.getString("id"));
        assertEquals("Lea", created.getString("first_name"));
        // The age sent is computed from the Facebook birthday by Utils.calculateAge, so the
        // expectation does not depend on today's date.
        assertEquals(Utils.calculateAge("14/02/1995"), created.getInt("age"));
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(login).getString("MY_ID", null));

        // MainActivity keeps the photos as pictures 1 to 3 (locally and on S3) and sends the visit,
        // so the next start with the kept session goes to MainActivity.
        final File s3 = new File(com.amazonaws.services.s3.AmazonS3Client.folder(), "hollyimages/" + id);
        // The visit is sent after the pictures are kept, so once it appears the files can be
        // checked.
        waitFor("the visit", new Callable<Boolean>() {
            public Boolean call() {
                return sent.of("update_visit_fb").size() == 1;
            }
        });
        for (int n = 1; n <= 3; n++) {
            assertTrue(new File(s3, "image" + n + ".png").isFile());
            // "image<n>" holds the folder of picture n, and the image loaded from there must not
            // be null.
            String folder = PreferenceManager.getDefaultSharedPreferences(main).getString("image" + n, null);
            assertNotNull(Utils.loadImageFromStorage(folder, "image" + n + ".png"));
        }
        // The account is carried over reset() so that, with the session kept, the next Splash
        // start goes straight to MainActivity.
        String account = System.getProperty("holly.facebook.account");
        reset();
        System.setProperty("holly.facebook.account", account);
        signedIn();
        next(splash(), MainActivity.class);
    }

    @Test
    public void knownUserTakesTheServersAgeAndNewUserWithoutPhotoPermissionGetsNoPhotos() throws Exception {
        // Known, visited, three pictures on S3, no birthday on Facebook: the server's age decides.
        String id = newAccount("Lea", "female", null, "public_profile", "user_photos");
        OtherUser before = new OtherUser(id, "Lea", "female", 31, 48.85, 2.35);
        // The visit marks this account as known, so signing in later takes the known-user path.
        before.emit("update_visit_fb", "id", id);
        before.ask("load_messages_v2", "userone", id, "usertwo", id, "end", 20); // all of the above is stored
        before.close();
        putPictures(id, 1, 2, 3);
        Login login = login();
        login.findViewById(R.id.login_button).performClick();
        MainActivity main = next(login, MainActivity.class);
        // A known user gets no url_fb extras, even with user_photos granted.
        assertFalse(main.getIntent().hasExtra("url_fb_1"));
        // Facebook gives no birthday, so the age comes from the server: 31, the age stored by the
        // profile above.
        assertEquals(31, Client.getInstance().getAge());

        // New, without user_photos: no album is read, FirstConnection without photos.
        reset();
        newAccount("Noe", "male", null, "public_profile");
        login = login();
        login.findViewById(R.id.login_button).performClick();
        FirstConnection first = next(login, FirstConnection.class);
        assertFalse(first.getIntent().hasExtra("url_fb_1"));
        assertEquals("Noe", sent.of("create_user_v2").get(0).getString("first_name"));
    }

    /** Photos granted, but no gender, no link and no profile album: signed in all the same. */
    @Test
    public void profileWithoutGenderLinkAndProfileAlbumStillSignsIn() throws Exception {
        newAccount("Noe", "male", null, "public_profile", "user_photos");
        // gender, link and albums are removed from the account, and sign-in must still reach
        // FirstConnection without photos.
        dropFromAccount("gender", "link", "albums");
        Login login = login();
        login.findViewById(R.id.login_button).performClick();
        FirstConnection first = next(login, FirstConnection.class);
        assertFalse(first.getIntent().hasExtra("url_fb_1"));
        assertEquals("Noe", sent.of("create_user_v2").get(0).getString("first_name"));
    }

    @Test
    public void leavingBeforeSigningInReleasesTheScreen() throws Exception {
        ActivityController<Login> controller = started();
        // Login registers get_information_user while it is open; after back and a full pause, stop
        // and destroy, no listener may remain.
        assertTrue(sent.hasListeners("get_information_user"));
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        assertFalse(sent.hasListeners("get_information_user"));
    }
}
