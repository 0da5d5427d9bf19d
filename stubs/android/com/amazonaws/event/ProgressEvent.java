// Stand-in for the AWS SDK's ProgressEvent (Holly's stubs/, see README): the S3 stand-in only
// reports a finished upload (COMPLETED_EVENT_CODE).
package com.amazonaws.event;

public class ProgressEvent {

    public static final int COMPLETED_EVENT_CODE = 4;

    private final int eventCode;

    public ProgressEvent(int eventCode) {
        this.eventCode = eventCode;
    }

    public int getEventCode() {
        return eventCode;
    }
}
