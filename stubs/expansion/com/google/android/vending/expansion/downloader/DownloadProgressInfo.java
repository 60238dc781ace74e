// Stand-in for DownloadProgressInfo of the APK expansion-file downloader library
// (com.google.android.vending.expansion.downloader): one progress report of a download.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    /** Bytes in all files and bytes received so far. */
    public long mOverallTotal;
    public long mOverallProgress;
    /** Milliseconds left. */
    public long mTimeRemaining;
    /** Kilobytes per second. */
    public float mCurrentSpeed;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining,
                                float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}
