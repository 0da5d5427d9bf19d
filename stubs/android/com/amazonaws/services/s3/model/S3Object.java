// Stand-in for the AWS SDK's S3Object (Holly's stubs/, see README): an object's content, read from
// its file.
package com.amazonaws.services.s3.model;

import java.io.InputStream;

public class S3Object {

    private final InputStream objectContent;

    public S3Object(InputStream objectContent) {
        this.objectContent = objectContent;
    }

    public InputStream getObjectContent() {
        return objectContent;
    }
}
