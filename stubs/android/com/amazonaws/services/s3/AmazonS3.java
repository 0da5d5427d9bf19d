// Stand-in for the AWS SDK's AmazonS3 interface (Holly's stubs/, see README): the calls the app
// makes; AmazonS3Client keeps the objects as files.
package com.amazonaws.services.s3;

import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

public interface AmazonS3 {

    boolean doesObjectExist(String bucketName, String key);

    S3Object getObject(GetObjectRequest request);

    void putObject(PutObjectRequest request);
}
