// Stand-in for the AWS SDK's AmazonServiceException (Holly's stubs/, see README): the service
// answered with an error (here: "Not Found" for a missing object).
package com.amazonaws;

public class AmazonServiceException extends AmazonClientException {

    private final String errorMessage;

    public AmazonServiceException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
