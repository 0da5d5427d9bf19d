// Stand-in for Firebase's FirebaseInstanceIdService (Holly's stubs/, see README): a plain Android
// Service (declared in the manifest); onTokenRefresh is for subclasses to override.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
