/* Stand-in for Google Sign-In's GoogleSignInClient (called members only). The sign-in intent opens the stand-in account screen. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import stubs.signin.StandInAccountActivity;

public class GoogleSignInClient {

    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    public Intent getSignInIntent() {
        return StandInAccountActivity.intentFor(activity, "Google");
    }

    /** Forgets the signed-in account. */
    public Task<Void> signOut() {
        StandInAccountActivity.store().edit()
                .remove("google.id").remove("google.email").remove("google.token").apply();
        return Task.forResult(null);
    }
}
