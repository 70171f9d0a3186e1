package com.jalrorel.game.montezuma2;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Serialises access to saved games per snapshot name: a name is open from open() until
 * commitAndClose(), discardAndClose() or setClosed(), a second open of an open name fails, and
 * waitForClosed() completes once the name is closed, one waiter at a time.
 */
public class SnapshotCoordinator {

    private static final SnapshotCoordinator instance = new SnapshotCoordinator();

    private final Set<String> opened = new HashSet<>();
    private final HashMap<String, List<TaskCompletionSource<Result>>> waiting = new HashMap<>();

    public static SnapshotCoordinator getInstance() {
        return instance;
    }

    private SnapshotCoordinator() {
    }

    /** Completes (with no result) when the name is not open; waiters are let through one by one. */
    public Task<Result> waitForClosed(String filename) {
        TaskCompletionSource<Result> source = new TaskCompletionSource<>();
        synchronized (this) {
            List<TaskCompletionSource<Result>> list = waiting.get(filename);
            if (list == null) {
                list = new ArrayList<>();
                waiting.put(filename, list);
            }
            list.add(source);
        }
        release(filename);
        return source.getTask();
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, SnapshotMetadata metadata) {
        String filename = metadata.getUniqueName();
        if (!markOpen(filename)) {
            return Tasks.forException(new IllegalStateException(filename + " is already open"));
        }
        return closeOnFailure(client.open(metadata), filename);
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open(SnapshotsClient client, String filename, boolean createIfNotFound) {
        if (!markOpen(filename)) {
            return Tasks.forException(new IllegalStateException(filename + " is already open"));
        }
        return closeOnFailure(client.open(filename, createIfNotFound), filename);
    }

    /** The name stays open until the commit has finished, whether it succeeded or not. */
    public Task<SnapshotMetadata> commitAndClose(SnapshotsClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        final String filename = snapshot.getMetadata().getUniqueName();
        if (!isOpen(filename)) {
            return Tasks.forException(new IllegalStateException(filename + " is not open"));
        }
        return client.commitAndClose(snapshot, change).addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
            @Override
            public void onComplete(Task<SnapshotMetadata> task) {
                setClosed(filename);
            }
        });
    }

    /**
     * Drops the changes of an open snapshot. With closeOnError the name is closed even when the
     * discard fails; otherwise only a successful discard closes it.
     */
    public Task<Void> discardAndClose(SnapshotsClient client, Snapshot snapshot, final boolean closeOnError) {
        if (snapshot == null) {
            return Tasks.forException(new IllegalArgumentException("no snapshot to discard"));
        }
        final String filename = snapshot.getMetadata().getUniqueName();
        if (!isOpen(filename)) {
            return Tasks.forException(new IllegalStateException(filename + " is not open"));
        }
        return client.discardAndClose(snapshot).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (closeOnError || task.isSuccessful()) {
                    setClosed(filename);
                }
            }
        });
    }

    public void setClosed(String filename) {
        synchronized (this) {
            opened.remove(filename);
        }
        release(filename);
    }

    private synchronized boolean isOpen(String filename) {
        return opened.contains(filename);
    }

    private synchronized boolean markOpen(String filename) {
        return opened.add(filename);
    }

    private <T> Task<T> closeOnFailure(Task<T> task, final String filename) {
        return task.addOnCompleteListener(new OnCompleteListener<T>() {
            @Override
            public void onComplete(Task<T> t) {
                if (!t.isSuccessful()) {
                    setClosed(filename);
                }
            }
        });
    }

    /**
     * Completes waiters while the name is closed. A waiter that opens the name at once keeps the
     * others waiting for the next close.
     */
    private void release(String filename) {
        while (true) {
            TaskCompletionSource<Result> next;
            synchronized (this) {
                List<TaskCompletionSource<Result>> list = waiting.get(filename);
                if (opened.contains(filename) || list == null || list.isEmpty()) {
                    return;
                }
                next = list.remove(0);
            }
            next.setResult(null);
        }
    }
}
