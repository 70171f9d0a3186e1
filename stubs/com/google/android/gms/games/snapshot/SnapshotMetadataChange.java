// Stand-in for com.google.android.gms.games.snapshot.SnapshotMetadataChange (Google Play Games services).
// There is no cloud store here, so the change is not kept.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {

    public static final class Builder {
        public Builder() {
        }

        public Builder setDescription(String description) {
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }

    private SnapshotMetadataChange() {
    }
}
