// Stand-in for Firebase Auth (com.google.firebase:firebase-auth): a sign-in proof from one
// provider ("password", "google.com" or "facebook.com").
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    /** The e-mail for "password", else the provider's token. */
    final String id;
    /** The password for "password", else null. */
    final String secret;
    /** For "google.com" and "facebook.com": name and e-mail as the provider tells them, or null. */
    String name;
    String email;

    AuthCredential(String provider, String id, String secret) {
        this.provider = provider;
        this.id = id;
        this.secret = secret;
    }
}
