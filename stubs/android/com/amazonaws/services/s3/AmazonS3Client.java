// Stand-in for the AWS SDK's AmazonS3Client (Holly's stubs/, see README): S3 can't be reached, so
// objects are files under <folder>/<bucket>/<key>. The folder is the setting holly.s3.dir (system
// property), else the environment variable HOLLY_S3_DIR, else <java.io.tmpdir>/holly-s3; the
// chat-server replacement reads pictures from the same folder.
package com.amazonaws.services.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AmazonS3Client implements AmazonS3 {

    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    /** The folder that holds the buckets (see the top of this file). */
    public static File folder() {
        String dir = System.getProperty("holly.s3.dir");
        if (dir == null || dir.isEmpty()) {
            dir = System.getenv("HOLLY_S3_DIR");
        }
        if (dir == null || dir.isEmpty()) {
            return new File(System.getProperty("java.io.tmpdir"), "holly-s3");
        }
        return new File(dir);
    }

    private static File objectFile(String bucketName, String key) {
        return new File(new File(folder(), bucketName), key);
    }

    @Override
    public boolean doesObjectExist(String bucketName, String key) {
        return objectFile(bucketName, key).isFile();
    }

    @Override
    public S3Object getObject(GetObjectRequest request) {
        try {
            return new S3Object(new FileInputStream(objectFile(request.getBucketName(), request.getKey())));
        } catch (FileNotFoundException e) {
            throw new AmazonServiceException("Not Found");
        }
    }

    @Override
    public void putObject(PutObjectRequest request) {
        File file = objectFile(request.getBucketName(), request.getKey());
        File part = null;
        try {
            File parent = file.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("cannot create " + parent);
            }
            // Written aside and then renamed, so readers never see half a picture.
            part = File.createTempFile(".s3-" + file.getName() + "-", ".part", parent);
            InputStream in = request.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(file) && !(file.delete() && part.renameTo(file))) {
                throw new IOException("cannot write " + file);
            }
        } catch (IOException e) {
            if (part != null) {
                part.delete();
            }
            throw new AmazonClientException("Unable to store " + file + ": " + e.getMessage(), e);
        }
        if (request.getGeneralProgressListener() != null) {
            request.getGeneralProgressListener().progressChanged(
                    new ProgressEvent(ProgressEvent.COMPLETED_EVENT_CODE));
        }
    }
}
