// Stand-in for com.google.android.gms.common.api.Result (Google Play services); used only as a type argument.
package com.google.android.gms.common.api;

public interface Result {
}
