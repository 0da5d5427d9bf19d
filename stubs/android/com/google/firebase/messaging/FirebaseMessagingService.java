// Stand-in for Firebase's FirebaseMessagingService (Holly's stubs/, see README): a plain Android
// Service (declared in the manifest); onMessageReceived is for subclasses to override.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
