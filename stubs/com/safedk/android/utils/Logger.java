// Stand-in for SafeDK's runtime logger (com.safedk.android.utils.Logger, injected by the SafeDK
// build plugin): does nothing.
package com.safedk.android.utils;

public class Logger {
    private Logger() {
    }

    public static void d(String message) {
    }
}
