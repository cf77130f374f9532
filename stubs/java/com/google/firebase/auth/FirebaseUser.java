/*
 * Stand-in for Firebase Auth's FirebaseUser (called members only): the account made on the
 * stand-in account screen. Its provider data lists the Firebase entry and then the provider's
 * entry, both with the account's id.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser implements UserInfo {

    private final String uid;
    private final String email;
    private final String token;

    FirebaseUser(String uid, String email, String token) {
        this.uid = uid;
        this.email = email;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<UserInfo>();
        data.add(this);
        data.add(new UserInfo() {
            public String getUid() {
                return uid;
            }
        });
        return data;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored and the same token always comes back at once; the SDK may fetch
        // a fresh one.
        return Task.forResult(new GetTokenResult(token));
    }

    @Override
    public String toString() {
        return "FirebaseUser{" + uid + ", " + email + "}";
    }
}
