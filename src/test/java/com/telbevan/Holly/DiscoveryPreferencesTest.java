/*
 * Drives the discovery preferences screen under Robolectric for a freshly created account whose
 * Client starts out interested in men, with a 50 km distance and ages 20 to 40. Each test opens
 * the screen with open(), flips the gender switches or taps the range bars through touch(), and
 * reads the labels back. On back, a changed screen must finish with RESULT_OK and reach the
 * server, which is read back through a second connection as the same user. An unchanged screen
 * must finish cancelled without any update_preferences.
 */
package com.telbevan.Holly;

import static com.telbevan.Holly.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.kyleduo.switchbutton.SwitchButton;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The search preferences screen. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryPreferencesTest {
    private String id;

    @Before
    public void setUp() throws Exception {
        reset();
        id = newAccount("Lea", "female", "14/02/1995", "public_profile");
        Client client = Client.getInstance();
        client.setFaceBookId(id);
        client.setInterestedBy("male");
        // These values are the baseline the tests check against: male shows as "Homme", 40 stays
        // the right age pin, and 20 and 40 are expected back from the server.
        client.setSearchDistance(50);
        client.setSearchAgeMin(20);
        client.setSearchAgeMax(40);
    }

    private DiscoveryPreferences open() {
        Intent intent = new Intent().putExtra("TITLE", "Préférences de découverte");
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be found and touched right away.
        return Robolectric.buildActivity(DiscoveryPreferences.class, intent).setup().get();
    }

    /** A finger put down and lifted at x on the bar, as a drag of the nearer pin ends. */
    private static void touch(RangeBar bar, float x) {
        long now = SystemClock.uptimeMillis();
        // y is half the bar's height, so the touch lands on the track. x = 0 reaches the left end
        // and x = getWidth() the right end, which the tests use to push a pin to its bound.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    @Test
    public void changedPreferencesReachTheServerOnBack() throws Exception {
        // A second connection under the same id, used only to ask the server what it stored; age
        // 31 and the coordinates are its own profile.
        final OtherUser me = new OtherUser(id, "Lea", "female", 31, 48.85, 2.35);
        DiscoveryPreferences screen = open();
        assertEquals("Homme", ((TextView) screen.findViewById(R.id.gender_choice)).getText().toString());
        ((SwitchButton) screen.findViewById(R.id.switchWoman)).setChecked(true);
        RangeBar distance = (RangeBar) screen.findViewById(R.id.rangebarDistance);
        // A tap at the right edge moves the right distance pin to its top value, which the label
        // shows as 100 km.
        touch(distance, distance.getWidth());
        assertEquals("100 km", ((TextView) screen.findViewById(R.id.rangeValuesDistance)).getText().toString());

        // With both switches on, back finishes with RESULT_OK and leaves "male female" in Client:
        // the checked genders joined by a space.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("male female", Client.getInstance().getInterestedBy());
        // The listener is registered before the first emit below, so each reply can be read with
        // next().
        me.listen("get_information_user");
        final JSONArray[] stored = new JSONArray[1];
        // The update is stored in the background, so this re-asks until field 1 of the reply reads
        // "male female". The last reply is kept in a one-element array because the anonymous class
        // can only capture final locals.
        waitFor("the new preferences on the server", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                me.emit("get_information_user", "id", id);
                stored[0] = (JSONArray) me.next("get_information_user");
                return stored[0].getString(1).equals("male female");
            }
        });
        // Reply fields 2 to 4 are distance, minimum age and maximum age: 100 from the tap, and 20
        // and 40 untouched from setUp.
        assertEquals(100, stored[0].getInt(2));
        assertEquals(20, stored[0].getInt(3));
        assertEquals(40, stored[0].getInt(4));
        me.close();
    }

    @Test
    public void genderSwitchesNeverBothGoOff() {
        DiscoveryPreferences screen = open();
        SwitchButton man = (SwitchButton) screen.findViewById(R.id.switchMan);
        SwitchButton woman = (SwitchButton) screen.findViewById(R.id.switchWoman);
        TextView choice = (TextView) screen.findViewById(R.id.gender_choice);
        // Turning man off while woman is off turns woman on, so one switch always stays on; the
        // label lists the checked genders, "Homme, Femme" for both.
        man.setChecked(false);
        assertTrue(woman.isChecked());
        assertEquals("Femme", choice.getText().toString());
        woman.setChecked(false);
        assertTrue(man.isChecked());
        assertEquals("Homme", choice.getText().toString());
        woman.setChecked(true);
        assertEquals("Homme, Femme", choice.getText().toString());
    }

    @Test
    public void agesAreKeptWithin17And100() {
        DiscoveryPreferences screen = open();
        RangeBar age = (RangeBar) screen.findViewById(R.id.rangebarAge);
        TextView text = (TextView) screen.findViewById(R.id.rangeValuesAge);
        // The left-edge tap lowers the minimum from 20 to the bar's floor of 17 while the right
        // pin stays at 40; the label reads "min - max ans".
        touch(age, 0);
        assertEquals("17", age.getLeftPinValue());
        assertEquals("17 - 40 ans", text.getText().toString());
        touch(age, age.getWidth());
        assertEquals("100", age.getRightPinValue());
        assertEquals("17 - 100 ans", text.getText().toString());
    }

    @Test
    public void unchangedPreferencesSendNothing() {
        DiscoveryPreferences screen = open();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // sent records what the app emitted; nothing changed, so no update_preferences may appear.
        assertFalse(sent.of("update_preferences").size() > 0);
    }
}
