// Stand-in for IStub of the APK expansion-file downloader library
// (com.google.android.vending.expansion.downloader): one end of a messenger connection.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
