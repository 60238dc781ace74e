// Stand-in for com.google.android.gms.games.snapshot.Snapshots of Google Play services (the
// saved-games server): snapshots live in an in-process store, by unique name. open hands out a
// copy, commitAndClose stores its bytes with the metadata change and the commit time,
// delete removes it. Every call answers at once; without a connected client it fails with
// SIGN_IN_REQUIRED.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Snapshots is an interface in Play services, but here it is a class that holds the store itself.
 * load ignores forceReload, where the library can bypass its cached snapshot data; open ignores
 * conflictPolicy, where the library uses it to settle conflicting versions. discardAndClose does
 * nothing, where the library also releases the open snapshot's contents.
 */
public class Snapshots {

    public static class LoadSnapshotsResult implements Result {
        private final Status mStatus;
        private final SnapshotMetadataBuffer mSnapshots;

        LoadSnapshotsResult(Status status, SnapshotMetadataBuffer snapshots) {
            mStatus = status;
            mSnapshots = snapshots;
        }

        public Status getStatus() {
            return mStatus;
        }

        public SnapshotMetadataBuffer getSnapshots() {
            return mSnapshots;
        }
    }

    public static class OpenSnapshotResult implements Result {
        private final Status mStatus;
        private final Snapshot mSnapshot;

        OpenSnapshotResult(Status status, Snapshot snapshot) {
            mStatus = status;
            mSnapshot = snapshot;
        }

        public Status getStatus() {
            return mStatus;
        }

        public Snapshot getSnapshot() {
            return mSnapshot;
        }
    }

    public static class CommitSnapshotResult implements Result {
        private final Status mStatus;
        private final SnapshotMetadata mMetadata;

        CommitSnapshotResult(Status status, SnapshotMetadata metadata) {
            mStatus = status;
            mMetadata = metadata;
        }

        public Status getStatus() {
            return mStatus;
        }

        public SnapshotMetadata getSnapshotMetadata() {
            return mMetadata;
        }
    }

    public static class DeleteSnapshotResult implements Result {
        private final Status mStatus;

        DeleteSnapshotResult(Status status) {
            mStatus = status;
        }

        public Status getStatus() {
            return mStatus;
        }
    }

    private static class Stored {
        SnapshotMetadata meta;
        byte[] bytes;
    }

    private final Map<String, Stored> mStore = new TreeMap<String, Stored>();

    public Snapshots() {
    }

    private static Status status(GoogleApiClient apiClient, boolean found) {
        if (!apiClient.isConnected())
            return new Status(Status.SIGN_IN_REQUIRED);
        return new Status(found ? Status.SUCCESS : Status.NOT_FOUND);
    }

    /** Lists every stored snapshot, by name. */
    public synchronized PendingResult<LoadSnapshotsResult> load(GoogleApiClient apiClient, boolean forceReload) {
        Status st = status(apiClient, true);
        ArrayList<SnapshotMetadata> items = new ArrayList<SnapshotMetadata>();
        if (st.isSuccess()) {
            for (Stored s : mStore.values())
                items.add(s.meta);
        }
        return new PendingResult<LoadSnapshotsResult>(new LoadSnapshotsResult(st, new SnapshotMetadataBuffer(items)));
    }

    /** The conflict policy has no part here: the store keeps one version of each snapshot. */
    public PendingResult<OpenSnapshotResult> open(GoogleApiClient apiClient, SnapshotMetadata metadata, int conflictPolicy) {
        return open(apiClient, metadata.getUniqueName(), false, conflictPolicy);
    }

    /** A snapshot opened with createIfNotFound for a new name is empty; it is stored at commit. */
    public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient apiClient, String fileName, boolean createIfNotFound, int conflictPolicy) {
        Stored s = mStore.get(fileName);
        Status st = status(apiClient, s != null || createIfNotFound);
        Snapshot snapshot = null;
        if (st.isSuccess())
            snapshot = new Snapshot(fileName, s != null ? s.bytes : new byte[0]);
        return new PendingResult<OpenSnapshotResult>(new OpenSnapshotResult(st, snapshot));
    }

    public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient apiClient, Snapshot snapshot, SnapshotMetadataChange change) {
        Status st = status(apiClient, true);
        SnapshotMetadata meta = null;
        if (st.isSuccess()) {
            Stored s = mStore.get(snapshot.mUniqueName);
            if (s == null) {
                s = new Stored();
                s.meta = new SnapshotMetadata(snapshot.mUniqueName, "", 0, 0, 0);
                mStore.put(snapshot.mUniqueName, s);
            }
            SnapshotMetadata old = s.meta;
            meta = new SnapshotMetadata(old.mUniqueName,
                    change.mDescription != null ? change.mDescription : old.mDescription,
                    change.mPlayedTimeMillis != null ? change.mPlayedTimeMillis : old.mPlayedTime,
                    change.mProgressValue != null ? change.mProgressValue : old.mProgressValue,
                    System.currentTimeMillis());
            s.meta = meta;
            s.bytes = snapshot.getSnapshotContents().readFully();
        }
        return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(st, meta));
    }

    /** Closing without a commit leaves the store as it was. */
    public void discardAndClose(GoogleApiClient apiClient, Snapshot snapshot) {
    }

    public synchronized PendingResult<DeleteSnapshotResult> delete(GoogleApiClient apiClient, SnapshotMetadata metadata) {
        Status st = status(apiClient, mStore.containsKey(metadata.getUniqueName()));
        if (st.isSuccess())
            mStore.remove(metadata.getUniqueName());
        return new PendingResult<DeleteSnapshotResult>(new DeleteSnapshotResult(st));
    }
}
