// Stand-in for com.google.android.gms.games.snapshot.SnapshotMetadata of Google Play services:
// what the saved-games store keeps about one snapshot.
package com.google.android.gms.games.snapshot;

/**
 * SnapshotMetadata is an interface in Play services, but here it is a class that holds fixed
 * values.
 */
public class SnapshotMetadata {
    final String mUniqueName;
    final String mDescription;
    final long mPlayedTime;
    final long mProgressValue;
    final long mLastModifiedTimestamp;

    SnapshotMetadata(String uniqueName, String description, long playedTime, long progressValue,
            long lastModifiedTimestamp) {
        mUniqueName = uniqueName;
        mDescription = description;
        mPlayedTime = playedTime;
        mProgressValue = progressValue;
        mLastModifiedTimestamp = lastModifiedTimestamp;
    }

    public String getUniqueName() {
        return mUniqueName;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getPlayedTime() {
        return mPlayedTime;
    }

    public long getProgressValue() {
        return mProgressValue;
    }

    public long getLastModifiedTimestamp() {
        return mLastModifiedTimestamp;
    }
}
