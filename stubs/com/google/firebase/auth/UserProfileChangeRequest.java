// Stand-in for Firebase Auth (com.google.firebase:firebase-auth): a change of name and/or photo.
package com.google.firebase.auth;

import android.net.Uri;

public class UserProfileChangeRequest {
    final boolean nameSet;
    final String displayName;
    final boolean photoSet;
    final Uri photoUri;

    private UserProfileChangeRequest(Builder builder) {
        nameSet = builder.nameSet;
        displayName = builder.displayName;
        photoSet = builder.photoSet;
        photoUri = builder.photoUri;
    }

    public static class Builder {
        private boolean nameSet;
        private String displayName;
        private boolean photoSet;
        private Uri photoUri;

        public Builder setDisplayName(String displayName) {
            this.nameSet = true;
            this.displayName = displayName;
            return this;
        }

        public Builder setPhotoUri(Uri photoUri) {
            this.photoSet = true;
            this.photoUri = photoUri;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(this);
        }
    }
}
