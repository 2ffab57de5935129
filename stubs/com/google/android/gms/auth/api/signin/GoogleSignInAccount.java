// Stand-in for Google Sign-In (com.google.android.gms:play-services-base): a signed-in Google account.
package com.google.android.gms.auth.api.signin;

import androidx.annotation.Nullable;

/**
 * Unlike the real account, it holds only an id and an ID token.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String idToken;

    GoogleSignInAccount(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    @Nullable
    public String getIdToken() {
        return idToken;
    }
}
