// Stand-in for the AppLovin SDK (com.applovin:applovin-sdk): only the Size type of a loaded ad.
package com.applovin.sdk;

public class AppLovinSdkUtils {
    private AppLovinSdkUtils() {
    }

    /** A size in dp. */
    public static class Size {
        private final int width;
        private final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
