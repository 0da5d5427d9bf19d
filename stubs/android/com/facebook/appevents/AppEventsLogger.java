// Stand-in for the Facebook SDK's AppEventsLogger (Holly's stubs/, see README): app events are not
// logged anywhere, so activate/deactivate do nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
