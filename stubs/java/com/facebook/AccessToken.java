/*
 * Stand-in for the Facebook SDK's AccessToken (called members only). The current token is kept
 * in the application's preferences, as the SDK keeps it, until a log-out.
 * setCurrentAccessToken and the constructor are used by the login stand-in.
 */
package com.facebook;

import android.content.SharedPreferences;

import java.util.Date;

import stubs.signin.StandInAccountActivity;

public class AccessToken {

    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public static AccessToken getCurrentAccessToken() {
        SharedPreferences store = StandInAccountActivity.store();
        String token = store.getString("facebook.token", null);
        if (token == null) {
            return null;
        }
        return new AccessToken(token, store.getString("facebook.userId", null),
                new Date(store.getLong("facebook.expires", 0)));
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        SharedPreferences.Editor editor = StandInAccountActivity.store().edit();
        if (accessToken == null) {
            editor.remove("facebook.token").remove("facebook.userId").remove("facebook.expires");
        } else {
            editor.putString("facebook.token", accessToken.token)
                    .putString("facebook.userId", accessToken.userId)
                    .putLong("facebook.expires", accessToken.expires.getTime());
        }
        editor.apply();
    }
}
