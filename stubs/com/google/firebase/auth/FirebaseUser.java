// Stand-in for Firebase Auth (com.google.firebase:firebase-auth): one account, kept in memory.
package com.google.firebase.auth;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.List;

public class FirebaseUser {
    final String uid;
    /** "password", "google.com" or "facebook.com". */
    final String provider;
    /** For "google.com" and "facebook.com", the token the account was made with. */
    final String token;
    final String email;
    String password;
    String displayName;
    Uri photoUrl;

    FirebaseUser(String uid, String provider, String token, String email, String password) {
        this.uid = uid;
        this.provider = provider;
        this.token = token;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    /** For Google and Facebook accounts, what the provider told (see AuthCredential), or null. */
    @Nullable
    public String getEmail() {
        return email;
    }

    @Nullable
    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public List<? extends UserInfo> getProviderData() {
        UserInfo info = () -> provider;
        return Collections.singletonList(info);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.nameSet) {
            displayName = request.displayName;
        }
        if (request.photoSet) {
            photoUrl = request.photoUri;
        }
        return FirebaseAuth.succeed(null);
    }

    public Task<Void> updatePassword(String password) {
        // Always succeeds here, even for Google or Facebook accounts; Firebase can demand a recent
        // sign-in and six characters.
        this.password = password;
        return FirebaseAuth.succeed(null);
    }

    /** Succeeds only for a credential of this account (and, for e-mail, its password). */
    public Task<Void> reauthenticate(AuthCredential credential) {
        if (!provider.equals(credential.provider)) {
            return FirebaseAuth.fail("This credential belongs to another account.");
        }
        if (provider.equals("password")) {
            if (!email.equalsIgnoreCase(credential.id)) {
                return FirebaseAuth.fail("This credential belongs to another account.");
            }
            if (!password.equals(credential.secret)) {
                return FirebaseAuth.fail("The password is wrong.");
            }
        } else if (!token.equals(credential.id)) {
            return FirebaseAuth.fail("This credential belongs to another account.");
        }
        return FirebaseAuth.succeed(null);
    }

    /** Removes the account; if it is signed in, signs out. */
    public Task<Void> delete() {
        // No recent-sign-in check here, which Firebase may demand.
        FirebaseAuth.getInstance().remove(this);
        return FirebaseAuth.succeed(null);
    }
}
