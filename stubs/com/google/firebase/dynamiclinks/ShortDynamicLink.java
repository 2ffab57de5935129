// Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links): a shortened
// link. Shortening needs the link server, so the short link is the long link itself.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();
}
