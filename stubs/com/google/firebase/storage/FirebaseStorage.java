// Stand-in for Firebase Storage (com.google.firebase:firebase-storage): objects are files under
// <app files folder>/firebase-storage/, no server. Needs FirebaseApp (FirebaseInitProvider).
package com.google.firebase.storage;

import android.net.Uri;

import com.google.firebase.FirebaseApp;

import java.io.File;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(root(), "");
    }

    /** "gs://bucket/path" or an https download URL ".../o/<path>"; the bucket is ignored. */
    public StorageReference getReferenceFromUrl(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (!"gs".equals(uri.getScheme()) && path != null && path.contains("/o/")) {
            path = path.substring(path.indexOf("/o/") + 3);
        }
        return getReference().child(path == null ? "" : path);
    }

    private static File root() {
        File files = FirebaseApp.getInstance().getApplicationContext().getFilesDir();
        return new File(files, "firebase-storage");
    }
}
