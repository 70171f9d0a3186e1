// Stand-in for com.google.android.gms.common.api.Scope (Google Play services): an OAuth scope.
// Nothing signs in here, so the scope's name is not kept.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String scopeUri) {
    }
}
