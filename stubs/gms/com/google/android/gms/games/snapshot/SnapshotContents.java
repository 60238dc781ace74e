// Stand-in for com.google.android.gms.games.snapshot.SnapshotContents of Google Play services:
// the bytes of an open snapshot, kept in memory until the snapshot is committed.
package com.google.android.gms.games.snapshot;

public class SnapshotContents {
    private byte[] mBytes;

    SnapshotContents(byte[] bytes) {
        mBytes = bytes;
    }

    public byte[] readFully() {
        return mBytes.clone();
    }

    public void writeBytes(byte[] content) {
        mBytes = content.clone();
    }
}
