package com.jalnozo.lightspeed.downloader;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

/**
 * The download service DownloaderClientMarshaller.startDownloadService starts. Files are only
 * fetched behind the licence check, which nothing passes here: when every registered expansion
 * file is present the service reports STATE_COMPLETED (the activity then verifies them),
 * otherwise STATE_FAILED_UNLICENSED. Clients bind it and receive its state through the
 * messenger they hand over with onClientUpdated.
 */
public class LightspeedDownloaderService extends Service implements IDownloaderService {
    private static final String TAG = "LightspeedDownloaderService";

    private IStub mServiceStub;
    private Messenger mClient;
    private int mState = 0;

    /** Icon of the download notification on leanback devices; no download runs here to show one. */
    public static void setLeanbackIconResourceId(int resourceId) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mServiceStub = DownloaderServiceMarshaller.CreateStub(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceStub.getMessenger().getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkFiles();
        return START_NOT_STICKY;
    }

    private void checkFiles() {
        int status = DownloaderClientMarshaller.DOWNLOAD_REQUIRED;
        try {
            status = DownloaderClientMarshaller.getDownloadRequiredStatus(this);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "checkFiles " + e);
        }
        setState(status == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED ?
                IDownloaderClient.STATE_COMPLETED : IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    private void setState(int state) {
        mState = state;
        if (mClient != null) {
            try {
                mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
            } catch (RemoteException e) {
                Log.e(TAG, "client gone " + e);
            }
        }
    }

    public void requestPauseDownload() {
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    public void requestContinueDownload() {
        checkFiles();
    }

    /** FLAGS_DOWNLOAD_OVER_CELLULAR would allow mobile data; no download runs here. */
    public void setDownloadFlags(int flags) {
    }

    /** A (re)connected client is told the current state at once, if there is one yet. */
    public void onClientUpdated(Messenger clientMessenger) {
        mClient = clientMessenger;
        if (mState != 0) {
            setState(mState);
        }
    }
}
