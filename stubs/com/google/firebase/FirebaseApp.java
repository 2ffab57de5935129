// Stand-in for Firebase core (com.google.firebase:firebase-common): holds the application
// Context that the other Firebase stand-ins need. FirebaseInitProvider fills it at start-up.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized: declare "
                    + "com.google.firebase.provider.FirebaseInitProvider in the manifest");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
