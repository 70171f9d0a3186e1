// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google Play services).
// Sign-in never succeeds: the silent sign-in fails with SIGN_IN_REQUIRED, and there is no sign-in
// screen, so getSignInIntent() hands out no Intent at all.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        return Tasks.forException(new ApiException(ApiException.SIGN_IN_REQUIRED));
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    public Intent getSignInIntent() {
        throw new UnsupportedOperationException("Google sign-in is not available in this build");
    }
}
