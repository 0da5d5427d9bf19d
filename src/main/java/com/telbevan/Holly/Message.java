/*
 * Immutable-by-construction chat message record whose core fields are filled only through the
 * nested Builder, since the constructor is private. A caller creates a Builder with a type, passes
 * every content field in one message(...) call, then calls build() to copy them into a new
 * Message. The acknowledgement and read ("ridden") fields are not carried by the Builder. They
 * start at 0 or the empty string and are changed afterwards through their setters. MessageAdapter
 * reads all of these values through the getters when binding a row.
 */
package com.telbevan.Holly;

public class Message {

    public static final int TYPE_MESSAGE = 0;

    private int mType;
    private String mMessage;
    private int mColor;
    private String mTime;
    private  String mDate;
    private int mFlagDay;
    private String mReceiverId;
    private int mFlagLoader;
    private int mEnd;
    /**
     * Holds the value returned by getAck; it is written only by setDisplayAckReceived, not by
     * setDisplayAck.
     */
    private int mAck = 0;
    private int mDisplayAck = 0;
    /**
     * Empty-string defaults keep getDateRidden and getTimeRidden non-null until a setter supplies
     * a value, so callers can call equals on them directly.
     */
    private String mDateRidden="";
    private String mTimeRidden="";
    private int mDisplayRidden = 0;

    private Message() {
    }

    public int getType() {
        return mType;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getTime() {
        return mTime;
    }

    public int getColor() {
        return mColor;
    }

    public int getFlagLoader() {
        return mFlagLoader;
    }

    public String getDate() {
        return mDate;
    }

    public int getFlagDay() {
        return mFlagDay;
    }

    public String getReceiverId() {
        return mReceiverId;
    }

    public int getEnd(){
        return mEnd;
    }

    public int getAck() {
        return mAck;
    }

    /**
     * Despite its name, this writes mAck (read back by getAck), not mDisplayAck.
     */
    public void setDisplayAckReceived(int ack) {
        this.mAck = ack;
    }

    public int getDisplayAck() {
        return mDisplayAck;
    }

    public void setDisplayAck(int mDisplayAck) {
        this.mDisplayAck = mDisplayAck;
    }

    public void setDateRidden(String dateRidden){
        this.mDateRidden = dateRidden;
    }

    public void setTimeRidden(String timeRidden){
        this.mTimeRidden = timeRidden;
    }

    public String getTimeRidden(){
        return this.mTimeRidden;
    }

    public String getDateRidden(){
        return this.mDateRidden;
    }

    public void setDisplayRidden(int displayRidden) {
        this.mDisplayRidden = displayRidden;
    }

    public int getDisplayRidden() {
        return mDisplayRidden;
    }

    /**
     * Collects field values before a Message exists; fields left unset by message(...) stay null
     * or 0 in the built object.
     */
    public static class Builder {
        private final int mType;
        private String mMessage;
        private int mColor;
        private String mTime;
        private String mDate;
        private int mFlagDay;
        private String mReceiverId;
        private int mFlagLoader;
        private int mEnd;
        private int mDisplayAck = 0;


        /**
         * The type is fixed here and cannot be changed later on this Builder.
         */
        public Builder(int type) {
            mType = type;
        }

        /**
         * Sets every content field at once, overwriting any earlier call, and returns this Builder
         * so build() can be chained.
         */
        public Builder message(String message, int color, String time, String date, int flagDay, String receiverId, int flagLoader, int end, int displayAck) {
            mColor = color;
            mMessage = message;
            mTime = time;
            mDate = date;
            mFlagDay = flagDay;
            mReceiverId = receiverId;
            mFlagLoader = flagLoader;
            mEnd = end;
            mDisplayAck = displayAck;
            return this;
        }

        /**
         * Each call returns a new Message with copies of the current Builder values. The read and
         * received-ack fields keep their defaults until their setters are called.
         */
        public Message build() {
            Message message = new Message();
            message.mType = mType;
            message.mMessage = mMessage;
            message.mColor = mColor;
            message.mTime = mTime;
            message.mDate = mDate;
            message.mFlagDay = mFlagDay;
            message.mReceiverId = mReceiverId;
            message.mFlagLoader = mFlagLoader;
            message.mEnd = mEnd;
            message.mDisplayAck = mDisplayAck;
            return message;
        }
    }




}
