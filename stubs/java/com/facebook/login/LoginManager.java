/*
 * Stand-in for the Facebook SDK's LoginManager (called members only). A login opens the stand-in
 * account screen for result; the result, handed to the CallbackManager, makes the current access
 * token (valid 60 days) and reaches the registered callback's onSuccess, or onCancel.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Date;

import stubs.signin.StandInAccountActivity;

public class LoginManager {

    /** Request code of the login screen. */
    public static final int REQUEST_CODE = 0xFB1;

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Registry) callbackManager).register(REQUEST_CODE, new CallbackManager.Registry.ResultHandler() {
            public void onResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                    return;
                }
                String userId = data.getStringExtra(StandInAccountActivity.EXTRA_ID);
                StandInAccountActivity.store().edit()
                        .putString("facebook.email." + userId, data.getStringExtra(StandInAccountActivity.EXTRA_EMAIL))
                        .apply();
                AccessToken token = new AccessToken(data.getStringExtra(StandInAccountActivity.EXTRA_TOKEN), userId,
                        new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(StandInAccountActivity.intentFor(activity, "Facebook"), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
