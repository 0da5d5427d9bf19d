/*
 * Tests the Profile screen for a signed-in user whose Client is filled as Splash leaves it. One
 * test changes the phone number with the confirm button, then with the Enter key, and checks the
 * toast, the update_phone event, Client and the field being disabled again. The other feeds a
 * camera result into the third picture slot and checks the upload, the bitmap shown and the file
 * stored on the device. The picture helpers are shared with FirstConnectionTest.
 */
package com.telbevan.Holly;

import static com.telbevan.Holly.AppDriver.*;
import static com.telbevan.Holly.FirstConnectionTest.changePicture;
import static com.telbevan.Holly.FirstConnectionTest.s3Picture;
import static com.telbevan.Holly.FirstConnectionTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

/** The own profile's pictures and phone; a picture from the camera. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The account id made in setUp. It feeds the profile URL, the expected event and the picture
     * paths.
     */
    private String id;

    @Before
    public void setUp() throws Exception {
        reset();
        // The signed-in user as Splash leaves her in Client before the main screen opens Profile.
        id = newAccount("Lea", "female", "14/02/1995", "public_profile", "user_birthday", "user_photos");
        signedIn();
        Client client = Client.getInstance();
        client.setFaceBookId(id);
        client.setUserName("Lea Test");
        client.setFirstName("Lea");
        client.setUrlFacebook("https://www.facebook.com/" + id);
        client.setAge(31);
        client.setPhone("0600000000");
        // The three stub photos become Client's pictures, which Profile shows in slots 1 to 3.
        client.setPicture(BitmapFactory.decodeFile("stubs/facebook/photo1.png"));
        client.setPicture2(BitmapFactory.decodeFile("stubs/facebook/photo2.png"));
        client.setPicture3(BitmapFactory.decodeFile("stubs/facebook/photo3.png"));
    }

    private static Profile profile() {
        // A new Profile, set up through resume, for each test.
        return Robolectric.buildActivity(Profile.class, new Intent(RuntimeEnvironment.getApplication(), Profile.class)).setup().get();
    }

    @Test
    public void phoneIsChangedWithTheConfirmButtonOrTheEnterKey() throws Exception {
        Profile profile = profile();
        assertTrue(texts(profile).containsAll(java.util.Arrays.asList("Lea Test", "https://www.facebook.com/" + id, "0600000000")));
        EditText phone = (EditText) profile.findViewById(R.id.phone);
        // The phone field stays disabled until changePhone is pressed.
        assertFalse(phone.isEnabled());

        profile.findViewById(R.id.changePhone).performClick();
        assertTrue(phone.isEnabled());
        phone.setText("0611223344");
        profile.findViewById(R.id.confirmPhone).performClick();
        assertEquals("Votre numéro de téléphone a été mis à jour !", ShadowToast.getTextOfLatestToast());
        assertEquals("0611223344", sent.of("update_phone").get(0).getString("phone"));
        assertEquals(id, sent.of("update_phone").get(0).getString("id"));
        assertFalse(phone.isEnabled());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.changePhone).getVisibility());

        // The toast is reset so the next assertion sees the toast from the Enter key, not the one
        // from the button.
        ShadowToast.reset();
        profile.findViewById(R.id.changePhone).performClick();
        phone.setText("0755667788");
        // A key-down alone is enough to confirm the number.
        phone.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Votre numéro de téléphone a été mis à jour !", ShadowToast.getTextOfLatestToast());
        assertEquals("0755667788", sent.of("update_phone").get(1).getString("phone"));
        assertEquals("0755667788", Client.getInstance().getPhone());
        assertFalse(phone.isEnabled());
    }

    @Test
    public void cameraPictureReplacesThePictureOfItsSlot() throws Exception {
        final Profile profile = profile();
        waitFor("the pictures", new Callable<Boolean>() {
            public Boolean call() {
                return shown(profile, 3) != null;
            }
        });
        // The first slot shows Client's own bitmap object, not a copy.
        assertSame(Client.getInstance().getPicture(), shown(profile, 1));

        // The camera result carries its picture as a 120 by 80 bitmap in the "data" extra.
        changePicture(profile, 3, 0, new Intent().putExtra("data", Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888)));
        final Bitmap taken = Client.getInstance().getPicture3();
        waitFor("the camera picture uploaded and shown", new Callable<Boolean>() {
            public Boolean call() {
                return s3Picture(id, 3).isFile() && shown(profile, 3) == taken;
            }
        });
        // Cropping 120 by 80 to its centre square gives 80 by 80.
        assertEquals(80, taken.getWidth()); // cropped to its centre square
        // Only the slot that changed is uploaded. Slot 1 has no file.
        assertFalse(s3Picture(id, 1).exists());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(profile);
        // The image3 preference holds the directory where image3.png was written.
        assertTrue(new File(prefs.getString("image3", "null"), "image3.png").isFile());
    }
}
