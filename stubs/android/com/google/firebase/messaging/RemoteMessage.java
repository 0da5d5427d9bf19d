// Stand-in for Firebase's RemoteMessage (Holly's stubs/, see README): the app ignores the payload,
// so a push is an empty message.
package com.google.firebase.messaging;

public class RemoteMessage {

    public RemoteMessage() {
    }
}
