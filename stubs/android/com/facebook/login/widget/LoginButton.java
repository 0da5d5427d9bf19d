// Stand-in for the Facebook SDK's LoginButton (Holly's stubs/, see README): a plain button that,
// when pressed, signs in the account of the account data file (AccessToken.accountFile()), makes it
// the current token with the permissions the file grants and calls the registered callback.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Connexion avec Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    /** Accepted as asked; the token gets the permissions the account file grants. */
    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void logIn() {
        if (FacebookSdk.getApplicationContext() == null) {
            FacebookSdk.sdkInitialize(getContext());
        }
        AccessToken token;
        try {
            token = AccessToken.fromFile(AccessToken.accountFile());
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(new FacebookException("Cannot read the account file "
                        + AccessToken.accountFile() + ": " + e));
            }
            return;
        }
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) {
            callback.onSuccess(new LoginResult(token));
        }
    }
}
