// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): the sign-in API of a
// GoogleApiClient. Signing out answers success at once: the stand-in keeps no signed-in account.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();
    public static final GoogleSignInApi GoogleSignInApi =
            client -> new PendingResult<>(Status.RESULT_SUCCESS);

    private Auth() {
    }
}
