/*
 * Runs the download activity against a fake download service. A plain IDownloaderService that
 * records each call by name is wrapped in the library's marshaller stub and returned as the binder
 * for binds to LightspeedDownloaderService. Calls from the activity's buttons therefore arrive as
 * messages on the main looper, which is why each click is followed by idling it. The tests push
 * download states and progress straight into the activity's callbacks, then read back the
 * dashboard's texts, bar and visibility.
 */
package com.jalnozo.lightspeed.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.jalnozo.forge.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The download dashboard past the licence gate: the test plays the download service, whose
 * states and progress reach the activity and which records what the buttons ask of it.
 */
@RunWith(RobolectricTestRunner.class)
public class LightspeedDownloaderActivityTest {

    /** The smallest downloader: nothing beyond the abstract members. */
    public static class Dashboard extends LightspeedDownloaderActivity {
        /**
         * Fixed resources and a constant key satisfy the abstract members, and debugLog discards
         * its text.
         */
        public int getImageResource() { return R.drawable.splash; }
        public int getLeanbackIcon() { return R.drawable.icon; }
        public String getPublicKey() { return "key"; }
        public Class<? extends Activity> getMainActivityClass() { return Activity.class; }
        public void debugLog(String text) { }
    }

    /**
     * Order matters here: the second test compares the whole list.
     */
    private final List<String> calls = new ArrayList<>();
    private Application app;
    private Dashboard a;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IDownloaderService service = new IDownloaderService() {
            public void requestPauseDownload() { calls.add("pause"); }
            public void requestContinueDownload() { calls.add("continue"); }
            public void setDownloadFlags(int flags) { calls.add("flags " + flags); }
            public void onClientUpdated(Messenger client) { calls.add("client"); }
        };
        // The system hands the bound service's messenger to the activity's client stub.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LightspeedDownloaderService.class),
                DownloaderServiceMarshaller.CreateStub(service).getMessenger().getBinder());
        a = Robolectric.buildActivity(Dashboard.class).setup().get();
        // Calling initializeDownloadUI after setup builds the dashboard and the service client;
        // the idle then delivers the onClientUpdated message, which is recorded as "client".
        a.initializeDownloadUI();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private ProgressBar bar() {
        return a.findViewById(R.id.progressBar);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    @Test
    public void statesAndProgressUpdateTheDashboard() {
        assertTrue("the client registered with the service", calls.contains("client"));
        a.onDownloadStateChanged(3); // connecting
        assertEquals(app.getString(R.string.state_connecting), text(R.id.statusText));
        // While connecting, the bar has no known size, so it is indeterminate.
        assertTrue(bar().isIndeterminate());
        assertEquals(app.getString(R.string.Pause), text(R.id.pauseButton));

        a.onDownloadStateChanged(4); // downloading
        assertEquals(app.getString(R.string.state_downloading), text(R.id.statusText));
        // Total is 4 MiB with 1 MiB done, and the bar is scaled down by 2^8: (4 << 20) >> 8 = 4 <<
        // 12. Progress is 1 of 4, which shows as 25%. 65000 ms remaining shows as 1:05, and the
        // speed prints with two decimals.
        a.onDownloadProgress(new DownloadProgressInfo(4L << 20, 1L << 20, 65000, 512.5f));
        assertFalse(bar().isIndeterminate());
        assertEquals(4 << 12, bar().getMax());
        assertEquals(1 << 12, bar().getProgress());
        assertEquals("25%", text(R.id.progressAsPercentage));
        assertEquals("1.00MB / 4.00MB", text(R.id.progressAsFraction));
        assertEquals("512.50 KB/s", text(R.id.progressAverageSpeed));
        assertEquals("Time remaining: 1:05", text(R.id.progressTimeRemaining));

        a.onDownloadStateChanged(7); // paused by request
        assertEquals(app.getString(R.string.state_paused), text(R.id.statusText));
        assertEquals(app.getString(R.string.Resume), text(R.id.pauseButton));

        a.onDownloadStateChanged(19); // failed: Quit, progress hidden, later states ignored
        assertEquals(app.getString(R.string.state_failed), text(R.id.statusText));
        assertEquals(app.getString(R.string.Quit), text(R.id.pauseButton));
        assertEquals(View.GONE, bar().getVisibility());
        // After failure, a downloading state leaves the status text unchanged.
        a.onDownloadStateChanged(4);
        assertEquals(app.getString(R.string.state_failed), text(R.id.statusText));
    }

    @Test
    public void pauseResumeAndCellularApprovalReachTheService() {
        a.onDownloadStateChanged(4);
        // The first click sends pause and flips the label to Resume; the second click sends
        // continue and flips it back.
        click(R.id.pauseButton);
        assertEquals(app.getString(R.string.Resume), text(R.id.pauseButton));
        click(R.id.pauseButton);
        assertEquals(app.getString(R.string.Pause), text(R.id.pauseButton));

        a.onDownloadStateChanged(8); // needs approval to use the cellular network
        assertEquals(app.getString(R.string.state_paused_cellular), text(R.id.statusText));
        // Waiting for cellular approval hides the dashboard and shows the approval panel instead.
        assertEquals(View.GONE, a.findViewById(R.id.downloaderDashboard).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.approveCellular).getVisibility());
        // Resuming over cellular sets the cellular download flag and then asks to continue, giving
        // the last two entries below.
        click(R.id.resumeOverCellular);
        assertEquals(View.GONE, a.findViewById(R.id.approveCellular).getVisibility());

        // The full call sequence is client registration, pause, continue, then the cellular flag
        // and continue.
        assertEquals(List.of("client", "pause", "continue",
                "flags " + IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, "continue"), calls);
    }
}
