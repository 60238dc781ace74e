// Stand-in for DownloaderClientMarshaller of the APK expansion-file downloader library
// (com.google.android.vending.expansion.downloader): tells whether the registered expansion
// files are all present, starts the download service, and is the client's end of the messenger
// connection to it.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    /** The message a service sends its client for a new state (arg1). */
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    public static final String EXTRA_PENDING_INTENT = "EPI";

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * NO_DOWNLOAD_REQUIRED when every file registered with Helpers.addExtraExpansionFile is
     * found on the storage or Play Store paths, DOWNLOAD_REQUIRED otherwise.
     */
    public static int getDownloadRequiredStatus(Context context) throws NameNotFoundException {
        for (String name : Helpers.getExtraExpansionFiles()) {
            if (Helpers.getReadFile(context, name) == null) {
                return DOWNLOAD_REQUIRED;
            }
        }
        return NO_DOWNLOAD_REQUIRED;
    }

    /** Starts the service class of package pkg; the notification intent goes with it. */
    public static void startDownloadService(Context context, PendingIntent notificationClient,
                                            String pkg, String cls) {
        Intent intent = new Intent();
        intent.setClassName(pkg, cls);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
    }

    /**
     * The client's end: connect binds the service, hands its messenger to
     * client.onServiceConnected, and the states the service sends reach
     * client.onDownloadStateChanged on the main thread.
     */
    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private Context mContext;
            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                        client.onDownloadStateChanged(msg.arg1);
                    }
                }
            });
            private final ServiceConnection mConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                public void onServiceDisconnected(ComponentName name) {
                }
            };

            public Messenger getMessenger() {
                return mMessenger;
            }

            public void connect(Context c) {
                if (mContext == null) {
                    mContext = c;
                    c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_DEBUG_UNBIND);
                }
            }

            public void disconnect(Context c) {
                if (mContext != null) {
                    mContext.unbindService(mConnection);
                    mContext = null;
                }
            }
        };
    }
}
