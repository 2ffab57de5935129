// Stand-in for Firebase Auth (com.google.firebase:firebase-auth): Google credentials. The ID token
// itself names the account: the same token signs in the same account. A JWT ID token
// (header.payload.signature) gives the account its name and e-mail from its claims.
package com.google.firebase.auth;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        AuthCredential credential = new AuthCredential("google.com", idToken, null);
        String[] parts = idToken.split("\\.");
        if (parts.length == 3) {
            try {
                // Claims are read unchecked here; Firebase verifies the token's signature on its
                // server.
                byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE);
                JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
                credential.name = claims.optString("name", null);
                credential.email = claims.optString("email", null);
            } catch (IllegalArgumentException | JSONException e) {
                // not a JWT after all: an account without name and e-mail
            }
        }
        return credential;
    }
}
