// Stand-in for com.google.android.gms.drive.Drive (Google Play services): the app-folder scope GPGS requests.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Scope SCOPE_APPFOLDER = new Scope("drive.appdata");

    private Drive() {
    }
}
