// Stand-in for com.google.android.gms.games.snapshot.Snapshot of Google Play services:
// an open snapshot, its name and its contents.
package com.google.android.gms.games.snapshot;

public class Snapshot {
    final String mUniqueName;
    private final SnapshotContents mContents;

    Snapshot(String uniqueName, byte[] bytes) {
        mUniqueName = uniqueName;
        mContents = new SnapshotContents(bytes);
    }

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }
}
