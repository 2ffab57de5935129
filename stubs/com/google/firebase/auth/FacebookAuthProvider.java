// Stand-in for Firebase Auth (com.google.firebase:firebase-auth): Facebook credentials. The access
// token itself names the account: the same token signs in the same account.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential("facebook.com", accessToken, null);
    }
}
