// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): the client's sign-in
// intent, for whoever plays the account service (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }
}
