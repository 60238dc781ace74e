// Stand-in for IDownloaderClient of the APK expansion-file downloader library
// (com.google.android.vending.expansion.downloader): what the download service reports to the
// activity that shows the download.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    /** The states the service reports; the activity reads the others by number. */
    int STATE_CONNECTING = 3;
    int STATE_COMPLETED = 5;
    int STATE_PAUSED_BY_REQUEST = 7;
    int STATE_FAILED_UNLICENSED = 15;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
