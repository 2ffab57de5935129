// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config): nothing is fetched,
// so every key has the static default (0 for a long).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private FirebaseRemoteConfig() {
    }

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public long getLong(String key) {
        return 0L;
    }
}
