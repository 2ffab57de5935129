// Stand-in for Firebase Auth (com.google.firebase:firebase-auth): Google credentials. The ID token
// itself names the account: the same token signs in the same account.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken, null);
    }
}
