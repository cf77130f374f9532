/* Stand-in for Firebase Auth's UserInfo (called members only). */
package com.google.firebase.auth;

public interface UserInfo {
    String getUid();
}
