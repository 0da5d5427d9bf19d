// Stand-in for the Facebook SDK's LoginResult (Holly's stubs/, see README): the token a login made.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
