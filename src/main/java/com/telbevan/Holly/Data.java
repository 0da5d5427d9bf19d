/*
 * Holds app-wide state in a single shared instance. This covers references to the main activity,
 * chat, view pager and tab layout, loading flags for conversations and discovery, the Cognito
 * credentials provider, and fixed storage settings. Other code reads and writes these through
 * plain getters and setters, while mDisplayRidden is a public map used directly.
 */
package com.telbevan.Holly;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.HashMap;

/**
 * Singleton class for shared app data
 * All getters and setters
 */
public class Data {

    /**
     * Created when the class is initialized, so getInstance returns this same object.
     */
    private static Data sharedInstance = new Data();

    /**
     * Held as strong references, so these views and activities stay reachable as long as the
     * instance does.
     */
    private SmartTabLayout mTabLayout = null;
    private ViewPager mViewPager = null;
    private Activity mMainActivity = null;
    private Chat mChat = null;
    private boolean mAskedForConversations = false;
    private boolean mAskedForDiscovery = false;
    private boolean mNotChangedEnd = false;
    /**
     * Start value for loading conversations, kept between calls; it stays 0 until
     * setStartLoadConversation changes it.
     */
    private int mStartLoadConversation = 0;

    CognitoCachingCredentialsProvider credentialsProvider;

    /**
     * Public and mutable; every caller shares this one map through the instance.
     */
    public HashMap<String,Boolean> mDisplayRidden = new HashMap<String,Boolean>();

    /**
     * Fixed values with no setters: the bucket name returned by getBucketName and the value
     * returned by getTimeOut.
     */
    private String bucket = "hollyimages";
    private int timeOut = 30000;

    public static synchronized Data getInstance() {
        if (sharedInstance == null) {
            synchronized (Client.class) {
                if (sharedInstance == null)
                    sharedInstance = new Data();
            }
        }
        return sharedInstance;
    }

    /**
     * Unlike the other setters it returns this, so calls can be chained.
     */
    public Data setAskedForDiscovery(boolean askedForDiscovery) {
        mAskedForDiscovery = askedForDiscovery;
        return this;
    }

    public int getTimeOut(){
        return this.timeOut;
    }
    public void setCredentialsProvider(CognitoCachingCredentialsProvider credentialsP) {
        credentialsProvider = credentialsP;
    }

    public CognitoCachingCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    public String getBucketName() {
        return bucket;
    }

    public void setStartLoadConversation(int start){
        mStartLoadConversation = start;
    }

    public int getStartLoadConversation(){
        return mStartLoadConversation;
    }

    public boolean getNotChangedEnd() {
        return mNotChangedEnd;
    }

    public void setNotChangedEnd(boolean notChangedEnd) {
        mNotChangedEnd = notChangedEnd;
    }

    public boolean getAskedForDiscovery() {
        return mAskedForDiscovery;
    }

    public void setAskedForConversations(boolean askedForConversations){
        mAskedForConversations = askedForConversations;
    }

    public boolean getAskedForConversations(){
        return mAskedForConversations;
    }

    public void setViewPager(ViewPager viewPager){
        mViewPager = viewPager;
    }

    public void setMainActivity(Activity activity){
        mMainActivity = activity;
    }

    public Activity getMainActivity(){
        return mMainActivity;
    }

    public void setChat(Chat activity){
        mChat = activity;
    }

    public Chat getChat(){
        return mChat;
    }

    public ViewPager getViewPager(){
        return mViewPager;
    }

    public void setTabLayout(SmartTabLayout tabLayout){
        mTabLayout = tabLayout;
    }

    public SmartTabLayout getTabLayout() {
        return mTabLayout;
    }
}
