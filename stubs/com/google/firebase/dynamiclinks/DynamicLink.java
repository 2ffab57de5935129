// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links): the long link
// is <domainUriPrefix>/?link=…&apn=…&amv=…&st=…&sd=…&si=…, made from the builder's parameters.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class DynamicLink {
    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static final class Builder {
        private Uri link;
        private String domainUriPrefix = "";
        private AndroidParameters androidParameters;
        private SocialMetaTagParameters social;
        private Uri longLink;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            this.androidParameters = parameters;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            this.social = parameters;
            return this;
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            // Without setDomainUriPrefix the prefix stays empty and the link starts at "/" in this
            // stub, whereas Firebase's buildDynamicLink throws IllegalArgumentException when no
            // domain is set.
            String prefix = domainUriPrefix.endsWith("/") ? domainUriPrefix : domainUriPrefix + "/";
            Uri.Builder uri = Uri.parse(prefix).buildUpon();
            add(uri, "link", link == null ? null : link.toString());
            if (androidParameters != null) {
                Integer version = androidParameters.minimumVersion;
                add(uri, "apn", androidParameters.packageName);
                add(uri, "amv", version == null ? null : String.valueOf(version));
            }
            if (social != null) {
                add(uri, "st", social.title);
                add(uri, "sd", social.description);
                add(uri, "si", social.imageUrl == null ? null : social.imageUrl.toString());
            }
            return new DynamicLink(uri.build());
        }

        /** Completes at once; the short link is the long link (set, or built from parameters). */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            Uri shortLink = longLink != null ? longLink : buildDynamicLink().getUri();
            TaskCompletionSource<ShortDynamicLink> source = new TaskCompletionSource<>();
            source.setResult(() -> shortLink);
            return source.getTask();
        }

        private static void add(Uri.Builder uri, String name, String value) {
            if (value != null) {
                uri.appendQueryParameter(name, value);
            }
        }
    }

    public static final class AndroidParameters {
        final String packageName;
        final Integer minimumVersion;

        private AndroidParameters(Builder builder) {
            packageName = builder.packageName;
            minimumVersion = builder.minimumVersion;
        }

        public static final class Builder {
            private final String packageName;
            private Integer minimumVersion;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public Builder setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(this);
            }
        }
    }

    public static final class SocialMetaTagParameters {
        final String title;
        final String description;
        final Uri imageUrl;

        private SocialMetaTagParameters(Builder builder) {
            title = builder.title;
            description = builder.description;
            imageUrl = builder.imageUrl;
        }

        public static final class Builder {
            private String title;
            private String description;
            private Uri imageUrl;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(this);
            }
        }
    }
}
