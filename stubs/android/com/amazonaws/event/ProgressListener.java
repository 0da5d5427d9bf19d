// Stand-in for the AWS SDK's ProgressListener (Holly's stubs/, see README).
package com.amazonaws.event;

public interface ProgressListener {

    void progressChanged(ProgressEvent progressEvent);
}
