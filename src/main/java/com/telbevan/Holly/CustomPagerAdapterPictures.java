/*
 * Backs a three-page pager of profile pictures taken from the Client singleton, with the bitmaps
 * kept in mResources by page index 0 to 2. instantiateItem inflates each page and stores its views
 * in the numbered fields. displayPictures, noPictures and both setBitmap methods later change
 * those fields, so they need the matching page to have been instantiated first. Tapping a page
 * records its 1-based number in which and opens the picture-source dialog. The choice comes back
 * through onPicModeSelected, which starts ImageCropActivity with a request code tied to that
 * number.
 */
package com.telbevan.Holly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.github.nkzawa.socketio.client.Socket;

public class CustomPagerAdapterPictures extends PagerAdapter implements
        PicModeSelectDialogFragment.IPicModeSelectListener{

    Context mContext;
    LayoutInflater mLayoutInflater;

    /**
     * One bitmap slot per page; its length of 3 fixes the page count returned by getCount, and a
     * null slot shows an empty picture.
     */
    Bitmap[] mResources = new Bitmap[3];

    Socket socket = SocketStatic.getSocket();
    Client client = Client.getInstance();
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    private ImageView picture1;
    private ImageButton changePicture1;
    private ProgressBar loader1;
    private ImageView pictureFrame1;
    private ImageView picture2;
    private ImageButton changePicture2;
    private ProgressBar loader2;
    private ImageView pictureFrame2;
    private ImageView picture3;
    private ImageButton changePicture3;
    private ProgressBar loader3;
    private ImageView pictureFrame3;

    private static final String TAG = "mprofile";
    /**
     * 1-based page number (1 to 3) of the last tapped page. The page click listeners set it before
     * the dialog opens, because onPicModeSelected gets no page argument and actionProfilePic reads
     * it to choose the request code.
     */
    private int which = 0;
    /**
     * Request codes 3, 4 and 5 correspond to pages 1, 2 and 3 in actionProfilePic.
     */
    private static int RESULT_LOAD_IMG3 = 3;
    private static int RESULT_LOAD_IMG4 = 4;
    private static int RESULT_LOAD_IMG5 = 5;

    /**
     * Set to 1 by setFlagLocalPictures; pages instantiated afterwards start with the picture and
     * change button shown and the loader and frame hidden.
     */
    private int flagLocalPictures = 0;

    public CustomPagerAdapterPictures(Context context) {
        mContext = context;
        // Copies only the pictures the client already has; a missing one leaves its slot null.
        if(client.getPicture() != null){
            mResources[0] = client.getPicture();
        }
        if(client.getPicture2() != null){
            mResources[1] = client.getPicture2();
        }
        if(client.getPicture3() != null){
            mResources[2] = client.getPicture3();
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Marks that pictures are available and refreshes the slots from the client, keeping the
     * previous bitmap where the client returns null. Pages already instantiated keep their current
     * visibility; only pages instantiated later use the flag.
     */
    public void setFlagLocalPictures(){
        flagLocalPictures = 1;
        if(client.getPicture() != null){
            mResources[0] = client.getPicture();
        }
        if(client.getPicture2() != null){
            mResources[1] = client.getPicture2();
        }
        if(client.getPicture3() != null){
            mResources[2] = client.getPicture3();
        }
    }

    /**
     * Shows the picture and change button and hides the loader and frame on all three pages. All
     * three pages must have been instantiated first, or their view fields are still null.
     */
    public void noPictures(){
        loader1.setVisibility(View.INVISIBLE);
        pictureFrame1.setVisibility(View.INVISIBLE);
        picture1.setVisibility(View.VISIBLE);
        changePicture1.setVisibility(View.VISIBLE);

        loader2.setVisibility(View.INVISIBLE);
        pictureFrame2.setVisibility(View.INVISIBLE);
        picture2.setVisibility(View.VISIBLE);
        changePicture2.setVisibility(View.VISIBLE);

        loader3.setVisibility(View.INVISIBLE);
        pictureFrame3.setVisibility(View.INVISIBLE);
        picture3.setVisibility(View.VISIBLE);
        changePicture3.setVisibility(View.VISIBLE);
    }

    /**
     * Syncs each page with the client: a present picture is drawn, stored in its slot and shown in
     * place of the frame, while a missing one shows the frame instead. The loader is hidden and
     * the change button shown in both cases.
     */
    public void displayPictures(){
        if(client.getPicture() != null){
            picture1.setImageBitmap(client.getPicture());
            mResources[0] = client.getPicture();
            loader1.setVisibility(View.INVISIBLE);
            picture1.setVisibility(View.VISIBLE);
            pictureFrame1.setVisibility(View.INVISIBLE);
            changePicture1.setVisibility(View.VISIBLE);
        }else{
            loader1.setVisibility(View.INVISIBLE);
            picture1.setVisibility(View.INVISIBLE);
            pictureFrame1.setVisibility(View.VISIBLE);
            changePicture1.setVisibility(View.VISIBLE);
        }

        if(client.getPicture2() != null){
            picture2.setImageBitmap(client.getPicture2());
            mResources[1] = client.getPicture2();
            loader2.setVisibility(View.INVISIBLE);
            picture2.setVisibility(View.VISIBLE);
            pictureFrame2.setVisibility(View.INVISIBLE);
            changePicture2.setVisibility(View.VISIBLE);
        }else{
            loader2.setVisibility(View.INVISIBLE);
            picture2.setVisibility(View.INVISIBLE);
            pictureFrame2.setVisibility(View.VISIBLE);
            changePicture2.setVisibility(View.VISIBLE);
        }

        if(client.getPicture3() != null){
            picture3.setImageBitmap(client.getPicture3());
            mResources[2] = client.getPicture3();
            loader3.setVisibility(View.INVISIBLE);
            picture3.setVisibility(View.VISIBLE);
            pictureFrame3.setVisibility(View.INVISIBLE);
            changePicture3.setVisibility(View.VISIBLE);
        }else{
            loader3.setVisibility(View.INVISIBLE);
            picture3.setVisibility(View.INVISIBLE);
            pictureFrame3.setVisibility(View.VISIBLE);
            changePicture3.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends the loading state set by setBitmap(Bitmap, int) for the 1-based page pos. It then saves
     * the client's matching picture to internal storage and stores the returned path in
     * preferences. For pos 2 the file is image2.png and the key image2; any pos outside 1 to 3
     * does nothing.
     */
    public void setBitmap(int pos){
        String path;
        switch (pos){
            case 1 :
                loader1.setVisibility(View.INVISIBLE);
                pictureFrame1.setVisibility(View.INVISIBLE);
                picture1.setVisibility(View.VISIBLE);
                changePicture1.setVisibility(View.VISIBLE);

                //save in local cache
                path = Utils.saveToInternalStorage(client.getPicture(), mContext, "image1.png");
                editor.putString("image1", path);
                // commit writes synchronously, so the path is stored before the method returns.
                editor.commit();

                break;
            case 2 :
                picture2.setVisibility(View.VISIBLE);
                loader2.setVisibility(View.INVISIBLE);
                pictureFrame2.setVisibility(View.INVISIBLE);
                changePicture2.setVisibility(View.VISIBLE);

                path = Utils.saveToInternalStorage(client.getPicture2(), mContext, "image2.png");
                editor.putString("image2", path);
                editor.commit();

                break;
            case 3 :
                picture3.setVisibility(View.VISIBLE);
                loader3.setVisibility(View.INVISIBLE);
                changePicture3.setVisibility(View.VISIBLE);
                pictureFrame3.setVisibility(View.INVISIBLE);

                path = Utils.saveToInternalStorage(client.getPicture3(), mContext, "image3.png");
                editor.putString("image3", path);
                editor.commit();

                break;
        }
    }
    @Override
    public int getCount() {
        return mResources.length;
    }

    /**
     * Both here and in destroyItem the page object is cast to RelativeLayout, so the root of
     * pager_pictures must be a RelativeLayout.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = mLayoutInflater.inflate(R.layout.pager_pictures, container, false);

        // Keeps this page's views in the fields for its position so the other methods can reach
        // them later. A page re-instantiated after destroyItem overwrites them with its new views.
        switch (position){
            case 0 :
                picture1 = (ImageView) itemView.findViewById(R.id.picture);
                changePicture1 = (ImageButton) itemView.findViewById(R.id.changePicture);
                loader1 = (ProgressBar) itemView.findViewById(R.id.loader);
                pictureFrame1 = (ImageView) itemView.findViewById(R.id.pictureframe);
                break;
            case 1 :
                picture2 = (ImageView) itemView.findViewById(R.id.picture);
                changePicture2 = (ImageButton) itemView.findViewById(R.id.changePicture);
                loader2 = (ProgressBar) itemView.findViewById(R.id.loader);
                pictureFrame2 = (ImageView) itemView.findViewById(R.id.pictureframe);
                break;
            case 2 :
                picture3 = (ImageView) itemView.findViewById(R.id.picture);
                changePicture3 = (ImageButton) itemView.findViewById(R.id.changePicture);
                loader3 = (ProgressBar) itemView.findViewById(R.id.loader);
                pictureFrame3 = (ImageView) itemView.findViewById(R.id.pictureframe);
                break;
        }
        // These local references point to the same views whatever the position, so the setup below
        // is shared by all pages.
        ImageView picture = (ImageView) itemView.findViewById(R.id.picture);
        ImageButton changePicture = (ImageButton) itemView.findViewById(R.id.changePicture);
        ProgressBar loader = (ProgressBar) itemView.findViewById(R.id.loader);
        ImageView pictureFrame = (ImageView) itemView.findViewById(R.id.pictureframe);

        if(flagLocalPictures == 1){
            picture.setVisibility(View.VISIBLE);
            changePicture.setVisibility(View.VISIBLE);
            pictureFrame.setVisibility(View.INVISIBLE);
            loader.setVisibility(View.INVISIBLE);
        }

        pictureFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 becomes page 1, which actionProfilePic maps to request code 3.
                which = position + 1;
                showAddProfilePicDialog();
            }
        });

        picture.setImageBitmap(mResources[position]);
        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                which = position + 1;
                showAddProfilePicDialog();
            }
        });

        changePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                which = position + 1;
                showAddProfilePicDialog();

            }
        });
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
    }

    /**
     * Registers this adapter as the dialog's listener so the chosen mode reaches
     * onPicModeSelected; mContext must be an Activity for the cast.
     */
    private void showAddProfilePicDialog()
    {
        PicModeSelectDialogFragment dialogFragment = new PicModeSelectDialogFragment();
        dialogFragment.setiPicModeSelectListener(this);
        dialogFragment.show( ((Activity) mContext).getFragmentManager(), "picModeSelector");
    }

    /**
     * Stores pic in the slot for the 1-based page pos and switches that page to its loading state,
     * with the loader and frame visible and the picture and change button hidden. setBitmap(int)
     * reverses this.
     */
    public void setBitmap(Bitmap pic, int pos){
        switch (pos){
            case 1 :
                picture1.setImageBitmap(pic);
                mResources[0] = pic;
                loader1.setVisibility(View.VISIBLE);
                picture1.setVisibility(View.INVISIBLE);
                pictureFrame1.setVisibility(View.VISIBLE);
                changePicture1.setVisibility(View.INVISIBLE);
                break;
            case 2 :
                picture2.setImageBitmap(pic);
                mResources[1] = pic;
                loader2.setVisibility(View.VISIBLE);
                picture2.setVisibility(View.INVISIBLE);
                pictureFrame2.setVisibility(View.VISIBLE);
                changePicture2.setVisibility(View.INVISIBLE);
                break;
            case 3 :
                picture3.setImageBitmap(pic);
                mResources[2] = pic;
                loader3.setVisibility(View.VISIBLE);
                picture3.setVisibility(View.INVISIBLE);
                pictureFrame3.setVisibility(View.VISIBLE);
                changePicture3.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Starts ImageCropActivity with the action as the ACTION extra and the request code for the
     * page in which; for example, which 2 gives code 4. While which is still 0, before any tap,
     * nothing is started.
     */
    private void actionProfilePic(String action){
        Intent i = new Intent(mContext, ImageCropActivity.class);
        i.putExtra("ACTION", action);
        switch (which) {
            case 1:
                ((Activity) mContext).startActivityForResult(i, RESULT_LOAD_IMG3);
                break;
            case 2:
                ((Activity) mContext).startActivityForResult(i, RESULT_LOAD_IMG4);
                break;
            case 3:
                ((Activity) mContext).startActivityForResult(i, RESULT_LOAD_IMG5);
                break;
        }
    }

    @Override
    public void onPicModeSelected(String mode) {
        // Any mode other than Camera, compared without case, falls back to the gallery action.
        String action = mode.equalsIgnoreCase("Camera") ? "action-camera"
                : "action-gallery";
        actionProfilePic(action);
    }
}
