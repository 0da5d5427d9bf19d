package com.telbevan.Holly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README): launches Splash under Robolectric, lets it route from screen to
 * screen, then prints the screen it reached and its texts. With -Dholly.start.signin=true it
 * presses the Facebook button when it reaches Login. Nothing of the app is replaced or connected
 * beforehand: Splash runs on the app's own socket. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class HollyStart {

    @Test
    public void start() throws Exception {
        Activity screen = follow(Robolectric.buildActivity(Splash.class).setup().get());
        if (screen instanceof Login && Boolean.getBoolean("holly.start.signin")) {
            screen.findViewById(R.id.login_button).performClick();
            screen = follow(screen);
        }
        System.out.println("Holly reached " + screen.getClass().getSimpleName() + ", which shows:");
        for (String text : AppDriver.texts(screen)) {
            System.out.println("  " + text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("and the dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
    }

    /** Brings up each screen the current one starts, until none starts for 12 s (Splash retries at 8 s). */
    private static Activity follow(Activity screen) throws Exception {
        long quietUntil = System.currentTimeMillis() + 12000;
        while (System.currentTimeMillis() < quietUntil) {
            AppDriver.pump(50);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                quietUntil = System.currentTimeMillis() + 12000;
            }
        }
        return screen;
    }
}
