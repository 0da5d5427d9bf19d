// Stand-in for the Facebook SDK's FacebookException (Holly's stubs/, see README).
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
