// Stand-in for Firebase Auth (com.google.firebase:firebase-auth): one provider of an account.
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
