// Stand-in for the AWS SDK's AmazonClientException (Holly's stubs/, see README): the request could
// not be carried out (here: the S3 folder could not be read or written).
package com.amazonaws;

public class AmazonClientException extends RuntimeException {

    public AmazonClientException(String message) {
        super(message);
    }

    public AmazonClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
