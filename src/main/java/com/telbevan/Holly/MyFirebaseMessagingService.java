/*
 * Reacts to every incoming Firebase message without reading its content by redrawing the main
 * screen's tabs. When a main activity is registered in Data, work is posted to its UI thread.
 * There the tab strip's custom tab view is rebuilt through Utils.customTabProvider and reattached
 * to the ViewPager so the new tab view takes effect.
 */
package com.telbevan.Holly;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private Data mData = Data.getInstance();

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if( mData.getMainActivity() != null ) {
            mData.getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The tab layout is checked again on the UI thread because it may be unset
                    // even while the activity exists.
                    if(mData.getTabLayout() != null) {

                        mData.getTabLayout().setCustomTabView(Utils.customTabProvider(1, mData.getMainActivity()));
                        mData.getTabLayout().setViewPager(mData.getViewPager());
                    }
                }
            });
        }
    }
}
