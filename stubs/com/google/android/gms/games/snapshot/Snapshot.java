// Stand-in for com.google.android.gms.games.snapshot.Snapshot (Google Play Games services, saved games).
package com.google.android.gms.games.snapshot;

public interface Snapshot {
    SnapshotMetadata getMetadata();

    SnapshotContents getSnapshotContents();
}
