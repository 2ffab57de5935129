// Stand-in for Google Sign-In (com.google.android.gms:play-services-auth): no Google Play services
// and no sign-in screen. Whoever plays the account service answers the client's sign-in intent;
// the result's extras "id" and "idToken" are the chosen account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The result's account; with none (cancelled), the Task fails with ApiException. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(@Nullable Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        String id = data == null ? null : data.getStringExtra("id");
        if (id == null) {
            // Any result without "id" counts as cancelled here; real failures carry their own
            // status codes.
            source.setException(new ApiException(Status.RESULT_CANCELED));
        } else {
            source.setResult(new GoogleSignInAccount(id, data.getStringExtra("idToken")));
        }
        return source.getTask();
    }
}
