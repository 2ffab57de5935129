// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): events go nowhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Only a few of the real Event and Param constants are here, and getInstance ignores its Context.
 */
public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static final class Event {
        public static final String ADD_TO_WISHLIST = "add_to_wishlist";
        public static final String SHARE = "share";

        private Event() {
        }
    }

    public static final class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";

        private Param() {
        }
    }

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** Does nothing. */
    public void logEvent(String name, Bundle params) {
    }
}
