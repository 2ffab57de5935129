// Stand-in for Firebase Auth (com.google.firebase:firebase-auth): Facebook credentials. The access
// token itself names the account: the same token signs in the same account. The Facebook SDK's
// current Profile, when one is set, gives the account its name.
package com.google.firebase.auth;

import com.facebook.Profile;

public class FacebookAuthProvider {
    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        AuthCredential credential = new AuthCredential("facebook.com", accessToken, null);
        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {
            credential.name = profile.getName();
        }
        return credential;
    }
}
