// Stand-in for the Facebook SDK's LoginManager (Holly's stubs/, see README): logOut ends the
// session (the current token and the one remembered for the next start).
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
