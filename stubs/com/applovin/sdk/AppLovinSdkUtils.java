// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk): only the Size type of a loaded ad.
package com.applovin.sdk;

public class AppLovinSdkUtils {
    private AppLovinSdkUtils() {
    }

    /** A loaded ad's size: its height in dp. */
    public static class Size {
        /**
         * Height only; the SDK's Size also carries a width.
         */
        private final int height;

        public Size(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }
    }
}
