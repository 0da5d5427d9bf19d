/*
 * Drives FirstConnection, the first-profile screen, by signing a test account in on Login and
 * following it there. Helpers pick a birth date relative to today, press confirm and read the
 * toast it shows, and change a picture through the mode chooser, ImageCropActivity and the camera
 * or gallery answer. Other helpers wait for uploaded files under AmazonS3Client.folder() and read
 * the bitmap each pager slot shows. The tests cover Facebook photos copied to S3 and local
 * storage, the checks that confirm applies, the reload of pictures after a restart, and a gallery
 * pick.
 */
package com.telbevan.Holly;

import static com.telbevan.Holly.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.concurrent.Callable;

/** The first profile (pictures, birth date, phone, the confirm checks); a picture from the gallery. */
@RunWith(RobolectricTestRunner.class)
public class FirstConnectionTest {

    @Before
    public void setUp() throws Exception {
        // Every test starts from a reset driver and creates its own account.
        reset();
    }

    /** Signs the current account in on Login and follows it to FirstConnection. */
    private static FirstConnection signIn() throws Exception {
        // login() builds Login as Splash would without a session; next() waits until Login starts
        // FirstConnection and returns it.
        Login login = LoginTest.login();
        login.findViewById(R.id.login_button).performClick();
        return next(login, FirstConnection.class);
    }

    private static void waitForS3(final String id, final int... numbers) throws Exception {
        // Uploads run in the background, so this re-checks until every listed number has its file;
        // it returns false as soon as one is missing.
        waitFor("the pictures on S3", new Callable<Boolean>() {
            public Boolean call() {
                for (int n : numbers) {
                    if (!s3Picture(id, n).isFile()) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    static File s3Picture(String id, int n) {
        // Path layout: for id X and n = 2 this gives hollyimages/X/image2.png under the folder.
        return new File(com.amazonaws.services.s3.AmazonS3Client.folder(), "hollyimages/" + id + "/image" + n + ".png");
    }

    /** Picks the birth date `years` years before today, plus `days` days, in the date picker. */
    private static void pickBirthDate(FirstConnection first, int years, int days) {
        first.findViewById(R.id.editBornDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Today moved back `years` and shifted by `days`: (20, -3) is 20 years and 3 days ago, a
        // passed birthday, so age 20; (17, 1) is one day before the 17th birthday, so age 16; (17,
        // 0) is exactly 17.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -years);
        date.add(Calendar.DAY_OF_MONTH, days);
        // Calendar.MONTH is zero-based, the same as the month argument updateDate takes, so no
        // shift is needed.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the OK button run, so update_age is already in sent when the
        // caller reads it.
        idle();
    }

    private static String confirm(Activity first) {
        // Clearing the toasts first makes the result null when confirm shows no toast, which is
        // how a passing confirm is detected.
        ShadowToast.reset();
        first.findViewById(R.id.confirmInfo).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Changing a picture: taps the change button of page `slot`, picks `mode` in the dialog, answers
     * ImageCropActivity's camera or gallery request with `answer` (null: cancelled) and hands the
     * crop's result back to the screen.
     */
    static void changePicture(Activity screen, int slot, int mode, Intent answer) throws Exception {
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        // Slots are 1-based and pager children 0-based: slot 2 is child 1.
        pager.getChildAt(slot - 1).findViewById(R.id.changePicture).performClick();
        idle();
        DialogFragment chooser = (DialogFragment) screen.getFragmentManager().findFragmentByTag("picModeSelector");
        assertNotNull(chooser);
        // mode is the item index in the chooser: 0 asks the camera and 1 the gallery, as the
        // ACTION check below shows.
        shadowOf((AlertDialog) chooser.getDialog()).clickOnItem(mode);
        ShadowActivity.IntentForResult toCrop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ImageCropActivity.class.getName(), toCrop.intent.getComponent().getClassName());
        // The crop request code is slot + 2: slot 1 gives 3, slot 2 gives 4.
        assertEquals(slot + 2, toCrop.requestCode);
        assertEquals(mode == 0 ? "action-camera" : "action-gallery", toCrop.intent.getStringExtra("ACTION"));
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, toCrop.intent).setup().get();
        ShadowActivity.IntentForResult toSystem = shadowOf(crop).getNextStartedActivityForResult();
        // A null answer returns RESULT_CANCELED with no data; the crop must then finish in either
        // case.
        shadowOf(crop).receiveResult(toSystem.intent, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        assertTrue(crop.isFinishing());
        // The crop's own result code and intent are handed on unchanged as the answer to the
        // screen's crop request.
        shadowOf(screen).receiveResult(toCrop.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** The picture page `slot` shows, or null while it shows the loader or the empty frame. */
    static Bitmap shown(Activity screen, int slot) {
        View page = ((ViewPager) screen.findViewById(R.id.pager)).getChildAt(slot - 1);
        ImageView picture = (ImageView) page.findViewById(R.id.picture);
        // A slot counts as shown only once the picture is visible and its loader is not; a
        // drawable that is not a BitmapDrawable also yields null.
        boolean done = picture.getVisibility() == View.VISIBLE && page.findViewById(R.id.loader).getVisibility() != View.VISIBLE;
        return done && picture.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) picture.getDrawable()).getBitmap() : null;
    }

    @Test
    public void newUserWithoutBirthdayGetsTheFacebookPhotosABirthDateAndAPhone() throws Exception {
        // No birthday but user_photos granted: the album photos are read and the birth-date row is
        // needed.
        final String id = newAccount("Lea", "female", null, "public_profile", "user_photos");
        final FirstConnection first = signIn();
        assertTrue(first.getIntent().getStringExtra("url_fb_3").endsWith("/photo3.png"));

        // All three photos must reach S3 before the visit is awaited; the visit must then be sent
        // exactly once and slot 3 shown.
        waitForS3(id, 1, 2, 3);
        waitFor("update_visit_fb", new Callable<Boolean>() {
            public Boolean call() {
                return sent.of("update_visit_fb").size() == 1 && shown(first, 3) != null;
            }
        });
        assertEquals(id, sent.of("update_visit_fb").get(0).getString("id"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(first);
        // "image3" holds the folder of the local copy; the "null" default gives a path that is not
        // a file, so a missing entry fails here.
        assertTrue(new File(prefs.getString("image3", "null"), "image3.png").isFile());
        assertTrue(texts(first).contains("Lea Test"));

        assertEquals(View.VISIBLE, first.findViewById(R.id.layoutBornDate).getVisibility());
        // Twenty years minus three days is a passed birthday, so the age sent is 20.
        pickBirthDate(first, 20, -3);
        assertEquals(20, sent.of("update_age").get(0).getInt("age"));
        assertEquals(id, sent.of("update_age").get(0).getString("id"));

        ((EditText) first.findViewById(R.id.phone)).setText("0601020304");
        // A valid age, three pictures and a phone let confirm pass on to MainActivity, which sends
        // the phone.
        first.findViewById(R.id.confirmInfo).performClick();
        next(first, MainActivity.class);
        assertEquals("0601020304", sent.of("update_phone").get(0).getString("phone"));
    }

    @Test
    public void confirmAsksForAnAgeOver16ThreePicturesAndAPhone() throws Exception {
        // Pictures 1 and 3 on S3 and no photo permission: FirstConnection reads them from S3.
        String id = newAccount("Noe", "male", null, "public_profile");
        // Only pictures 1 and 3 exist, so slot 2 stays empty and the picture check must fail.
        putPictures(id, 1, 3);
        final FirstConnection first = signIn();
        waitFor("pictures 1 and 3", new Callable<Boolean>() {
            public Boolean call() {
                return shown(first, 1) != null && shown(first, 3) != null;
            }
        });
        // Confirm checks the age first: with no date, and then at 16, it gives the age message; at
        // 17 it moves on to the picture count.
        assertEquals("Vous devez avoir plus de 17 ans...", confirm(first));
        pickBirthDate(first, 17, 1);
        assertEquals(16, Client.getInstance().getAge());
        assertEquals("Vous devez avoir plus de 17 ans...", confirm(first));
        pickBirthDate(first, 17, 0);
        assertEquals("Vous devez avoir 3 photos...", confirm(first));

        // Back, and the app started again: Splash sends her here, the pictures come from local storage.
        first.onBackPressed();
        // The account property is saved before reset() and put back after it, so the same account
        // is signed in when the app starts again.
        String account = System.getProperty("holly.facebook.account");
        reset();
        System.setProperty("holly.facebook.account", account);
        signedIn();
        // The profile is still unfinished, so Splash routes to FirstConnection, and pictures 1 and
        // 3 are loaded from local storage.
        final FirstConnection again = next(splash(), FirstConnection.class);
        assertNotNull(shown(again, 1));
        assertNotNull(shown(again, 3));

        // A picture from the gallery: a cancelled pick changes nothing, a picked image fills slot 2.
        changePicture(again, 2, 1, null);
        // A cancelled gallery pick only shows this toast and leaves slot 2 empty.
        assertEquals("Vous n'avez pas selectionné d'image...", ShadowToast.getTextOfLatestToast());
        File image = File.createTempFile("gallery", ".png");
        image.deleteOnExit();
        // The copy gives the gallery answer a file: URI that the crop can read.
        Files.copy(new File("stubs/facebook/photo2.png").toPath(), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
        changePicture(again, 2, 1, new Intent().setData(Uri.fromFile(image)));
        waitForS3(id, 2);
        waitFor("picture 2 shown", new Callable<Boolean>() {
            public Boolean call() {
                return shown(again, 2) != null;
            }
        });

        // With three pictures, only the phone is now missing.
        assertEquals("Veuillez entrer votre numéro de téléphone...", confirm(again));
        ((EditText) again.findViewById(R.id.phone)).setText("0611223344");
        // No toast means confirm passed every check and starts MainActivity.
        assertEquals(null, confirm(again));
        next(again, MainActivity.class);
    }
}
