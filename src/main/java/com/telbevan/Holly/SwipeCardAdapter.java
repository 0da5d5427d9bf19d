/*
 * Builds one card view per UserInformation entry for a swipe widget. Each getView call inflates or
 * reuses a card layout, sizes its picture area from the screen, and fills id, name, age, distance
 * and picture from the entry at that position. The adapter keeps the list reference it was given,
 * so a picture set later through setUserPicture shows the next time that position's view is built.
 */
package com.telbevan.Holly;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/** An adapter that displays the information of each user as a swipe card */
public class SwipeCardAdapter extends BaseAdapter
{
    private static final String TAG = "mswipecardadapter"; //Tag for debug
    private LayoutInflater mInflater;
    private List<UserInformation> mListP;  //List of information of each user
    private Context mContext;  //Actibity context

    public SwipeCardAdapter(Context context, List<UserInformation> aListP)  {
        mContext = context;
        mListP = aListP;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * The count follows the current size of the shared list.
     */
    public int getCount() {
        return mListP.size();
    }

    public Object getItem(int position) {
        return mListP.get(position);
    }

    /**
     * The id is only the position, so it does not stay with a user when entries shift.
     */
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FrameLayout layoutItem;


        // A recycled view is assumed to be a card_layout FrameLayout; every field below is
        // overwritten, so no data from the previous user stays on it.
        if(convertView == null) {

            layoutItem = (FrameLayout) mInflater.inflate(R.layout.card_layout, parent, false);
        }else{
            layoutItem = (FrameLayout) convertView;
        }

        RelativeLayout imageLayout = (RelativeLayout) layoutItem.findViewById(R.id.layoutPicture);

        //Retrieve dimension of the device
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width is 90% of the screen width; height is R.integer.height percent of the screen
        // height. Example: on 1080x1920 with height 70, 1080*90/100 = 972 and 70*1920/100 = 1344,
        // using truncating integer division after the multiply.
        int width = size.x * 90 / 100;
        int height = mContext.getResources().getInteger(R.integer.height) * size.y / 100;

        // set layoutParams
        RelativeLayout.LayoutParams rel_img = new RelativeLayout.LayoutParams(width, height);
        imageLayout.setLayoutParams(rel_img);


        // get the views of the card
        TextView tv_id = (TextView) layoutItem.findViewById(R.id.id);
        TextView tv_username = (TextView) layoutItem.findViewById(R.id.username);
        TextView tv_age = (TextView) layoutItem.findViewById(R.id.age);
        TextView tv_distance = (TextView) layoutItem.findViewById(R.id.distance);
        ImageView iv_usernamePicture = (ImageView) layoutItem.findViewById(R.id.pictureUsers);
        ProgressBar loader = (ProgressBar) layoutItem.findViewById(R.id.loader);

        //Change color of the progress bar
        loader.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimaryDark), android.graphics.PorterDuff.Mode.SRC_IN);

        //Init default value
        tv_id.setText(mListP.get(position).getId());
        // An age of 0 shows the first name alone with a blank age; otherwise the name gets a comma
        // and the age reads like "25 ans".
        if(mListP.get(position).getAge() == 0) {
            tv_username.setText(mListP.get(position).getFirstname());
            tv_age.setText("");
        } else {
            tv_username.setText(mListP.get(position).getFirstname()+",");
            tv_age.setText(String.valueOf(mListP.get(position).getAge())+" ans");
        }
        // The distance is a double, so 3 shows as "3.0 km".
        String distance = mListP.get(position).getDistance()+" km";
        tv_distance.setText(distance);
        tv_distance.setVisibility(View.VISIBLE);

        //Verify the picture
        if(mListP.get(position).getUserPicture() == null) {
            // With no picture yet, the bitmap is cleared so a recycled card does not show the
            // previous user's image, and the spinner stays until the view is rebuilt.
            iv_usernamePicture.setVisibility(View.VISIBLE);
            iv_usernamePicture.setImageBitmap(null);
            loader.setVisibility(View.VISIBLE);
        } else {
            loader.setVisibility(View.INVISIBLE);
            iv_usernamePicture.setVisibility(View.VISIBLE);
            iv_usernamePicture.setImageBitmap(mListP.get(position).getUserPicture());
        }

        return layoutItem;
    }

}
