/*
 * Shows what a chat partner has revealed so far: three pictures, a Facebook profile and a phone
 * number, each unlocked once the message count reaches 10, 20, 30, 40 or 50. When the page first
 * becomes visible it sends one "get_discovery_information" request on the shared socket, and the
 * reply both draws the items already revealed and turns on setUnlock, which arms click listeners
 * on the items that are unlocked but still hidden. A picture click first checks the S3 bucket and
 * either downloads the image there or asks the server for it with "get_info_receiver"; Facebook
 * and phone clicks always ask the server. Each received picture is saved to internal storage and
 * its path kept in the default SharedPreferences, so later openings load it locally. All requests
 * share one JSONObject, whose user ids are set by the discovery request and whose "type" field
 * each later request overwrites.
 */
package com.telbevan.Holly;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.beardedhen.androidbootstrap.BootstrapThumbnail;
import com.beardedhen.androidbootstrap.api.defaults.DefaultBootstrapBrand;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must pass MY_ID and ID_RECEIVER in the arguments, and onAttach runs before
 * onViewCreated, so mActivity is already set when onViewCreated reads the colors and preferences.
 */
public class DiscoveryFragment extends Fragment {

    private static final String TAG = "mdiscoveryfragment";

    /**
     * Serves as the Context for colors, preferences and storage, and as the thread target for
     * socket callbacks through runOnUiThread.
     */
    private FragmentActivity mActivity;

    /**
     * Overlays that cover each item while it is locked: made INVISIBLE while a request is loading
     * or once the item is shown, and VISIBLE again when the server reports it as still locked.
     */
    LinearLayout layoutLock1;
    LinearLayout layoutLock2;
    LinearLayout layoutLock3;
    LinearLayout layoutLock4;
    LinearLayout layoutLock5;

    RelativeLayout layoutPhone;
    LinearLayout layoutFacebook;
    RelativeLayout layoutFacebook2;

    ImageButton lock1;
    ImageButton lock2;
    ImageButton lock3;
    ImageButton lock4;
    ImageButton lock5;
    ImageButton urlFacebookButton;

    /**
     * Spinners paired one to one with the five items, shown while a request for that item is
     * pending.
     */
    ProgressBar loader1;
    ProgressBar loader2;
    ProgressBar loader3;
    ProgressBar loader4;
    ProgressBar loader5;

    /**
     * Storage paths of the cached pictures read from preferences, or the literal string "null"
     * when that picture was never saved.
     */
    String path1;
    String path2;
    String path3;

    TextView nameText;
    TextView phoneText;

    private String receiverID;
    private String myID;

    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    private BootstrapThumbnail picture1, picture2, picture3, facebookProfile, phoneP;

    /**
     * The socket is a shared static instance, so the two listeners added in onViewCreated stay
     * registered on it until removeListener runs.
     */
    private Socket socket = SocketStatic.getSocket();
    /**
     * Message count given by the host through setNbMessages; setUnlock compares it against the
     * thresholds 10 to 50.
     */
    int nbMessages = 0;
    /**
     * Set to 1 only once a discovery reply has been fully parsed; before that, setNbMessages
     * stores the count but does not touch the views.
     */
    private int flagObserver = 0;
    /**
     * One payload reused by every emit: setUserVisibleHint fills in the user ids and picture
     * flags, and each later request only overwrites "type", so it carries those fields along.
     */
    JSONObject data = new JSONObject();

    /**
     * Set to 1 once the matching item has been revealed; setUnlock then stops arming a click
     * listener for it, so a shown item cannot be requested again.
     */
    int flag1 = 0, flag2 = 0, flag3 = 0, flag4 = 0, flag5 = 0;

    /**
     * 1 when a cached path exists for that picture. They start at 1 and onViewCreated lowers them
     * to 0 when the preference holds "null".
     */
    int flagPicture1 = 1;
    int flagPicture2 = 1;
    int flagPicture3 = 1;

    /**
     * Socket event sent after a picture is found in S3, so the server records it as revealed.
     */
    private static final String REQUEST_UPDATE_INFO_STATE = "update_info_state";
    private static final String MY_ID = "MYID";
    private static final String ID_RECEIVER = "ID_RECEIVER";

    /**
     * Kept in a field so the profile button's listener opens whichever URL arrived most recently.
     */
    private String urlFb;

    /**
     * The "already asked" flag lives in this shared Data instance rather than in the fragment, so
     * while it stays true setUserVisibleHint sends no discovery request.
     */
    private Data mData = Data.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_discover, container, false);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listeners are registered before any request is emitted, so no reply can arrive
        // without a handler.
        socket.on("get_info_receiver", handleIncomingInfoReceiver);
        socket.on("get_discovery_information", handleIncomingDiscoveryInformation);

        lock1 =  (ImageButton)view.findViewById(R.id.unlockpicture1);
        lock2 =  (ImageButton)view.findViewById(R.id.unlockpicture2);
        lock3 =  (ImageButton)view.findViewById(R.id.unlockpicture3);
        lock4 =  (ImageButton)view.findViewById(R.id.unlockFacebookProfile);
        lock5 =  (ImageButton)view.findViewById(R.id.unlockPhone);

        picture1 = (BootstrapThumbnail) view.findViewById(R.id.picture1);
        picture2 = (BootstrapThumbnail) view.findViewById(R.id.picture2);
        picture3 = (BootstrapThumbnail) view.findViewById(R.id.picture3);
        facebookProfile = (BootstrapThumbnail)view.findViewById(R.id.facebookProfile);
        phoneP = (BootstrapThumbnail) view.findViewById(R.id.phoneLock);

        urlFacebookButton = (ImageButton)view.findViewById(R.id.url);
        nameText = (TextView)view.findViewById(R.id.name);
        phoneText = (TextView)view.findViewById(R.id.phone);

        layoutPhone = (RelativeLayout) view.findViewById(R.id.layoutPhone);
        layoutFacebook = (LinearLayout)view.findViewById(R.id.layoutFacebook);
        layoutFacebook2 = (RelativeLayout)view.findViewById(R.id.layoutFacebook2);

        layoutLock1 = (LinearLayout)view.findViewById(R.id.layoutlock1);
        layoutLock2 = (LinearLayout)view.findViewById(R.id.layoutlock2);
        layoutLock3 = (LinearLayout)view.findViewById(R.id.layoutlock3);
        layoutLock4 = (LinearLayout)view.findViewById(R.id.layoutlock4);
        layoutLock5 = (LinearLayout)view.findViewById(R.id.layoutlock5);

        loader1 = (ProgressBar)view.findViewById(R.id.loader1);
        loader2 = (ProgressBar)view.findViewById(R.id.loader2);
        loader3 = (ProgressBar)view.findViewById(R.id.loader3);
        loader4 = (ProgressBar)view.findViewById(R.id.loader4);
        loader5 = (ProgressBar)view.findViewById(R.id.loader5);

        // Tints each spinner's indeterminate drawable to the primary dark color; SRC_IN keeps the
        // drawable's shape and replaces its color.
        loader1.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.colorPrimaryDark),
                android.graphics.PorterDuff.Mode.SRC_IN);
        loader2.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.colorPrimaryDark),
                android.graphics.PorterDuff.Mode.SRC_IN);
        loader3.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.colorPrimaryDark),
                android.graphics.PorterDuff.Mode.SRC_IN);
        loader4.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.colorPrimaryDark),
                android.graphics.PorterDuff.Mode.SRC_IN);
        loader5.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.colorPrimaryDark),
                android.graphics.PorterDuff.Mode.SRC_IN);

        // The editor is kept so that every received picture can record its path under the same key
        // scheme used by the reads below.
        preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        editor = preferences.edit();

        // getArguments() must be non-null here; without arguments this throws a
        // NullPointerException.
        myID = getArguments().getString(MY_ID);
        receiverID = getArguments().getString(ID_RECEIVER);

        // The keys are the receiver id followed by the picture number as a string, e.g. receiver
        // "abc" gives "abc1", "abc2" and "abc3"; the default "null" marks a picture that was never
        // saved.
        path1 = preferences.getString(receiverID + 1, "null");
        path2 = preferences.getString(receiverID + 2, "null");
        path3 = preferences.getString(receiverID + 3, "null");

        if(path1.equals("null"))
            flagPicture1 = 0;
        if(path2.equals("null"))
            flagPicture2 = 0;
        if(path3.equals("null"))
            flagPicture3 = 0;

    }

    /**
     * off needs the same listener instances that were passed to on, which is why both listeners
     * are fields and not created inline.
     */
    public void removeListener() {
        socket.off("get_info_receiver", handleIncomingInfoReceiver);
        socket.off("get_discovery_information", handleIncomingDiscoveryInformation);
    }
    /**
     * Can be called at any time; the views only update once flagObserver is 1, and the discovery
     * handler then calls setUnlock with whatever count was stored.
     */
    public void setNbMessages(int nb)
    {
        nbMessages = nb;
        if(flagObserver == 1)
            setUnlock();
    }

    /**
     * Each block runs on its own, so a count unlocks every lower tier too: with nbMessages 25,
     * pictures 1 and 2 get the unlock icon and a listener, while picture 3 and the rest stay
     * unchanged. Calling this again replaces the earlier listeners, because setOnClickListener
     * keeps only one.
     */
    public void setUnlock()
    {
        if(nbMessages >= 10) {
            lock1.setBackgroundResource(R.mipmap.unlock);
            picture1.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
            // The icon and brand are always updated, but the listener is only armed while the item
            // is still hidden (flag 0).
            if(flag1 == 0)
            picture1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new client is built per click from the shared credentials provider; the
                    // existence check then runs on the thread pool because it makes a network
                    // call.
                    AmazonS3 s3 = new AmazonS3Client(Data.getInstance().getCredentialsProvider());
                    CheckFileExistS3 threadS3 = new CheckFileExistS3(s3, receiverID + "/image1.png", receiverID, 0);
                    threadS3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // The lock overlay is hidden and the spinner shown until CheckFileExistS3,
                    // ReceiveFromS3 or the info reply hides the spinner.
                    layoutLock1.setVisibility(View.INVISIBLE);
                    loader1.setVisibility(View.VISIBLE);
                }
            });
        }
        if(nbMessages >= 20) {
            lock2.setBackgroundResource(R.mipmap.unlock);
            picture2.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
            if(flag2 == 0)
            picture2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AmazonS3 s3 = new AmazonS3Client(Data.getInstance().getCredentialsProvider());
                    CheckFileExistS3 threadS3 = new CheckFileExistS3(s3, receiverID + "/image2.png", receiverID, 1);
                    threadS3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    layoutLock2.setVisibility(View.INVISIBLE);
                    loader2.setVisibility(View.VISIBLE);
                }
            });
        }
        if(nbMessages >= 30) {
            lock3.setBackgroundResource(R.mipmap.unlock);
            picture3.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
            if(flag3 == 0)
            picture3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AmazonS3 s3 = new AmazonS3Client(Data.getInstance().getCredentialsProvider());
                    CheckFileExistS3 threadS3 = new CheckFileExistS3(s3, receiverID + "/image3.png", receiverID, 2);
                    threadS3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    layoutLock3.setVisibility(View.INVISIBLE);
                    loader3.setVisibility(View.VISIBLE);
                }
            });
        }
        // The Facebook profile and phone tiers skip S3 and ask the server directly; the reply
        // comes back through handleIncomingInfoReceiver with nb 4 or nb 5.
        if(nbMessages >= 40) {
            lock4.setBackgroundResource(R.mipmap.unlock);
            facebookProfile.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
            if(flag4 == 0)
            facebookProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Only "type" changes; the user ids set by the discovery request stay in
                        // data and are sent along with it.
                        data.put("type", "facebookprofile");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    layoutLock4.setVisibility(View.INVISIBLE);
                    loader4.setVisibility(View.VISIBLE);
                    socket.emit("get_info_receiver", data);
                }
            });
        }
        if(nbMessages >= 50){
            lock5.setBackgroundResource(R.mipmap.unlock);
            phoneP.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
            if(flag5 == 0)
            phoneP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        data.put("type", "phone");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    layoutLock5.setVisibility(View.INVISIBLE);
                    loader5.setVisibility(View.VISIBLE);
                    socket.emit("get_info_receiver", data);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also when the chat goes without a back press: the socket is shared.
        removeListener();
    }

    /**
     * Base64.decode throws IllegalArgumentException for malformed input, and decodeByteArray
     * returns null when the bytes are not a decodable image.
     */
    private Bitmap getBitmapFromString(String stringPicture) {

        /*
        * This Function converts the String back to Bitmap
        * */
        byte[] decodedString = Base64.decode(stringPicture, Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return decodedByte;

    }

    /**
     * Called by the pager as the page gains or loses visibility; only the first visible call,
     * while the shared flag is still false, sends the request, and it sets the flag before
     * emitting so a repeated call cannot send it again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            if(mData.getAskedForDiscovery() == false) {
                mData.setAskedForDiscovery(true);
                try {
                    // The picture flags tell the server which pictures are already cached, and the
                    // reply is read against the same flagPicture fields to choose between local
                    // storage and S3.
                    data.put("flag_picture1", flagPicture1);
                    data.put("flag_picture2", flagPicture2);
                    data.put("flag_picture3", flagPicture3);
                    data.put("userone",myID);
                    data.put("usertwo", receiverID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                socket.emit("get_discovery_information", data);
            }
        }

    }

    /**
     * Handles the single discovery reply. For each picture, pstate 1 means it is already revealed:
     * it is loaded from storage when cached, or fetched again from S3 when not. pstate 0 shows the
     * lock. Afterwards setUnlock arms the listeners for the items that are still hidden.
     */
    private Emitter.Listener handleIncomingDiscoveryInformation = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            // The socket callback does not run on the UI thread, and every step here touches
            // views, so the whole reply is processed inside runOnUiThread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // args is captured by the Runnable, which is why the parameter is final; the
                    // first argument is expected to be the reply object.
                    final JSONObject reply = (JSONObject) args[0];
                    try {

                        // getInt throws when a key is missing, which jumps to the catch, so
                        // flagObserver stays 0 and no tier is ever armed by this reply.
                        final int pState1 = reply.getInt("pstate_one");
                        final int pState2 = reply.getInt("pstate_two");
                        final int pState3 = reply.getInt("pstate_three");

                        String firstname = null;
                        String lastname = null;
                        String phone = null;
                        String url = null;

                        // The profile and phone fields are optional; a missing key leaves its
                        // variable null, which the checks below treat as not yet revealed.
                        if (reply.has("url"))
                            url = reply.getString("url");
                        if (reply.has("firstname"))
                            firstname = reply.getString("firstname");
                        if (reply.has("lastname"))
                            lastname = reply.getString("lastname");
                        if (reply.has("phone"))
                            phone = reply.getString("phone");

                        // Revealed and cached: the bitmap is read from the stored path under the
                        // same file name the save used, e.g. "abc1.png", and the listener is
                        // removed so a click cannot request it again.
                        if(pState1 == 1 && flagPicture1 == 1) {

                            picture1.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
                            Bitmap imagePro = Utils.loadImageFromStorage(path1, receiverID + 1 + ".png");
                            loader1.setVisibility(View.INVISIBLE);
                            layoutLock1.setVisibility(View.INVISIBLE);

                            DiscoveryFragment.this.picture1.setImageBitmap(imagePro);
                            DiscoveryFragment.this.picture1.setOnClickListener(null);
                            flag1 = 1;
                        }
                        else if(pState1 == 1 && flagPicture1 == 0)
                        {
                            picture1.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
                            // Revealed but not cached, for instance after local data was cleared:
                            // the S3 check starts right away, and flag1 is set so setUnlock will
                            // not arm a click listener for it.
                            AmazonS3 s3 = new AmazonS3Client(Data.getInstance().getCredentialsProvider());
                            CheckFileExistS3 threadS3 = new CheckFileExistS3(s3, receiverID + "/image1.png", receiverID, 0);
                            threadS3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            DiscoveryFragment.this.picture1.setOnClickListener(null);
                            flag1 = 1;

                        }
                        else if(pState1 == 0)
                        {
                            // Any pstate other than 0 or 1 matches none of these branches and
                            // leaves the views unchanged.
                            loader1.setVisibility(View.INVISIBLE);
                            layoutLock1.setVisibility(View.VISIBLE);
                        }
                        if(pState2 == 1 && flagPicture2 == 1) {

                            picture2.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
                            Bitmap imagePro = Utils.loadImageFromStorage(path2, receiverID + 2 + ".png");
                            loader2.setVisibility(View.INVISIBLE);
                            layoutLock2.setVisibility(View.INVISIBLE);

                            DiscoveryFragment.this.picture2.setImageBitmap(imagePro);
                            DiscoveryFragment.this.picture2.setOnClickListener(null);
                            flag2 = 1;
                        }
                        else if(pState2 == 1 && flagPicture2 == 0)
                        {
                            picture2.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
                            AmazonS3 s3 = new AmazonS3Client(Data.getInstance().getCredentialsProvider());
                            CheckFileExistS3 threadS3 = new CheckFileExistS3(s3, receiverID + "/image2.png", receiverID, 1);
                            threadS3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            DiscoveryFragment.this.picture2.setOnClickListener(null);
                            flag2 = 1;

                        }
                        else if(pState2 == 0)
                        {
                            loader2.setVisibility(View.INVISIBLE);
                            layoutLock2.setVisibility(View.VISIBLE);
                        }
                        if(pState3 == 1 && flagPicture3 == 1) {

                            picture3.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
                            Bitmap imagePro = Utils.loadImageFromStorage(path3, receiverID + 3 + ".png");
                            loader3.setVisibility(View.INVISIBLE);
                            layoutLock3.setVisibility(View.INVISIBLE);

                            DiscoveryFragment.this.picture3.setImageBitmap(imagePro);
                            DiscoveryFragment.this.picture3.setOnClickListener(null);
                            flag3 = 1;

                        }
                        else if(pState3 == 1 && flagPicture3 == 0)
                        {
                            picture3.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
                            AmazonS3 s3 = new AmazonS3Client(Data.getInstance().getCredentialsProvider());
                            CheckFileExistS3 threadS3 = new CheckFileExistS3(s3, receiverID + "/image3.png", receiverID, 2);
                            threadS3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            DiscoveryFragment.this.picture3.setOnClickListener(null);
                            flag3 = 1;

                        }
                        else if(pState3 == 0)
                        {
                            loader3.setVisibility(View.INVISIBLE);
                            layoutLock3.setVisibility(View.VISIBLE);
                        }
                        // The profile counts as revealed only when all three fields are present; a
                        // partial reply shows the lock again.
                        if(firstname != null && lastname != null && url != null) {

                            facebookProfile.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
                            layoutFacebook2.setVisibility(View.INVISIBLE);
                            loader4.setVisibility(View.INVISIBLE);
                            layoutFacebook.setVisibility(View.VISIBLE);

                            urlFb = url;
                            nameText.setText(firstname + " " + lastname);

                            DiscoveryFragment.this.facebookProfile.setOnClickListener(null);
                            flag4 = 1;

                            urlFacebookButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The click reads urlFb when it runs, so a later reply with a
                                    // new URL changes where the button leads.
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlFb));
                                    startActivity(intent);

                                }
                            });


                        }
                        else
                        {
                            loader4.setVisibility(View.INVISIBLE);
                            layoutLock4.setVisibility(View.VISIBLE);
                        }
                        // Any phone value counts as revealed, including the literal string "null",
                        // which the server sends when the partner gave no number.
                        if(phone != null) {

                            phoneP.setBootstrapBrand(DefaultBootstrapBrand.SUCCESS);
                            layoutPhone.setVisibility(View.INVISIBLE);
                            loader5.setVisibility(View.INVISIBLE);

                            // In that case a centered, smaller notice is shown in place of the
                            // number.
                            if(phone.equals("null"))
                            {
                                DiscoveryFragment.this.phoneText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                                DiscoveryFragment.this.phoneText.setTextSize(13);
                                DiscoveryFragment.this.phoneText.setText("Votre destinataire n'a pas indiqué son numéro de téléphone");
                            }
                            else {
                                DiscoveryFragment.this.phoneText.setText(phone);
                            }
                            DiscoveryFragment.this.phoneText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the contacts app's insert screen with the displayed
                                    // text, trimmed, filled in as the phone number.
                                    Intent intent = new Intent(Intent.ACTION_INSERT);
                                    intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneText.getText().toString().trim());
                                    DiscoveryFragment.this.startActivity(intent);
                                }
                            });
                            DiscoveryFragment.this.phoneText.setVisibility(View.VISIBLE);

                            DiscoveryFragment.this.phoneP.setOnClickListener(null);
                            flag5 = 1;
                        }
                        else
                        {
                            loader5.setVisibility(View.INVISIBLE);
                            layoutLock5.setVisibility(View.VISIBLE);
                        }

                        // This runs after every item has been drawn, so setUnlock sees the final
                        // flag1 to flag5 values and arms only the hidden items.
                        flagObserver = 1;
                        setUnlock();

                    } catch (JSONException e) {
                        // A missing required key or a wrong type ends the whole reply here,
                        // leaving the views as they were before.
                        e.printStackTrace();
                        return;
                    }
                }
            });
        }
    };


    /**
     * Handles a single revealed item sent by the server after a click. "nb" picks the item: 1 to 3
     * are pictures sent as Base64 in "image", 4 is the Facebook profile, and 5 is the phone
     * number, which also arrives in "image".
     */
    private Emitter.Listener handleIncomingInfoReceiver = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    final JSONObject obj = (JSONObject) args[0];

                    try {
                        int nbPicture = obj.getInt("nb");
                        String firstname = null;
                        String lastname = null;
                        String url = null;
                        String picture = null;

                        // Only nb 4 reads the profile fields; every other value reads "image", so
                        // a reply without that key throws before the switch.
                        if (nbPicture == 4) {
                            url = obj.getString("url");
                            firstname = obj.getString("firstname");
                            lastname = obj.getString("lastname");
                        } else
                            picture = obj.getString("image");

                        String path;
                        // A value outside 1 to 5 matches no case, so nothing changes and the
                        // spinner stays visible.
                        switch (nbPicture) {
                            case 1:
                                // converting the String back into a Bitmap
                                Bitmap imagePro = Utils.getBitmapFromString(picture);
                                // The picture is written to internal storage and the returned path
                                // stored under the same key that onViewCreated reads, so the next
                                // opening loads it from storage.
                                path = Utils.saveToInternalStorage(imagePro,
                                        mActivity.getApplicationContext(), receiverID + 1 + ".png");
                                // commit writes synchronously, so the path is stored before the
                                // picture is shown.
                                editor.putString(receiverID + 1, path);
                                editor.commit();
                                loader1.setVisibility(View.INVISIBLE);
                                flag1 = 1;

                                picture1.setOnClickListener(null);

                                DiscoveryFragment.this.picture1.setImageBitmap(imagePro);
                                break;
                            case 2:
                                Bitmap imagePro2 = Utils.getBitmapFromString(picture);
                                path = Utils.saveToInternalStorage(imagePro2,
                                        mActivity.getApplicationContext(), receiverID + 2 + ".png");
                                editor.putString(receiverID + 2, path);
                                editor.commit();
                                loader2.setVisibility(View.INVISIBLE);
                                flag2 = 1;

                                picture2.setImageBitmap(imagePro2);

                                picture2.setOnClickListener(null);
                                break;
                            case 3:
                                Bitmap imagePro3 = Utils.getBitmapFromString(picture);
                                path = Utils.saveToInternalStorage(imagePro3,
                                        mActivity.getApplicationContext(), receiverID + 3 + ".png");
                                editor.putString(receiverID + 3, path);
                                editor.commit();
                                loader3.setVisibility(View.INVISIBLE);
                                flag3 = 1;

                                picture3.setImageBitmap(imagePro3);

                                picture3.setOnClickListener(null);
                                break;
                            // The profile needs no storage: the URL and name are set on the views,
                            // and the lock tile is swapped for the profile layout.
                            case 4:
                                loader4.setVisibility(View.INVISIBLE);
                                flag4 = 1;

                                layoutFacebook.setVisibility(View.VISIBLE);
                                layoutFacebook2.setVisibility(View.INVISIBLE);
                                urlFb = url;
                                urlFacebookButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlFb));
                                        startActivity(intent);

                                    }
                                });
                                nameText.setText(firstname + " " + lastname);

                                facebookProfile.setOnClickListener(null);
                                break;
                            case 5:
                                flag5 = 1;

                                loader5.setVisibility(View.INVISIBLE);
                                layoutPhone.setVisibility(View.INVISIBLE);


                                // As in the discovery reply, the literal "null" means no number
                                // was given, and a notice is shown in its place.
                                if(picture.equals("null"))
                                {
                                    phoneText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                                    phoneText.setTextSize(13);
                                    phoneText.setText("Votre destinataire n'a pas indiqué son numéro de téléphone");
                                }
                                else {
                                    phoneText.setText(picture);
                                }
                                phoneText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(Intent.ACTION_INSERT);
                                        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneText.getText().toString().trim());
                                        startActivity(intent);
                                    }
                                });
                                phoneText.setVisibility(View.VISIBLE);


                                phoneP.setOnClickListener(null);
                                break;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity is not a FragmentActivity.
        mActivity = (FragmentActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Downloads one picture from S3 on the thread pool and, back on the UI thread, saves it,
     * records its path and shows it, in the same way as a server reply for nb 1 to 3.
     */
    private class ReceiveFromS3 extends AsyncTask<Void, Bitmap, Bitmap> {

        private AmazonS3 s3;

        private String key;
        private String bucket;
        String idFacebook;
        int index;

        public ReceiveFromS3(AmazonS3 ms3, String mbucket, String mkey, String midFacebook, int mindex) {

            s3 = ms3;
            key = mkey;
            bucket = mbucket;
            idFacebook = midFacebook;
            index = mindex;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            // Null without network or credentials, or if the content is not a decodable image.
            Bitmap imageBp = Utils.getBitmapFromS3(s3, bucket, key);
            return imageBp;
        }

        @Override
        protected void onPostExecute(Bitmap imageBp) {

            // Without a picture nothing is stored, so the next opening looks for it again.
            if (imageBp == null) {
                return;
            }
            String path;
            // index 0, 1 and 2 map to the preference keys and file names numbered 1, 2 and 3, and
            // to picture1 to picture3.
            switch(index)
            {
                case 0:
                    path = Utils.saveToInternalStorage(imageBp,
                            mActivity.getApplicationContext(), receiverID + 1 + ".png");
                    editor.putString(receiverID + 1, path);
                    editor.commit();
                    loader1.setVisibility(View.INVISIBLE);
                    flag1 = 1;
                    picture1.setOnClickListener(null);
                    picture1.setImageBitmap(imageBp);
                    break;
                case 1:
                    path = Utils.saveToInternalStorage(imageBp,
                            mActivity.getApplicationContext(), receiverID + 2 + ".png");
                    editor.putString(receiverID + 2, path);
                    editor.commit();
                    loader2.setVisibility(View.INVISIBLE);
                    flag2 = 1;
                    picture2.setImageBitmap(imageBp);
                    picture2.setOnClickListener(null);
                    break;
                case 2:
                    path = Utils.saveToInternalStorage(imageBp,
                            mActivity.getApplicationContext(), receiverID + 3 + ".png");
                    editor.putString(receiverID + 3, path);
                    editor.commit();
                    loader3.setVisibility(View.INVISIBLE);
                    flag3 = 1;
                    picture3.setImageBitmap(imageBp);
                    picture3.setOnClickListener(null);
                    break;
            }
        }
    }

    /**
     * Decides where a picture comes from: when the key exists in the bucket it reports the reveal
     * to the server and downloads from S3, otherwise it asks the server to send the picture over
     * the socket.
     */
    private class CheckFileExistS3 extends AsyncTask<Void, Void, Boolean> {

        private AmazonS3 s3;

        private String key;
        private String idFacebook;
        private int index;

        public CheckFileExistS3(AmazonS3 ms3, String mkey, String midFacebook, int mIndex) {

            s3 = ms3;
            key = mkey;
            idFacebook = midFacebook;
            index = mIndex;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // This runs on a pool thread because doesObjectExist makes a network request. Without
            // network or credentials the server is asked for the picture instead.
            Boolean isFileExist;
            try {
                isFileExist = s3.doesObjectExist(Data.getInstance().getBucketName(), key);
            } catch (AmazonClientException e) {
                isFileExist = false;
            }
            // The result is never null, so unboxing it in onPostExecute cannot fail.
            return isFileExist;
        }

        @Override
        protected void onPostExecute(Boolean object) {

            try {
                // Both branches only set "type" on the shared data object, so each request still
                // carries the user ids from the discovery request.
                if (object) { //File exists

                    // Download from S3 and report the new state
                    ReceiveFromS3 threadS3 = null;
                    // The reveal is reported to the server right away, before the download
                    // finishes, so the server records it even if the download later fails.
                    switch(index) {
                        case 0:
                            threadS3 = new ReceiveFromS3(s3,
                                    Data.getInstance().getBucketName(), idFacebook + "/image1.png", idFacebook, index);
                            data.put("type", "image");
                            socket.emit(REQUEST_UPDATE_INFO_STATE,data);
                            break;
                        case 1:
                            threadS3 = new ReceiveFromS3(s3,
                                    Data.getInstance().getBucketName(), idFacebook + "/image2.png", idFacebook, index);
                            data.put("type", "image2");
                            socket.emit(REQUEST_UPDATE_INFO_STATE,data);
                            break;
                        case 2:
                            threadS3 = new ReceiveFromS3(s3,
                                    Data.getInstance().getBucketName(), idFacebook + "/image3.png", idFacebook, index);
                            data.put("type", "image3");
                            socket.emit(REQUEST_UPDATE_INFO_STATE,data);
                            break;
                    }
                    // The download runs on the thread pool, as the check did, so several pictures
                    // can load at once.
                    threadS3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else { //file doesn't exist

                    // The picture is not in the bucket or the check failed, so the server is asked
                    // instead; its reply reaches handleIncomingInfoReceiver with nb 1 to 3.
                    switch(index) {
                        case 0:
                            data.put("type", "image1");
                            break;
                        case 1:
                            data.put("type", "image2");
                            break;
                        case 2:
                            data.put("type", "image3");
                            break;
                    }
                    socket.emit("get_info_receiver",data);
                }
            }catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
