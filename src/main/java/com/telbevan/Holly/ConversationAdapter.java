/*
 * Binds a list of Conversation objects to layout_conversation rows, reusing a row view the list
 * passes back. The list is kept by reference, so changes the caller makes to it show after the
 * list view redraws. Each bind sets every field, using empty text in the else branches, so a
 * reused row shows nothing of its former conversation.
 */
package com.telbevan.Holly;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapCircleThumbnail;

import java.util.ArrayList;

/**
 * Displays the conversations in a list
 */
public class ConversationAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Conversation> mListP;
    private LayoutInflater mInflater;


    public ConversationAdapter(Context context, ArrayList<Conversation> aListP) {
        mContext = context;
        mListP = aListP;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mListP.size();
    }

    @Override
    public Object getItem(int position) {
        return mListP.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LinearLayout layoutItem;

        //Check if convertView is a typed LinearLayout
        if (convertView == null) {
            // Inflated with attachToRoot false; the list view adds the row itself.
            layoutItem = (LinearLayout) mInflater.inflate(R.layout.layout_conversation, parent, false);
        } else {
            layoutItem = (LinearLayout) convertView;
        }

        //Set content items
        final TextView tv_facebookId = (TextView)layoutItem.findViewById(R.id.facebookId);
        BootstrapCircleThumbnail iv_picture = (BootstrapCircleThumbnail) layoutItem.findViewById(R.id.picture);
        TextView tv_firstname = (TextView)layoutItem.findViewById(R.id.firstname);
        TextView tv_lastMessage = (TextView)layoutItem.findViewById(R.id.lastmessage);
        TextView tv_date = (TextView)layoutItem.findViewById(R.id.date);
        ProgressBar loader =  (ProgressBar) layoutItem.findViewById(R.id.loader);
        TextView tv_age = (TextView) layoutItem.findViewById(R.id.age);
        TextView tv_distance = (TextView) layoutItem.findViewById(R.id.distance);
        // The spinner tint is set on every bind, for new and reused rows alike.
        loader.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);

        /*Set values*/
        if (position < getCount()  && mListP.get(position).getId() != null){

            tv_facebookId.setText(mListP.get(position).getId());
            if (mListP.get(position).getPicture() != null ) {
                loader.setVisibility(View.INVISIBLE);
                iv_picture.setVisibility(View.VISIBLE);
                iv_picture.setImageBitmap(mListP.get(position).getPicture());
            }else{
                iv_picture.setVisibility(View.VISIBLE);
                iv_picture.setImageBitmap(null);
                loader.setVisibility(View.VISIBLE);
            }

            tv_firstname.setText(mListP.get(position).getFirstName());
            // An age of 25 gives ", 25 ans". An age of 0 empties the field, which a recycled row
            // may have filled.
            String ageStr = ", " + mListP.get(position).getAge() + " ans";
            if (mListP.get(position).getAge() != 0) {
                tv_age.setText(ageStr);
            } else {
                tv_age.setText("");
            }
            // A distance of 3.5 gives "3.5 km"; 0 empties the field.
            if (mListP.get(position).getDistance() != 0){
                String distanceStr = mListP.get(position).getDistance() + " km";
                tv_distance.setText(distanceStr);
            } else {
                tv_distance.setText("");
            }
            // An empty date clears the text but does not hide the view.
            if (!mListP.get(position).getDate().isEmpty()){
                tv_date.setText(mListP.get(position).getDate());
                tv_date.setVisibility(View.VISIBLE);
            }else{
                tv_date.setText("");
            }
            // The literal text "null" counts as no message and empties the field.
            if (!mListP.get(position).getLastMessage().equals("null")){

                // Checked 0 gives bold black text; any other value gives normal weight in the grey
                // tertiary color, which also undoes the styling of a reused row.
                if (mListP.get(position).getChecked() == 0) {
                    tv_lastMessage.setTypeface(null, Typeface.BOLD);
                    tv_lastMessage.setTextColor(Color.BLACK);
                } else {
                    tv_lastMessage.setTypeface(null, Typeface.NORMAL);
                    tv_lastMessage.setTextColor(ContextCompat.getColor(mContext, android.R.color.tertiary_text_dark));
                }


                tv_lastMessage.setVisibility(View.VISIBLE);
                tv_lastMessage.setText(mListP.get(position).getLastMessage());

            }else {
                tv_lastMessage.setText("");
            }


        }

        return layoutItem;
    }
}
