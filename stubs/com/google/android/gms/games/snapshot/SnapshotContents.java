// Stand-in for com.google.android.gms.games.snapshot.SnapshotContents (Google Play Games services, saved games).
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public interface SnapshotContents {
    byte[] readFully() throws IOException;

    boolean writeBytes(byte[] content);
}
