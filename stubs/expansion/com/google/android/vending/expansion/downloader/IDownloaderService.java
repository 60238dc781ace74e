// Stand-in for IDownloaderService of the APK expansion-file downloader library
// (com.google.android.vending.expansion.downloader): the requests a client sends the download
// service.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** Hands the service the messenger it reports states to. */
    void onClientUpdated(Messenger clientMessenger);
}
