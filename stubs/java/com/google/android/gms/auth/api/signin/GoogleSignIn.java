/*
 * Stand-in for Google Sign-In's GoogleSignIn (called members only). The account handed back by
 * the stand-in account screen is remembered as the signed-in account until signOut.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import stubs.signin.StandInAccountActivity;

public class GoogleSignIn {

    /** Status code of a sign-in the user cancelled. */
    private static final int SIGN_IN_CANCELLED = 12501;

    /**
     * The options are ignored here, whereas the real client signs in asking for what they request.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(StandInAccountActivity.EXTRA_ID) == null) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED, "Sign in cancelled"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(
                data.getStringExtra(StandInAccountActivity.EXTRA_ID),
                data.getStringExtra(StandInAccountActivity.EXTRA_EMAIL),
                data.getStringExtra(StandInAccountActivity.EXTRA_TOKEN));
        StandInAccountActivity.store().edit()
                .putString("google.id", account.getId())
                .putString("google.email", account.getEmail())
                .putString("google.token", account.getIdToken())
                .apply();
        return Task.forResult(account);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences store = StandInAccountActivity.store();
        String id = store.getString("google.id", null);
        if (id == null) {
            return null;
        }
        return new GoogleSignInAccount(id, store.getString("google.email", null), store.getString("google.token", null));
    }
}
