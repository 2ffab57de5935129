// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing): an item for the
// on-device index. Nothing reads it.
package com.google.firebase.appindexing;

public final class Indexable {
    private Indexable() {
    }

    public static class Builder {
        public Builder setName(String name) {
            return this;
        }

        public Builder setDescription(String description) {
            return this;
        }

        public Builder setImage(String url) {
            return this;
        }

        public Builder setUrl(String url) {
            return this;
        }

        public Indexable build() {
            return new Indexable();
        }
    }
}
