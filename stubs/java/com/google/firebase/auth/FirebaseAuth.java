/*
 * Stand-in for Firebase Auth's FirebaseAuth (called members only). A provider sign-in opens the
 * stand-in account screen; its OK finishes the task with the account, Cancel fails it. No sign-in
 * is ever left pending across activities, so getPendingAuthResult is null.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import stubs.signin.StandInAccountActivity;

public class FirebaseAuth {

    /**
     * This is made without any FirebaseApp; the SDK's getInstance throws IllegalStateException
     * when the default app is not initialized.
     */
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        final Task<AuthResult> task = Task.pending();
        String name = "apple.com".equals(provider.getProviderId()) ? "Apple" : provider.getProviderId();
        StandInAccountActivity.start(activity, name, new StandInAccountActivity.Receiver() {
            public void onAccount(Intent data) {
                if (data == null) {
                    task.fail(new Exception("The sign-in was cancelled by the user."));
                } else {
                    task.complete(new AuthResult(new FirebaseUser(
                            data.getStringExtra(StandInAccountActivity.EXTRA_ID),
                            data.getStringExtra(StandInAccountActivity.EXTRA_EMAIL),
                            data.getStringExtra(StandInAccountActivity.EXTRA_TOKEN))));
                }
            }
        });
        return task;
    }
}
