// Stand-in for the Facebook SDK's FacebookSdk (Holly's stubs/, see README): keeps the application
// context and restores the session of the last run from the stand-in's prefs (see AccessToken).
package com.facebook;

import android.content.Context;

import java.io.File;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (AccessToken.getCurrentAccessToken() != null) {
            return;
        }
        String path = applicationContext.getSharedPreferences(AccessToken.PREFS, Context.MODE_PRIVATE)
                .getString(AccessToken.PREF_FILE, null);
        if (path == null) {
            return;
        }
        AccessToken token = null;
        try {
            token = AccessToken.fromFile(new File(path));
        } catch (Exception e) {
            // The account file is gone or broken: the session ends.
        }
        AccessToken.setCurrentAccessToken(token);
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
