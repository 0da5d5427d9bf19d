/*
 * Holds the signed-in user's profile, pictures, location and search settings for the whole
 * process, reached through getInstance (Chat reads the id from it to load new messages). The
 * setters store values as given and check nothing. reset clears only the age, the three pictures
 * and the phone; the names, id, birthday, location, gender and search settings keep their values
 * until they are set again.
 */
package com.telbevan.Holly;

import android.graphics.Bitmap;

public class Client {

    /**
     * Strings start null and numbers start at 0 until a setter runs, so readers must accept these
     * defaults.
     */
    private String mFaceBookId = null;
    private Bitmap mPicture;
    private Bitmap mPicture2;
    private Bitmap mPicture3;
    private String mName = null;
    private int mAge = 0;
    private String mFirstName = null;
    private String mLastName = null;
    /**
     * Stored as given; nothing here fixes its unit.
     */
    private long mLastConnection = 0;
    private String mPhone = null;
    private String mBirthday = null;
    /*User infos*/
    private String mGender;
    private double mLatitude;
    private double mLongitude;
    private String mUrlFacebook;
    /*Search*/
    private String mInterestedBy;
    /**
     * Search range and distance default to 0 until set.
     */
    private int mSearchAgeMin;
    private int mSearchAgeMax;
    private int mSearchDistance;

    /**
     * Created when the class loads, so getInstance finds it already set and returns this object.
     */
    private static Client instance = new Client();

    public static synchronized Client getInstance() {
        if (instance == null) {
            synchronized (Client.class) {
                if (instance == null) {
                    instance = new Client();
                }
            }
        }
        return instance;
    }

    public void setPicture(Bitmap pic){
        mPicture = pic;
    }

    public void setPicture2(Bitmap pic2){
        mPicture2 = pic2;
    }

    public void setPicture3(Bitmap pic3){
        mPicture3 = pic3;
    }

    /**
     * Takes whatever long the caller gives, with no range check.
     */
    public void setLastConnection(long datetime){
        mLastConnection = datetime;
    }

    public void setPhone(String phone){
        mPhone = phone;
    }

    public void setLatitude(double lat){
        mLatitude = lat;
    }

    public void setLongitude(double longi){
        mLongitude = longi;
    }

    public void setUrlFacebook(String url){
        mUrlFacebook = url;
    }

    public void setInterestedBy(String interest){
        mInterestedBy = interest;
    }

    public void setSearchAgeMin(int searchAgeMin){
        mSearchAgeMin = searchAgeMin;
    }

    public void setSearchAgeMax(int searchAgeMax){mSearchAgeMax = searchAgeMax;}

    public void setSearchDistance(int searchDistance){
        mSearchDistance = searchDistance;
    }

    public void setGender(String gender){
        mGender = gender;
    }

    public void setUserName(String name){
        mName = name;
    }

    public void setFaceBookId(String id){
        mFaceBookId = id;
    }

    public void setAge(int age){
        mAge = age;
    }

    public void setFirstName(String firstName){
        mFirstName = firstName;
    }

    public void setLastName(String lastName){
        mLastName = lastName;
    }

    public void setBirthday(String birthday){
        mBirthday = birthday;
    }


    public long getLastConnection(){
        return mLastConnection;
    }
    public Bitmap getPicture2(){
        return mPicture2;
    }

    public Bitmap getPicture3(){
        return mPicture3;
    }

    public String getPhone(){return mPhone;}

    public String getUrlFacebook(){return mUrlFacebook;}

    public double getLatitude(){
        return mLatitude;
    }

    public double getLongitude(){
        return mLongitude;
    }

    public String getGender(){
        return mGender;
    }

    public String getUsername(){
        return mName;
    }

    public String getFaceBookId(){
        return mFaceBookId;
    }

    public String getFirstName(){
        return mFirstName;
    }

    public String getLastName(){
        return mLastName;
    }

    public int getAge(){
        return mAge;
    }

    public Bitmap getPicture(){
        return mPicture;
    }

    public String getInterestedBy(){
        return mInterestedBy;
    }

    public int getSearchAgeMin(){return mSearchAgeMin;}

    public int getSearchAgeMax(){return mSearchAgeMax;}

    public int getSearchDistance(){
        return mSearchDistance;
    }

    public String getBirthday(){return mBirthday;}


    /**
     * Anything not cleared here survives into the next session unless it is overwritten.
     */
    public void reset(){
        mAge = 0;
        mPicture = null;
        mPicture2 = null;
        mPicture3 = null;
        mPhone = null;
    }

}
