package com.telbevan.Holly;

import android.graphics.Bitmap;

/**
 * Data for one swipe card. Only the picture can change after construction.
 */
public class UserInformation {
    private String mId; //Facebook id of the user.
    private String mFirstname; //Facebook first name of the user.
    private int mAge; //Facebook age of the user.
    private double mDistance; //Distance between the device and the user
    /**
     * Null until a picture is set; the adapter shows its loader meanwhile.
     */
    private Bitmap mUserPicture = null; //Profil picture

    public UserInformation(String id, String firstname, int age, double distance) {
        mId = id;
        mFirstname = firstname;
        mAge = age;
        mDistance = distance;
    }

    public String getId() {
        return mId;
    }

    public String getFirstname() {
        return mFirstname;
    }

    public int getAge() {
        return mAge;
    }

    public double getDistance() {
        return mDistance;
    }

    public Bitmap getUserPicture() {
        return mUserPicture;
    }

    public void setUserPicture(Bitmap picture) {
        mUserPicture = picture;
    }
}
