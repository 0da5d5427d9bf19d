/*
 * Shows and drives one chat conversation between myID and receiverID over a shared socket.io
 * socket. onAttach must run first: it sets mActivity and the adapter that onViewCreated binds.
 * onViewCreated reads the arguments, registers the socket listeners and starts a timer that
 * requests history every 8 seconds until loadMessages gets a reply. loadMessages collects the
 * history rows into a temporary list and then, on the UI thread, swaps them into mMessages, which
 * backs the adapter. Sent messages are resent on a timer until their ack arrives in ackReceived,
 * and incoming ones pass through displayMessageReceived, with duplicates dropped by id.
 */
package com.telbevan.Holly;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.beardedhen.androidbootstrap.BootstrapCircleThumbnail;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.Socket;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends Fragment {
    /**
     * Socket event names: history requests go out with an ack callback, sends use the v2 event
     * with an ack, and the other three are listened for in setListeners.
     */
    private static final String REQUEST_LOAD_MESSAGES = "load_messages_v2";
    private static final String REQUEST_MESSAGE = "message";
    private static final String REQUEST_MESSAGE_V2 = "message_v2";
    private static final String REQUEST_MESSAGE_RIDDEN = "message_ridden";
    private static final String REQUEST_NEW_MESSAGE = "load_new_message";
    /**
     * Side of a message: 1 for a message sent from this device, 0 for one received from
     * receiverID; Message stores it as its color, and handleMessageRidden picks sent messages by
     * it.
     */
    private int flagColor;

    /**
     * Argument keys read in onViewCreated; the arguments bundle must hold them.
     */
    private static final  String MY_ID = "MYID";
    private static final  String ID_RECEIVER  = "ID_RECEIVER";
    private static final  String NAME_RECEIVER = "NAME_RECEIVER";
    private final static  String PICTURE_RECEIVER = "PICTURE_RECEIVER";
    private static final String BLURRED = "BLURRED";

    private static final String TAG = "mchatfragment";
    /**
     * mMessages backs the adapter. mMessagesTemp gathers history rows during loadMessages.
     * mMessagesIncomingTemp queues messages received before the first history list is built.
     */
    private List<Message> mMessages = new ArrayList<>();
    private List<Message> mMessagesTemp = new ArrayList<>();
    private List<Message> mMessagesIncomingTemp = new ArrayList<>();

    /**
     * mMessageAck and mMessageTimer are keyed by the mIndexMessage value a message took;
     * mMessagesIdReceived holds the incoming id_message values already shown, so the two incoming
     * listeners drop repeats.
     */
    private HashMap<Integer, Message> mMessageAck = new HashMap<>();
    private HashMap<Integer, Timer> mMessageTimer = new HashMap<>();
    private HashMap<Integer, Boolean> mMessagesIdReceived = new HashMap<>();

    /**
     * Created in onAttach and replaced by each reloadData call.
     */
    private RecyclerView.Adapter mAdapter;

    private FragmentActivity mActivity;
    private RecyclerView mMessagesView;
    private ProgressBar loader;

    private EditText mInputMessageView;

    /**
     * Shared socket, so every listener added here is removed in removeListener.
     */
    private Socket socket = SocketStatic.getSocket();
    /**
     * True only when the list cannot scroll further down but can scroll up; read when the keyboard
     * opens.
     */
    private boolean flagBottom = true;
    /**
     * Payload buffer that messageRidden rebuilds for each emit.
     */
    private JSONObject data = new JSONObject();
    private String receiverID;
    private String receiverName;

    private String myID;
    private Bitmap receiverPictureBitmap;
    private int blurred;
    private SoftKeyboard softKeyboard;

    /**
     * Date of the last message placed; a differing date sets flagDay so the message shows a day
     * separator. Cleared before each history pass.
     */
    private String currentDate = "";

    /**
     * Size of the history window sent as "end"; each loadMessages adds 20 unless Data reports the
     * end unchanged, so 20 becomes 40 after the first reply.
     */
    private int mEnd = 20;
    /**
     * Counter that each sent and each received message takes a value from; it keys the ack maps
     * and is sent as index_message, and the send ack's first argument is read back as this index.
     */
    private int mIndexMessage = 0;
    /**
     * Counts turns, not messages: it grows only when the side changes. From flagColorTemp 2,
     * sending twice and then receiving once adds 2. Seeded from nb_messages in the first history
     * reply.
     */
    private int nb = 0;
    /**
     * 0 until the first history reply sets nb; later replies leave nb as it is.
     */
    private int mFlagNbMessages = 0;
    /**
     * 0 until the history list is first built; until then incoming messages are queued in
     * mMessagesIncomingTemp instead of shown.
     */
    private int mFlagIncomingMsg = 0;
    /**
     * Passed to every Message built here; read from flag_loader, then set to 1 by addMessage and
     * addMessageFirst.
     */
    private int mFlagLoader = 0;
    /**
     * Side of the last counted message. The start value 2 matches neither side, so the first
     * message after a reset changes nb in sendMessage and displayMessageReceived.
     */
    private int flagColorTemp = 2;
    /**
     * 0 makes addListMessage scroll to the bottom; set to 1 once the first list is built, and back
     * to 0 by setScrollToBottom.
     */
    private int flagScroll = 0;

    private LinearLayout emptyLayout;
    private TextView textChat;
    private BootstrapCircleThumbnail receiverPicture;

    /**
     * Host activity, cast in onAttach; setUnlock reports nb to it.
     */
    private nbMessages mCallback;

    private Client client = Client.getInstance();

    private RoundCornerProgressBar progressBar;
    private TextView displayNbMessage;
    /**
     * Repeats the history request until loadMessages cancels it and sets it to null.
     */
    private Timer restartLoadMessages = new Timer();
    
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;


    /**
     * Inflates without attaching; the fragment manager adds the returned view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    /**
     * Needs mActivity from onAttach for the preferences and the colors. Listeners are registered
     * before the history timer starts.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        setListeners();
        
        // The preferences keep a per-receiver next message id under receiverID + "msg".
        this.preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        this.editor = this.preferences.edit();

        displayNbMessage = (TextView) view.findViewById(R.id.tv_nb_messages);
        ImageButton sendButton = (ImageButton) view.findViewById(R.id.send_button);
        progressBar = (RoundCornerProgressBar) view.findViewById(R.id.progressbar);
        emptyLayout = (LinearLayout) view.findViewById(R.id.emptyLayout);
        textChat = (TextView) view.findViewById(R.id.textChat);
        receiverPicture = (BootstrapCircleThumbnail) view.findViewById(R.id.receiverPicture);
        loader = (ProgressBar) view.findViewById(R.id.loader);

        loader.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mActivity, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);

        myID = getArguments().getString(MY_ID);
        receiverID = getArguments().getString(ID_RECEIVER);
        receiverName = getArguments().getString(NAME_RECEIVER);
        receiverPictureBitmap = getArguments().getParcelable(PICTURE_RECEIVER);
        blurred = getArguments().getInt(BLURRED);

        // Starts after the arguments are read, since each run sends myID and receiverID; the first
        // request goes out at once.
        restartLoadMessages.schedule(new ReloadMessages(), 0, 8000);

        mMessagesView = (RecyclerView) view.findViewById(R.id.messages);
        // No item animator, so the remove and insert in ackReceived redraw in place.
        mMessagesView.setItemAnimator(null);
        mMessagesView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Adapter made in onAttach over mMessages.
        mMessagesView.setAdapter(mAdapter);

        mInputMessageView = (EditText) view.findViewById(R.id.message_input);
        mInputMessageView.setMovementMethod(new ScrollingMovementMethod());

        RelativeLayout mainLayout = (RelativeLayout) view.findViewById(R.id.mainlayout);
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        softKeyboard =  new SoftKeyboard(mainLayout, im);

        softKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChanged()
        {
            @Override
            public void onSoftKeyboardHide() {
                // The empty-conversation layout shows only while nb is 0, hidden while the
                // keyboard is up.
                if (nb == 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onSoftKeyboardShow() {
                if (nb == 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            emptyLayout.setVisibility(View.INVISIBLE);
                        }
                    });
                }

                // Keeps the latest message in view when the keyboard opens if the user was at the
                // bottom or fewer than 7 turns exist. The Handler is created inside runOnUiThread,
                // so the delayed scroll runs on the UI thread.
                if (flagBottom || nb < 7) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    scrollToBottom();
                                }
                            }, 200);
                        }
                    });
                }
            }
        });

        // At the top, flagBottom goes false even if the list also cannot scroll down, as with a
        // list that fits the screen. It goes true only at the bottom, and any scroll in the middle
        // clears it.
        mMessagesView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!recyclerView.canScrollVertically(-1)) {
                    flagBottom = false;
                }
                else if(!recyclerView.canScrollVertically(1)) {
                    flagBottom = true;
                }
                else if (dy < 0) {
                    flagBottom = false;
                }
                else if(dy > 0) {
                    flagBottom = false;
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Blank or whitespace-only input sends nothing.
                    if (!mInputMessageView.getText().toString().trim().equals("")) {
                        sendMessage();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public Bitmap getReceiverPictureBitmap(){
        return receiverPictureBitmap;
    }

    /**
     * Builds a fresh adapter over the same mMessages list, so every row is rebound.
     */
    private void reloadData() {
        mAdapter = new MessageAdapter(mMessages, this);
        mAdapter.notifyItemInserted(0);
        mMessagesView.setAdapter(mAdapter);
        mMessagesView.invalidate();
    }

    /**
     * Run on the UI thread from loadMessages. At 0 it shows the intro with the receiver's name and
     * picture and enables input; otherwise it hands the count to setUnlock.
     */
    public void numberMessage(int nb) {
        if (nb == 0) {
            textChat.setText("Vous avez débuté une conversation avec " + receiverName + "...");
            receiverPicture.setImageBitmap(receiverPictureBitmap);
            loader.setVisibility(View.INVISIBLE);
            emptyLayout.setVisibility(View.VISIBLE);
            mInputMessageView.setEnabled(true);
        }
        else {
            setUnlock(nb);
        }
    }

    /**
     * Reports nb to the host first, even when detached. The bar then shows progress within tiers
     * of 10: nb 23 gives progress 3, label "23/30" and the third blue shade. From 50 the bar is
     * full and the label reads "nb/nb". Negative nb only reaches the callback.
     */
    public void setUnlock(int nb) {
        mCallback.getNbMessages(nb);
        if (isAdded()) {
            progressBar.setMax(10f);
            if (nb >= 0 && nb < 10) {
                progressBar.setProgress(nb);
                displayNbMessage.setText(nb + "/10");
                progressBar.setProgressColor(ContextCompat.getColor(mActivity, R.color.colorBlue));

            } else if (nb >= 10 && nb < 20) {
                progressBar.setProgress(nb - 10);
                displayNbMessage.setText(nb + "/20");
                progressBar.setProgressColor(ContextCompat.getColor(mActivity, R.color.colorBlueDark1));

            } else if (nb >= 20 && nb < 30) {
                progressBar.setProgress(nb - 20);
                displayNbMessage.setText(nb + "/30");
                progressBar.setProgressColor(ContextCompat.getColor(mActivity, R.color.colorBlueDark2));

            } else if (nb >= 30 && nb < 40) {
                progressBar.setProgress(nb - 30);
                displayNbMessage.setText(nb + "/40");
                progressBar.setProgressColor(ContextCompat.getColor(mActivity, R.color.colorBlueDark3));

            } else if (nb >= 40 && nb < 50) {
                progressBar.setProgress(nb - 40);
                displayNbMessage.setText(nb + "/50");
                progressBar.setProgressColor(ContextCompat.getColor(mActivity, R.color.colorBlueDark4));

            } else if (nb >= 50) {
                progressBar.setProgress(10f);
                displayNbMessage.setText(nb + "/" + nb);
                progressBar.setProgressColor(ContextCompat.getColor(mActivity, R.color.colorBlueDark4));
            }

            // With 10 or more turns and a BLURRED argument of 0, emits blurred_flag for the pair.
            // blurred changes only in onViewCreated, so this repeats on each later call.
            if (nb >= 10) {
                if (blurred == 0) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("sender", myID);
                        data.put("receiver", receiverID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    socket.emit("blurred_flag", data);
                }
            }
        }
    }

    /**
     * Makes the next list rebuild in addListMessage scroll to the bottom.
     */
    public void setScrollToBottom() {
        this.flagScroll = 0;
    }

    /**
     * Adds the message to the list at once, then sends it with a resend timer. The payload carries
     * the full seconds time, while the list shows only HH:mm.
     */
    private void sendMessage() throws JSONException {
        
        int flagDay = 0;

        Calendar cal = Calendar.getInstance();

        // The SQL-style timestamp goes out as "datetime"; the dd/MM/yyyy form is split into date
        // and time for display.
        String dateTimeSql = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").
                format(cal.getTime());

        String dateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").
                format(cal.getTime());

        String[] splitDateTime = dateTime.split(" ");
        String date = splitDateTime[0];
        String time = splitDateTime[1];

        if (!currentDate.equals(date)) {
            currentDate = date;
            flagDay = 1;
        }

        // A send counts a new turn only if the last counted message was received or none was
        // counted yet.
        flagColor = 1;

        if (flagColorTemp != flagColor) {
            nb++;
            setUnlock(nb);
            flagColorTemp = flagColor;
        }

        String message = mInputMessageView.getText().toString().trim();
        mInputMessageView.setText("");

        // Placed before mIndexMessage is incremented, so its mMessageAck key equals the
        // index_message in the payload.
        addMessage(message, flagColor, time.substring(0, 5), date, flagDay, 1);

        JSONObject data = new JSONObject();
        // id_message comes from the persisted per-receiver counter and is then advanced and
        // committed synchronously, so ids go on rising across fragment instances.
        data.put("id_message", this.preferences.getInt(receiverID + "msg", 0));
        data.put("index_message", mIndexMessage);
        data.put("timestamp", time);
        data.put("date", date);
        data.put("sender", myID);
        data.put("sender_name", client.getFirstName());
        data.put("receiver", receiverID);
        data.put("message", message);
        data.put("datetime", dateTimeSql);
        data.put("ack", 1);
        // After the increment, mIndexMessage - 1 is this message's index, which keys its timer
        // below.
        mIndexMessage++;
        
        int nextMessageId = this.preferences.getInt(receiverID + "msg", 0);
        nextMessageId++;
        this.editor.putInt(receiverID + "msg", nextMessageId);
        this.editor.commit();

        // A new sent message marks the conversation as not yet read in the shared Data map.
        Data.getInstance().mDisplayRidden.put(receiverID, false);

        // Resend every 8 seconds until the server acknowledges the message
        Timer timer = new Timer();
        // The first emit runs at once on the timer's thread.
        timer.schedule(new ResendMessage(data), 0, 8000);
        mMessageTimer.put(mIndexMessage - 1, timer);
    }

    /**
     * Emits the same payload on each run, so one message can be acked more than once.
     */
    private class ResendMessage extends TimerTask{

        JSONObject mData = new JSONObject();

        ResendMessage(JSONObject data) {
            this.mData = data;
        }
        @Override
        public void run() {
            socket.emit(REQUEST_MESSAGE_V2, mData, new Ack() {
                @Override
                public void call(final Object... args) {
                    // The ack comes on the socket thread; the list and the maps are the UI thread's.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The first ack argument is cast to int as the message index.
                            int ackedIndex = (int) args[0];
                            // The timer may already be gone if an earlier resend of the same
                            // message was acked.
                            if (mMessageTimer.get(ackedIndex) != null) {
                                mMessageTimer.get(ackedIndex).cancel();
                                mMessageTimer.remove(ackedIndex);
                            }
                            ackReceived(ackedIndex);
                        }
                    });
                }
            });
        }
    }
    /**
     * Runs on the UI thread from the ack callback. It marks the message acked and puts it back at
     * the position found from its index, counting back from the end of mMessages.
     */
    private void ackReceived(int indexMessage) {
        Message msg = mMessageAck.get(indexMessage);

        // A resend's ack comes after the message's first ack removed it: nothing left to place.
        if (msg == null) {
            return;
        }
        msg.setDisplayAckReceived(1);

        int offsetFromEnd;

        if (indexMessage == mIndexMessage - 1) {
            offsetFromEnd = 0;
        }
        else {
            // Offset of the acked message from the end of mMessages. The newest send (index
            // mIndexMessage - 1) gives 0. Otherwise, with mIndexMessage = 3 and an ack for index
            // 1, offsetFromEnd = 2 - 1 = 1.
            offsetFromEnd = (mIndexMessage - 1) - indexMessage;
        }

        // Removal at size - 1 - offsetFromEnd and insertion at the shrunk size - offsetFromEnd hit
        // the same position. The entry there is replaced by msg. Example: size 10 and offsetFromEnd
        // 3 remove index 6 and insert at 9 - 3 = 6.
        mMessages.remove(mMessages.size() - 1 - offsetFromEnd);
        mMessages.add(mMessages.size() - offsetFromEnd, msg);

        mMessageAck.remove(indexMessage);

        // The notify positions use the same offset as the list change above.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyItemRemoved(mMessages.size() - 1 - offsetFromEnd);
                mAdapter.notifyItemInserted(mMessages.size() - offsetFromEnd);
                scrollToBottom();
            }
        });
    }

    /**
     * Builds one history row into mMessagesTemp. The ack flag passed to the builder is then set to
     * 1, whatever displayAckReceived was. The read fields are set only when displayRidden is 1.
     */
    private void addMessageFirst(String message, int flagColor, String time, String date, int flagDay, int end, int displayAckReceived, int displayRidden, String dateRidden, String timeRidden) {

        Message msg = new Message.Builder(Message.TYPE_MESSAGE)
                .message(message, flagColor, time, date, flagDay, receiverID, mFlagLoader, end, displayAckReceived).build();

        if (displayRidden == 1) {
            msg.setDisplayRidden(1);
            msg.setDateRidden(dateRidden);
            msg.setTimeRidden(timeRidden);
        }

        msg.setDisplayAckReceived(1);

        mMessagesTemp.add(msg);

        mFlagLoader = 1;
    }

    /**
     * Queues a message that arrived before the first history list was built, with end 0.
     */
    private void addMessageTemp(String message, int flagColor, String time, String date, int flagDay, int displayAckReceived) {
        mMessagesIncomingTemp.add(new Message.Builder(Message.TYPE_MESSAGE).message(message, flagColor, time, date, flagDay, receiverID, mFlagLoader, 0, displayAckReceived).build());
    }

    /**
     * Runs on the UI thread. It replaces the list contents with the history rows followed by the
     * queued incoming messages, then rebinds through reloadData.
     */
    private void addListMessage() {

        mMessages.clear();

        if (!mMessagesIncomingTemp.isEmpty()) {
            mMessagesTemp.addAll(mMessagesIncomingTemp);
        }

        mMessages.addAll(mMessagesTemp);

        mMessagesTemp.clear();

        reloadData();

        if (flagScroll == 0) {
            scrollToBottom();
        }
    }

    /**
     * Appends one live message, sent or received, and records it in mMessageAck under the current
     * index; the caller then increments mIndexMessage.
     */
    private void addMessage(String message, int flagColor, String time, String date, int flagDay, int displayAck) {

        mFlagLoader = 1;

        Message msg = new Message.Builder(Message.TYPE_MESSAGE).message(message, flagColor, time, date, flagDay, receiverID, mFlagLoader, 0, displayAck).build();
        mMessages.add(msg);
        mMessageAck.put(mIndexMessage, msg);

        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }

    private void scrollToBottom() {
        mMessagesView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    /**
     * Invoked on the socket's thread, so loadMessages posts its view work to the UI thread.
     */
    private Ack mAckLoadMessages = new Ack() {
        @Override
        public void call(Object... args) {
            loadMessages((JSONObject)args[0]);
        }
    };

    /**
     * Parses a history reply: header fields first, then one row per message. Any reply stops the
     * 8-second request timer.
     */
    public void loadMessages(JSONObject response) {

        if (restartLoadMessages != null) {
            restartLoadMessages.cancel();
            restartLoadMessages = null;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loader.setVisibility(View.INVISIBLE);
                mMessagesView.setVisibility(View.VISIBLE);
            }
        });

        if (!Data.getInstance().getNotChangedEnd()) {
            mEnd += 20;
        }

        String message;
        String time;
        String date;
        String dateRidden = "";
        String timeRidden = "";
        int length = 0;

        Date parsedTimeMessage;
        Date parsedNextTimeMessage;

        JSONArray data = null;
        int displayRidden = 0;
        boolean ok = true;

        int checked = 0;
        int displayAck = 0;

        Date parsedTimeRidden = new Date();

        SimpleDateFormat formatterRidden0 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        SimpleDateFormat formatterRidden1 = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        // checked 1 means the receiver has read the conversation, recorded in Data. The read time
        // is parsed with seconds and, failing that, without them. If both fail it stays at the
        // current time.
        try {
            checked = response.getInt("checked");
            if (checked == 1) {
                Data.getInstance().mDisplayRidden.put(receiverID, true);
            }
            else {
                Data.getInstance().mDisplayRidden.put(receiverID, false);
            }

            dateRidden = response.getString("date");
            timeRidden = response.getString("time");

            String timestampRidden = dateRidden + " " + timeRidden;

            try {
                parsedTimeRidden = formatterRidden0.parse(timestampRidden);


            } catch (ParseException e1) {
                try {
                    parsedTimeRidden = formatterRidden1.parse(timestampRidden);

                } catch (ParseException e2){

                }
            }
            data = response.getJSONArray("messages");
            length = data.length();
            mFlagLoader = response.getInt("flag_loader");

            // Only the first reply seeds nb and drives numberMessage.
            if (mFlagNbMessages == 0) {
                mFlagNbMessages = 1;
                nb = response.getInt("nb_messages");

                 mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            numberMessage(nb);
                        }
                    });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // Reset so day separators and sides are worked out over the whole history afresh.
            currentDate = "";
            flagColorTemp = 2;
            for (int i = 0; i < length; i++) {

                // Row layout: 0 text, 1 time, 2 side flag, 3 date, 4 ack flag or JSON null.
                JSONArray mess = data.getJSONArray(i);

                message = mess.getString(0);
                time = mess.getString(1);
                date = mess.getString(3);

                // A JSON null ack field prints as "null" and is read as 0.
                if (!mess.get(4).toString().equals("null")) {
                    displayAck = mess.getInt(4);
                } else {
                    displayAck = 0;
                }

                int flagDay = 0;

                if (!currentDate.equals(date)) {
                    currentDate = date;
                    flagDay = 1;
                }

                int flag = mess.getInt(2);

                if (flagColorTemp != flag) {
                    flagColorTemp = flag;
                }

                String timestamp = date + " " + time;
                String timestampNext = "";


                parsedTimeMessage = null;
                parsedNextTimeMessage = null;

                // Mark as read the last sent message before the read time
                if (i < length - 1 && checked == 0 && ok && flag == 1) {
                    mess = data.getJSONArray(i + 1);
                    String nextTime = mess.getString(1);
                    String nextDate = mess.getString(3);

                    timestampNext = nextDate + " " + nextTime;

                    try {
                        parsedTimeMessage = formatterRidden0.parse(timestamp);
                        parsedNextTimeMessage = formatterRidden0.parse(timestampNext);

                    } catch (ParseException e1) {
                        try {
                            parsedTimeMessage = formatterRidden1.parse(timestamp);
                            parsedNextTimeMessage = formatterRidden1.parse(timestampNext);
                        } catch (ParseException e2){

                        }
                    }

                    if (parsedTimeRidden.compareTo(parsedTimeMessage) >= 0 && parsedTimeRidden.compareTo(parsedNextTimeMessage) < 0) {
                        displayRidden = 1;
                        ok = false;
                    }
                }

                else if (i == length - 1 && checked == 1 && ok){
                    displayRidden = 1;
                }

                else {
                    displayRidden = 0;
                }

                // Cut to HH:mm only after the full time was used in the comparison above.
                time = time.substring(0, 5);
                addMessageFirst(message, flag, time, date, flagDay, mEnd, displayAck, displayRidden, dateRidden, timeRidden);
            }

            // After the first build, later loads keep the scroll position, and new incoming
            // messages go straight into the list.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addListMessage();
                    flagScroll = 1;
                    mFlagIncomingMsg = 1;
                    mInputMessageView.setEnabled(true);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when the receiver sends a message. It clears both ack markers on messages whose ack is
     * 1 and rebinds the list. It then tells the server through update_ack, with this user as
     * sender.
     */
    private void changeAck() {

        for (int i = 0; i < mMessages.size(); i++) {
            if (mMessages.get(i).getAck() == 1) {
                Message msg = mMessages.get(i);
                msg.setDisplayAckReceived(0);
                msg.setDisplayAck(0);
                mMessages.remove(i);
                mMessages.add(i, msg);
            }
        }


        reloadData();

        try {
            JSONObject data = new JSONObject();
            data.put("sender", myID);
            data.put("receiver", receiverID);
            socket.emit("update_ack", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Undone by removeListener.
     */
    private void setListeners() {
        socket.on(REQUEST_MESSAGE, handleIncomingMessages);
        socket.on(REQUEST_MESSAGE_RIDDEN, handleMessageRidden);
        socket.on(REQUEST_NEW_MESSAGE, handleIncomingNewMessages);
    }

    /**
     * Handles a batch array of messages. Objects with an id_message are shown once per id; those
     * without one are shown each time.
     */
    private Emitter.Listener handleIncomingNewMessages = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int idMessage;
                    JSONObject obj;
                    int size;
                    JSONArray data = (JSONArray) args[0];
                    try {
                        size = data.length();
                        for (int k = 0; k < size; k++) {
                            obj = data.getJSONObject(k);
                            if (obj.has("id_message")) {
                                idMessage = obj.getInt("id_message");
                                if (!mMessagesIdReceived.containsKey(idMessage)) {
                                    mMessagesIdReceived.put(idMessage, true);
                                    displayMessageReceived(obj);
                                }
                            } else {
                                displayMessageReceived(obj);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Reports that the conversation was read now: update_checked carries the current date and
     * time. update_ack then goes out with sender and receiver swapped, the receiver as sender.
     */
    private void messageRidden() {

        data = new JSONObject();

        Calendar cal = Calendar.getInstance();

        String dateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").
                format(cal.getTime());

        String[] splitDateTime = dateTime.split(" ");
        String dateRidden = splitDateTime[0];
        String timeRidden = splitDateTime[1];

        try {
            data.put("sender", myID);
            data.put("receiver", receiverID);

            data.put("date", dateRidden);
            data.put("time", timeRidden);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        socket.emit("update_checked", data);

        data = new JSONObject();

        try {
            data.put("sender", receiverID);
            data.put("receiver", myID);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        socket.emit("update_ack", data);
    }

    /**
     * Only messages from receiverID are shown; others are dropped, though the listeners have
     * already recorded their ids. Each shown message clears this user's ack markers and reports
     * the read.
     */
    private void displayMessageReceived(JSONObject data) throws JSONException {

        int flagDay = 0;
        String message = data.getString("message");
        String sender = data.getString("sender");

        String time = data.getString("time");
        String date = data.getString("date");

        time = time.substring(0, 5);

        if (sender.equals(receiverID)) {

            // The first message of an empty conversation hides the intro layout.
            if (nb == 0) {
                emptyLayout.setVisibility(View.INVISIBLE);
            }
            flagColor = 0;
            setUnlock(nb);
            changeAck();

            messageRidden();

            if (!currentDate.equals(date)) {
                currentDate = date;
                flagDay = 1;
            }

            if (flagColorTemp != flagColor) {
                flagColorTemp = flagColor;
                nb++;
                setUnlock(nb);
            }

            // Before history is built the message is queued; afterwards it is appended and
            // scrolled to.
            if (mFlagIncomingMsg == 0) {
                addMessageTemp(message, flagColor, time.substring(0, 5), date, flagDay, 0);
            } else {
                addMessage(message, flagColor, time, date, flagDay, 0);
            }
            // The incoming message takes an index too, so an index is never used twice and an ack's
            // offset from the end counts every message added after the acked one.
            mIndexMessage++;
        }
    }

    /**
     * When the receiver reports a read, every sent message loses its markers. The last list entry
     * gets the read marker only if it is a sent message.
     */
    private Emitter.Listener handleMessageRidden = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];

                    String sender = "";

                    try {
                        sender = data.getString("sender").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (sender.equals(receiverID)) {

                        Data.getInstance().mDisplayRidden.put(receiverID, true);

                        int size = mMessages.size();

                        for (int i = 0; i < size; i++) {
                            Message message = mMessages.get(i);
                            if (message.getColor() == 1) {
                                message.setDisplayRidden(0);
                                message.setDisplayAckReceived(0);
                                message.setDisplayAck(0);
                                if (i == size - 1) {
                                    message.setDisplayRidden(1);
                                }
                                mMessages.remove(i);
                                mMessages.add(i, message);
                            }
                        }

                        reloadData();
                        scrollToBottom();
                    }


                }
            });
        }
    };

    /**
     * Single-message variant of handleIncomingNewMessages, with the same per-id filtering.
     */
    private Emitter.Listener handleIncomingMessages = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    int idMessage;
                    try {
                        if (data.has("id_message")) {
                            idMessage = data.getInt("id_message");
                            if (!mMessagesIdReceived.containsKey(idMessage)) {
                                mMessagesIdReceived.put(idMessage, true);
                                displayMessageReceived(data);
                            }
                        }
                        else {
                            displayMessageReceived(data);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };


    /**
     * Runs on the Timer thread and reads mEnd when it runs.
     */
    private class ReloadMessages extends TimerTask {
        public void run() {
            // A request of its own: messageRidden replaces the field data on the UI thread.
            JSONObject data = new JSONObject();
            try {
                data.put("id", myID);
                data.put("userone", myID);
                data.put("usertwo", receiverID);
                data.put("end", mEnd);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            socket.emit(REQUEST_LOAD_MESSAGES, data, mAckLoadMessages);
        }
    }
    /**
     * Stops the history timer, unregisters all three listeners and cancels every pending resend.
     */
    public void removeListener() {
        if (restartLoadMessages != null) {
            restartLoadMessages.cancel();
            restartLoadMessages = null;
        }
        socket.off(REQUEST_MESSAGE_RIDDEN, handleMessageRidden);
        socket.off(REQUEST_MESSAGE, handleIncomingMessages);
        socket.off(REQUEST_NEW_MESSAGE, handleIncomingNewMessages);

        // This cancels the timers stored under every key and leaves their keys mapped to null.
        for (int i : mMessageTimer.keySet()) {
            if (mMessageTimer.get(i) != null) {
                mMessageTimer.get(i).cancel();
                mMessageTimer.put(i, null);
            }
        }
    }

    /**
     * Sets mActivity and the adapter before onViewCreated uses them. A host that does not
     * implement nbMessages throws a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (FragmentActivity) activity;
        mAdapter = new MessageAdapter(mMessages, this);
        try {
            mCallback = (nbMessages) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TextClicked");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        softKeyboard.unRegisterSoftKeyboardCallback();
        // Also when the chat goes without a back press: the socket is shared.
        removeListener();
    }

    /**
     * Implemented by the host activity, which gets each turn count from setUnlock.
     */
    public interface nbMessages {
        void getNbMessages(int nb);
    }
}
