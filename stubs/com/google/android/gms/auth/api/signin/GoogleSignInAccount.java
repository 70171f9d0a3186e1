// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Play services).
// Nobody is ever signed in here, so no account object is ever created.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private GoogleSignInAccount() {
    }
}
