// Stand-in for com.google.android.gms.games.snapshot.SnapshotMetadataChange of Google Play
// services: the metadata a commit sets; a value left unset keeps the stored one.
package com.google.android.gms.games.snapshot;

/**
 * Holds only description, played time and progress value; unlike Play services, its builder offers
 * no cover image.
 */
public class SnapshotMetadataChange {
    final String mDescription;
    final Long mPlayedTimeMillis;
    final Long mProgressValue;

    private SnapshotMetadataChange(Builder b) {
        mDescription = b.mDescription;
        mPlayedTimeMillis = b.mPlayedTimeMillis;
        mProgressValue = b.mProgressValue;
    }

    public static final class Builder {
        private String mDescription = null;
        private Long mPlayedTimeMillis = null;
        private Long mProgressValue = null;

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            mPlayedTimeMillis = playedTimeMillis;
            return this;
        }

        public Builder setProgressValue(long progressValue) {
            mProgressValue = progressValue;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(this);
        }
    }
}
