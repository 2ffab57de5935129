// Stand-in for Firebase Storage (com.google.firebase:firebase-storage): object metadata.
package com.google.firebase.storage;

public class StorageMetadata {
    private StorageMetadata() {
    }

    public static class Builder {
        /**
         * The content type is ignored here, unlike Firebase, which keeps it for getContentType.
         */
        public Builder setContentType(String contentType) {
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata();
        }
    }
}
