/*
 * Opens one conversation from the intent extras and announces it to the server by emitting
 * "update_checked" and "update_ack" on the shared socket. It then builds the toolbar and a pager
 * whose two fragments are reached by page index (0 and 1) from several methods. The activity
 * registers itself in the Data singleton while open, and removeListener clears it. Each way out
 * through the back key, the toolbar arrow, the delete menu item or a server deletion event runs
 * onBackPressed, which restores the main screen's tabs, detaches every socket handler here and in
 * both fragments, and then picks the result for the caller from flagBack and flagBackDelete.
 */
package com.telbevan.Holly;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapCircleThumbnail;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Screen for one conversation with one receiver. It has two tabs, "Messages" and "Profil", and
 * both get the same argument bundle. Socket handlers are registered in onCreate and removed in
 * onBackPressed, or in onDestroy when the screen goes without it.
 */
public class Chat extends AppCompatActivity implements ChatFragment.nbMessages {
    private static final String TAG = "mchat" ;
    /**
     * Keys of the fragment argument bundle; they differ from the intent extra keys read in
     * onCreate (for example "RECEIVERID" comes in, ID_RECEIVER goes out).
     */
    private static final String ID_RECEIVER = "ID_RECEIVER";
    private static final String MY_ID = "MYID";
    private static final String NAME_RECEIVER = "NAME_RECEIVER";
    private static final String PICTURE_RECEIVER = "PICTURE_RECEIVER";
    private static final String POSITION = "POSITION";
    private static final String BLURRED = "BLURRED";

    private String idReceiver;
    private String firstNameReceiver;
    private Bitmap pictureReceiver;
    private BootstrapCircleThumbnail pictureReceiverThumbnail;
    private TextView firstNameReceiverText;

    private String myID;
    int position;
    /**
     * Shared socket from SocketStatic: handlers put on it here stay on it after the activity is
     * gone unless removeListener takes them off.
     */
    private Socket socket = SocketStatic.getSocket();
    Toolbar toolbar;
    private View view;
    /**
     * 0 lets onBackPressed set RESULT_CHAT_BACK; the delete menu item sets 1 after it has already
     * set result code 2, so that result is not overwritten.
     */
    int flagBack = 0;
    /**
     * Starts at 1; a matching "delete_conversation" event sets 0, which adds the "DELETE" extra to
     * the back result.
     */
    int flagBackDelete = 1;

    private Data mData = Data.getInstance();
    private int flagGotMessage;
    FragmentPagerItemAdapter adapter;

    private int connectionCount;

    /**
     * Socket events arrive off the UI thread, so the handler posts its work to the UI thread
     * before goBack touches views and finishes the activity.
     */
    private Emitter.Listener handleDeletingConversation = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            Chat.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject)args[0];
                    try {
                        String user= data.getString("user_one").toString();
                        // Only a deletion whose "user_one" is this chat's receiver closes the
                        // screen; a deletion by anyone else leaves it open, and a missing key only
                        // prints the exception.
                        if (user.equals(idReceiver)){
                            flagBackDelete = 0;
                            goBack();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    /**
     * connectionCount starts at 1 in onCreate (2 if the shared socket is already connected: its
     * first event has passed). The first "connection" event only raises it to 2,
     * and every later event calls loadNewMessages. For example, events one, two and three give: no
     * load, load, load.
     */
    private Emitter.Listener handleConnection = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Page 0 may not be created yet, hence the null check before asking it to scroll.
            final ChatFragment chatFragment = (ChatFragment) adapter.getPage(0);
            if (chatFragment != null) {
                chatFragment.setScrollToBottom();
            }
            if (connectionCount == 2) {
                loadNewMessages();
            }else{
                connectionCount++;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes this activity reachable through Data until removeListener sets it back to null.
        mData.setChat(this);
        // The default font only takes effect because attachBaseContext wraps the context with
        // Calligraphy.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/FallingSky.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        // Handlers go on before the layout and adapter exist.
        setListeners();
        idReceiver = getIntent().getStringExtra("RECEIVERID");
        firstNameReceiver = getIntent().getStringExtra("RECEIVERFIRSTNAME");
        myID = getIntent().getStringExtra("MYID");

        // Missing extras give null strings and 0 for POSITION and BLURRED.
        position = getIntent().getIntExtra("POSITION", 0);
        byte[] byteArray = getIntent().getByteArrayExtra("RECEIVERPICTURE");
        int blurred = getIntent().getIntExtra("BLURRED", 0);
        // Without a picture extra, pictureReceiver stays null, the thumbnail shows no image and
        // the bundle carries null.
        if (byteArray != null){
            pictureReceiver = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        }

        connectionCount = socket.connected() ? 2 : 1;

        /*Send last update connection*/
        Calendar cal = Calendar.getInstance();
        // Device time zone and locale; splitting the formatted text at its single space gives the
        // dd/MM/yyyy part and the HH:mm:ss part.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        final String[] dateAndTime = sdf.format(cal.getTime()).split(" ");
        String date = dateAndTime[0];
        String time =  dateAndTime[1];
        JSONObject dataChecked = new JSONObject();
        try {
            // A JSONException here is swallowed and the possibly incomplete object is still
            // emitted.
            dataChecked.put("sender", myID);
            dataChecked.put("receiver", idReceiver);
            dataChecked.put("date", date);
            dataChecked.put("time", time);

        } catch (JSONException e) {
        }
        this.socket.emit("update_checked", dataChecked);
        // Roles are reversed from "update_checked": the receiver is the sender and this user the
        // receiver.
        JSONObject dataAck = new JSONObject();
        try {
            dataAck.put("sender", idReceiver);
            dataAck.put("receiver", myID);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.socket.emit("update_ack", dataAck);



        // The layout must be set before any findViewById below, or they return null.
        setContentView(R.layout.chat);
        // The content root supplies the window token used to hide the keyboard on tab change.
        view = findViewById(android.R.id.content);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        customToolbar();

        /*Display picture and firstname on toolbar*/
        pictureReceiverThumbnail = (BootstrapCircleThumbnail) findViewById(R.id.userpicture);
        pictureReceiverThumbnail.setImageBitmap(pictureReceiver);
        pictureReceiverThumbnail.setVisibility(View.VISIBLE);

        firstNameReceiverText = (TextView) findViewById(R.id.userfirstname);
        firstNameReceiverText.setText(firstNameReceiver);

        // One bundle instance is given to both pages, so both see the same receiver and picture.
        Bundle args = new Bundle();
        args.putString(MY_ID, myID);
        args.putString(NAME_RECEIVER, firstNameReceiver);
        args.putString(ID_RECEIVER, idReceiver);
        args.putParcelable(PICTURE_RECEIVER, pictureReceiver);
        args.putInt(POSITION, position);
        args.putInt(BLURRED, blurred);
        SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.tab_layout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // Page order matters: index 0 is cast to ChatFragment and index 1 to DiscoveryFragment in
        // handleConnection, onBackPressed and getNbMessages.
        adapter = new FragmentPagerItemAdapter(
                getSupportFragmentManager(), FragmentPagerItems.with(this)
                .add("Messages", ChatFragment.class, args)
                .add("Profil", DiscoveryFragment.class, args)
                .create());

        viewPager.setAdapter(adapter);
        viewPagerTab.setViewPager(viewPager);

        viewPagerTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Moving to "Profil" (index 1) hides the keyboard; returning to "Messages" does
                // not show it again.
                if (position == 1) {
                    InputMethodManager keyboard = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    private void customToolbar(){
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setTitle("");
        toolbar.setSubtitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The arrow goes through goBack so it gets the same teardown and result as the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    private void setListeners(){
        socket.on("delete_conversation", handleDeletingConversation);
        socket.on("connection", handleConnection);

    }

    /**
     * Runs from onBackPressed and again from onDestroy.
     */
    public void removeListener(){
        Data.getInstance().setChat(null);
        socket.off("connection", handleConnection);
        socket.off("delete_conversation", handleDeletingConversation);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chat_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnects the shared socket only when the whole app is in the background, not when
        // another app screen covers this one; onResume reconnects.
        if (Utils.isAppIsInBackground(this)) {
            socket.disconnect();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.delete:
                // Set before goBack so onBackPressed keeps result code 2 instead of replacing it.
                flagBack = 1;
                JSONObject data = new JSONObject();
                try {
                    // This user is sent as "user_one", the receiver as "user_two".
                    data.put("user_two", idReceiver);
                    data.put("user_one", myID);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.socket.emit("delete_conversation", data);
                setResult(2, null);
                goBack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void goBack(){
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Order: restore the main tabs, clear the discovery flag, detach all handlers, set the
        // result, and only then let super finish the activity.
        customTabLayout();
        Data.getInstance().setAskedForDiscovery(false);
        removeListener();
        ChatFragment chatFragment = (ChatFragment) adapter.getPage(0);
        chatFragment.removeListener();
        DiscoveryFragment discoveryFragment = (DiscoveryFragment) adapter.getPage(1);
        discoveryFragment.removeListener();
        if (flagBack == 0) {
            Intent data = new Intent();
            data.putExtra("USER", idReceiver);
            // "DELETE" is added only after a server deletion event matched this receiver.
            if (flagBackDelete == 0){
                data.putExtra("DELETE", 0);
            }
            setResult(MainActivity.RESULT_CHAT_BACK, data);
        }
        super.onBackPressed();
    }

    /**
     * Depends on the main screen having stored its tab layout, pager and activity in Data; it
     * resets the custom tab view with index 0 and binds the pager again.
     */
    public void customTabLayout(){
        SmartTabLayout mTabLayout = mData.getTabLayout();
        ViewPager mViewPager = mData.getViewPager();
        mTabLayout.setCustomTabView(Utils.customTabProvider(0, mData.getMainActivity()));
        mTabLayout.setViewPager(mViewPager);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /* To get number of messages in chat
    * to display in DiscoveryFragment
    * */
    @Override
    public void getNbMessages(int count) {
        DiscoveryFragment discFragment = (DiscoveryFragment) adapter.getPage(1);
        if (discFragment != null) {
            discFragment.setNbMessages(count);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // After onStop has disconnected, reconnecting raises "connection", and with
        // connectionCount at 2 that loads new messages.
        checkConnection();
        flagGotMessage = 0;
    }

    public void loadNewMessages(){
        JSONObject data = new JSONObject();
        try {
            // Uses the signed-in id from Client, not myID from the intent.
            data.put("id", Client.getInstance().getFaceBookId());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The Data flag is set before the emit, so it is already set when a reply is handled.
        Data.getInstance().setNotChangedEnd(true);
        socket.emit("load_new_message", data);
    }


    private void checkConnection(){
        if (!this.socket.connected()) {
            this.socket.connect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Covers the case where the activity ends without onBackPressed, so no handler stays on
        // the shared socket.
        super.onDestroy();
        removeListener();
    }
}
