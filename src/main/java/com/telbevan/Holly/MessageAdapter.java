/*
 * RecyclerView adapter that shows a list of Message objects as chat rows. Each row is inflated
 * from layout_message, and onBindViewHolder passes all of the message's fields to
 * ViewHolder.setMessage. That method shows or hides the "load more" button and the day header,
 * chooses between the read picture and the ack icon, and places the bubble on the left or the
 * right. The list is held by reference, so changes to it appear only after the usual RecyclerView
 * notify calls. The load-more button sends socket requests whose acknowledged reply goes back to
 * the ChatFragment through mAckLoadMessages.
 */
package com.telbevan.Holly;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapCircleThumbnail;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.Socket;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {


    private static final String TAG = "mmessageadapter";
    private List<Message> mMessages;
    private ChatFragment mChatFragment;
    private static final String REQUEST_LOAD_MESSAGES = "load_messages_v2";

    public MessageAdapter(List<Message> messages, ChatFragment chatFragment) {
        mMessages = messages;
        mChatFragment = chatFragment;
    }

    /**
     * Ignores viewType: every message type uses the same layout_message row.
     */
    @Override
    public MessageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_message, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MessageAdapter.ViewHolder viewHolder, int position) {
        Message m = mMessages.get(position);
        viewHolder.setMessage(m.getMessage(), m.getColor(), m.getTime(), m.getDate(), m.getFlagDay(), m.getReceiverId(), m.getFlagLoader(), m.getEnd(), m.getAck(), m.getDisplayAck(), m.getDisplayRidden(), m.getTimeRidden(), m.getDateRidden());
    }

    @Override
    public int getItemCount() {
        return mMessages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the message's own type value, which RecyclerView uses only for recycling pools
        // here.
        return mMessages.get(position).getType();
    }


    /**
     * Caches the row's views. It also captures the shared socket and client singletons when it is
     * created.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private Button loadMoreMessages;
        private RelativeLayout mLayout;
        private TextView mMessageView;
        private TextView mTimeView;
        private TextView mDateView;
        private LinearLayout mLayoutDate;
        private RelativeLayout mLayoutAck;
        private ImageView mAck;
        private RelativeLayout mLayoutRidden;
        private BootstrapCircleThumbnail mRidden;
        private Socket socket = SocketStatic.getSocket();
        private Client client = Client.getInstance();
        private String dateStr = "";
        private String dateStrY = "";

        public ViewHolder(View itemView) {
            super(itemView);
            // Today's and yesterday's dates are formatted once per holder, as dd/MM/yyyy strings,
            // so message dates must use the same format to match. For example, a holder built on
            // 05/03/2024 stores "05/03/2024" and "04/03/2024".
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            dateStr = sdf.format(cal.getTime());
            cal.add(Calendar.DATE, -1);
            dateStrY = sdf.format(cal.getTime());

            loadMoreMessages = (Button) itemView.findViewById(R.id.more_messages);
            mLayout = (RelativeLayout) itemView.findViewById(R.id.layout);
            mMessageView = (TextView) itemView.findViewById(R.id.message);
            mTimeView = (TextView) itemView.findViewById(R.id.time);
            mDateView = (TextView) itemView.findViewById(R.id.date);
            mLayoutDate = (LinearLayout) itemView.findViewById(R.id.layoutDate);
            mLayoutAck = (RelativeLayout) itemView.findViewById(R.id.layoutAck);
            mAck = (ImageView) itemView.findViewById(R.id.ack);
            mRidden = (BootstrapCircleThumbnail) itemView.findViewById(R.id.ridden);
            mLayoutRidden = (RelativeLayout) itemView.findViewById(R.id.layoutRidden);
        }

        /**
         * Binds one row. If the message text or the message view is null, nothing in the recycled
         * row is updated.
         */
        public void setMessage(final String message, final int color, String time, final String date, final int flagDay, final String receiverID, final int flagLoader, final int end, int displayAckReceived, int displayAck, int displayRidden, String timeRidden, String dateRidden) {
            if (mMessageView != null && message != null) {

                // A flagLoader of 0 marks the row that carries the "load more" button; any other
                // value hides it.
                if (flagLoader == 0) {
                    loadMoreMessages.setEnabled(true);
                    loadMoreMessages.setVisibility(View.VISIBLE);
                    loadMoreMessages.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disabling the button at once prevents repeated requests from further
                            // taps until the row is bound again.
                            loadMoreMessages.setEnabled(false);

                            JSONObject data = new JSONObject();
                            try {
                                // The current user's Facebook id is sent as both id and userone,
                                // with the conversation partner as usertwo and the message's end
                                // value as the paging position.
                                data.put("id", client.getFaceBookId());
                                data.put("userone", client.getFaceBookId());
                                data.put("usertwo", receiverID);
                                data.put("end", end);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Data.getInstance().setNotChangedEnd(false);

                            // Two events are sent: the v2 request, whose acknowledged reply
                            // reaches ChatFragment.loadMessages, and the plain load_messages event
                            // without a callback.
                            socket.emit(REQUEST_LOAD_MESSAGES, data, mAckLoadMessages);
                            socket.emit("load_messages", data);
                        }

                    });
                } else
                    loadMoreMessages.setVisibility(View.GONE);

                // A flagDay of 1 shows the day header above this message. In that case date must
                // be non-null because equals is called on it, and a match with today or yesterday
                // replaces the raw date with the matching word.
                if(flagDay == 1) {
                    mLayoutDate.setVisibility(View.VISIBLE);
                    mDateView.setText(date);
                    if(date.equals(dateStr)){
                        mDateView.setText("Aujourd'hui");
                    }
                    if(date.equals(dateStrY)){
                        mDateView.setText("Hier");
                    }
                } else
                    mLayoutDate.setVisibility(View.GONE);

                // The read picture is shown only when displayRidden is 1 and the read time is not
                // the literal string "null". Otherwise the per-receiver flag in Data decides
                // whether the ack icon may appear.
                if (displayRidden == 1 && !timeRidden.equals("null")) {
                    mLayoutAck.setVisibility(View.INVISIBLE);
                    mLayoutRidden.setVisibility(View.VISIBLE);
                    mRidden.setImageBitmap(mChatFragment.getReceiverPictureBitmap());//bootstrap thumbnail

                }else if(!Data.getInstance().mDisplayRidden.get(receiverID)){

                    if (displayAck == 1) {
                        mLayoutRidden.setVisibility(View.INVISIBLE);
                        mLayoutAck.setVisibility(View.VISIBLE);
                        // A received-ack value of 0 shows the success drawable; any other value
                        // shows success_ack.
                        if (displayAckReceived == 0) {
                            // Clearing the background with 0 before setting the new drawable
                            // resets the previous icon on a recycled row.
                            mAck.setBackgroundResource(0);
                            mAck.setBackgroundResource(R.drawable.success);
                        } else {
                            mAck.setBackgroundResource(0);
                            mAck.setBackgroundResource(R.drawable.success_ack);
                        }
                    } else {
                        mLayoutAck.setVisibility(View.INVISIBLE);
                    }
                } else {
                        mLayoutAck.setVisibility(View.INVISIBLE);
                        mLayoutRidden.setVisibility(View.INVISIBLE);
                    }

                RelativeLayout.LayoutParams paramsLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // The same 40x40 pixel parameters object is later applied to both the ack and read
                // views, so the two share one spot beside the bubble.
                RelativeLayout.LayoutParams paramsLayoutAck = new RelativeLayout.LayoutParams(40, 40);


                // A color of 0 puts the bubble against the left edge with out_message_bg. This
                // branch sets the ack and read views to GONE, which overrides the visibility
                // chosen above.
                if (color == 0) {
                    mMessageView.setTextColor(Color.WHITE);
                    mLayoutRidden.setVisibility(View.GONE);
                    mLayoutAck.setVisibility(View.GONE);
                    mTimeView.setTextColor(Color.WHITE);
                    paramsLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    paramsLayout.addRule(RelativeLayout.BELOW, mLayoutDate.getId());
                    mLayout.setBackgroundResource(R.drawable.out_message_bg);

                } else {
                    mTimeView.setTextColor(Color.WHITE);
                    mMessageView.setTextColor(Color.WHITE);
                    // Any other color right-aligns the indicator area with a 10-pixel right and
                    // 30-pixel bottom margin, and the bubble is placed to its left.
                    paramsLayoutAck.setMargins(0,0,10,30);
                    paramsLayoutAck.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    paramsLayout.addRule(RelativeLayout.BELOW, mLayoutDate.getId());

                    // The bubble sits left of the read picture only under the same condition that
                    // made it visible above.
                    if (displayRidden == 1 && !timeRidden.equals("null")) {
                        paramsLayout.addRule(RelativeLayout.LEFT_OF, mLayoutRidden.getId());
                    } else {
                        paramsLayout.addRule(RelativeLayout.LEFT_OF, mLayoutAck.getId());
                    }
                    paramsLayout.setMargins(30, 0, 10, 0);
                    mLayout.setBackgroundResource(R.drawable.in_message_bg);
                }

                // Added in both branches, this aligns the indicator's bottom with the bubble's
                // bottom.
                paramsLayoutAck.addRule(RelativeLayout.ALIGN_BOTTOM, mLayout.getId());
                mLayout.setLayoutParams(paramsLayout);
                mLayoutAck.setLayoutParams(paramsLayoutAck);
                mLayoutRidden.setLayoutParams(paramsLayoutAck);
                mMessageView.setText(message);
                mTimeView.setText(time);
            }
        }

    }

    /**
     * Socket.io acknowledgement for the v2 load request. It casts the first reply argument to
     * JSONObject and hands it to the ChatFragment.
     */
    private Ack mAckLoadMessages = new Ack() {

        @Override
        public void call(Object... args) {
           mChatFragment.loadMessages((JSONObject)args[0]);
        }
    };


}
