/*
 * Value holder for one row of the conversation list, read by ConversationAdapter. After
 * construction only the last message, its date, the checked state and the picture can change; the
 * id, name, blurred flag, age and distance are fixed.
 */
package com.telbevan.Holly;

import android.graphics.Bitmap;

public class Conversation {
    /**
     * Stays null with the no-arg constructor, and the adapter then fills nothing for that row.
     */
    private String mId = null;
    private Bitmap mPicture;
    private String mFirstName;
    private String mLastMessage;
    /**
     * The adapter shows the last message bold and black when this is 0, normal and grey otherwise.
     */
    private int mChecked;
    private String mDate;
    private int mBlurred;
    private int mAge;
    private double mDistance;
    /**
     * Leaves the id, name, date and last message null and the numbers 0.
     */
    public Conversation(){

    }
    /**
     * Age 0 and distance 0 are shown by the adapter as empty fields.
     */
    public Conversation(Bitmap picture, String firstname, String id, String lastMessage, int checked, String date, int blurred, int age, double distance){
        mId = id;
        mPicture = picture;
        mFirstName = firstname;
        mLastMessage = lastMessage;
        mChecked = checked;
        mDate = date;
        mBlurred = blurred;
        mAge = age;
        mDistance = distance;
    }

    public int getAge(){
        return mAge;
    }

    public double getDistance(){
        return mDistance;
    }

    public int getBlurred(){
        return mBlurred;
    }

    public Bitmap getPicture(){
        return mPicture;
    }

    public String getFirstName(){
        return mFirstName;
    }

    public String getId(){
        return mId;
    }

    public String getLastMessage(){
        return mLastMessage;
    }

    public int getChecked(){
        return mChecked;
    }

    public String getDate(){
        return mDate;
    }

    public void setDate(String date){
        mDate = date;
    }

    public void setLastMessage(String msg){
        mLastMessage = msg;
    }

    public void setChecked(int checked){
        mChecked = checked;
    }
    /**
     * Lets a picture that loads later replace the empty thumbnail once the list redraws.
     */
    public void setPicture(Bitmap pic){mPicture = pic;}
}
