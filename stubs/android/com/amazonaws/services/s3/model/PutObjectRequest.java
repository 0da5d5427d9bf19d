// Stand-in for the AWS SDK's PutObjectRequest (Holly's stubs/, see README): an upload of a stream;
// the metadata parameter (ObjectMetadata in the SDK, always null in the app) is not used.
package com.amazonaws.services.s3.model;

import com.amazonaws.event.ProgressListener;

import java.io.InputStream;

public class PutObjectRequest {

    private final String bucketName;
    private final String key;
    private final InputStream inputStream;
    private ProgressListener generalProgressListener;

    public PutObjectRequest(String bucketName, String key, InputStream inputStream, Object metadata) {
        this.bucketName = bucketName;
        this.key = key;
        this.inputStream = inputStream;
    }

    public void setGeneralProgressListener(ProgressListener generalProgressListener) {
        this.generalProgressListener = generalProgressListener;
    }

    public ProgressListener getGeneralProgressListener() {
        return generalProgressListener;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getKey() {
        return key;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
