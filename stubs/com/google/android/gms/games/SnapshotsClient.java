// Stand-in for com.google.android.gms.games.SnapshotsClient (Google Play Games services, saved games),
// the members GPGS and SnapshotCoordinator call. There is no cloud store here: every call fails.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Each call hands back a task that has already failed before it returns, and open ignores its
 * arguments, so createIfNotFound true makes no snapshot here, unlike Play Games, which creates a
 * missing one.
 */
public class SnapshotsClient {

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        protected DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        protected SnapshotConflict(Snapshot snapshot, Snapshot conflictingSnapshot) {
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }
    }

    protected SnapshotsClient() {
    }

    private static <T> Task<T> failed() {
        return Tasks.forException(new ApiException(ApiException.SIGN_IN_REQUIRED));
    }

    public Task<DataOrConflict<Snapshot>> open(String fileName, boolean createIfNotFound) {
        return failed();
    }

    public Task<DataOrConflict<Snapshot>> open(SnapshotMetadata metadata) {
        return failed();
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        return failed();
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        return failed();
    }
}
