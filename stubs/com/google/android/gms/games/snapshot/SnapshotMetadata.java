// Stand-in for com.google.android.gms.games.snapshot.SnapshotMetadata (Google Play Games services, saved games).
package com.google.android.gms.games.snapshot;

public interface SnapshotMetadata {
    String getUniqueName();

    long getLastModifiedTimestamp();
}
