// Stand-in for com.google.android.gms.games.snapshot.SnapshotMetadataBuffer of Google Play
// services: the list of snapshots a load returned.
package com.google.android.gms.games.snapshot;

import java.util.List;

public class SnapshotMetadataBuffer {
    private final List<SnapshotMetadata> mItems;

    SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
        mItems = items;
    }

    public int getCount() {
        return mItems.size();
    }

    public SnapshotMetadata get(int position) {
        return mItems.get(position);
    }

    /** Nothing to free in the stand-in. */
    public void release() {
    }
}
