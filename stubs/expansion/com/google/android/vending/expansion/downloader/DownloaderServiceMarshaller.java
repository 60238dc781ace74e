// Stand-in for DownloaderServiceMarshaller of the APK expansion-file downloader library
// (com.google.android.vending.expansion.downloader): carries IDownloaderService calls from a
// client to the download service as messages.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {
    private static final String TAG = "DownloaderService";

    private static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    private static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    private static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    private static final int MSG_CLIENT_UPDATED = 4;

    /** The client's end: each call becomes a message to the service's messenger. */
    public static IDownloaderService CreateProxy(final Messenger serviceMessenger) {
        // This proxy forwards only the four requests below, because its IDownloaderService has no
        // others; the library's proxy also carries requestAbortDownload and requestDownloadStatus.
        return new IDownloaderService() {
            private void send(int what, int arg1, Messenger replyTo) {
                Message msg = Message.obtain(null, what, arg1, 0);
                msg.replyTo = replyTo;
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.e(TAG, "send failed " + e);
                }
            }

            public void requestPauseDownload() {
                send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
            }

            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
            }

            public void setDownloadFlags(int flags) {
                send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
            }

            public void onClientUpdated(Messenger clientMessenger) {
                send(MSG_CLIENT_UPDATED, 0, clientMessenger);
            }
        };
    }

    /** The service's end: messages from clients become calls on the service. */
    public static IStub CreateStub(final IDownloaderService service) {
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_REQUEST_PAUSE_DOWNLOAD:
                        service.requestPauseDownload();
                        break;
                    case MSG_REQUEST_CONTINUE_DOWNLOAD:
                        service.requestContinueDownload();
                        break;
                    case MSG_SET_DOWNLOAD_FLAGS:
                        service.setDownloadFlags(msg.arg1);
                        break;
                    case MSG_CLIENT_UPDATED:
                        service.onClientUpdated(msg.replyTo);
                        break;
                }
            }
        });
        return new IStub() {
            public Messenger getMessenger() {
                return messenger;
            }

            // The service end is reached through onBind; there is nothing to connect.
            public void connect(Context c) {
            }

            public void disconnect(Context c) {
            }
        };
    }
}
