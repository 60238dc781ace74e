/*
 * Exercises each path through the NvidiaGPGS sign-in activity. The paths are: an online sign-in
 * that publishes the GPGS managers on MainActivity and syncs the save folder, a failed connect, a
 * connect resolved through the sign-in screen's result, the offline retry dialog, the .nogpgs
 * marker, and the secret options menu opened by a key combination. setUp resets process-wide
 * statics (the menu registry, the static context, the external storage field) and empties the
 * snapshot store. tearDown clears the static managers, so each test behaves like a new process.
 * Most tests end in waitForSplash, which passes only once the activity has started
 * NvidiaSplashVideoActivity and is finishing.
 */
package com.jalnozo.forge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Sign-in and the secret options menu, through NvidiaGPGS as ForgeDownloaderActivity starts it.
 * Online or offline is the app's own connectivity check, played with Robolectric's ConnectivityManager.
 */
@RunWith(RobolectricTestRunner.class)
public class NvidiaGPGSTest {

    private Application app;
    /**
     * This is the save folder the tests expect sign-in to pass to the save manager, under the
     * app's external files dir.
     */
    private File saveDir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard"); // the device's shared storage, home of the OBB dir
        // Online is the default; the offline test switches it off before it builds the activity.
        online(true);
        saveDir = new File(app.getExternalFilesDir(null), "saveData");
        // every app run is a new process: the static menu registry and context start empty
        Field items = NvidiaGPGS.OptionsMenu.class.getDeclaredField("menuItems");
        // menuItems is a private static list. Clearing it through reflection keeps entries
        // registered by an earlier test out of this test's menu.
        items.setAccessible(true);
        ((List<?>) items.get(null)).clear();
        NvidiaGPGS.setContext(null);
        // Resetting the static storage field keeps a value set by an earlier test from carrying
        // over.
        PreferencesManager.externalStorage = null;
        // A separate client is connected only to empty the snapshot store shared by every test.
        GoogleApiClient c = new GoogleApiClient.Builder(app).build();
        c.connect();
        SaveGameManagerTest.clearCloud(c);
    }

    @After
    public void tearDown() {
        // The managers are statics on MainActivity, and stale values would decide the next test's
        // waitFor and assertNull checks.
        MainActivity.mGPGSSignIn = null;
        MainActivity.mGPGSSaveGameManager = null;
        MainActivity.mGPGSAchievementsManager = null;
    }

    void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When on, the device has a connected Wi-Fi network; when off, there is no active network
        // at all.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Reuses SaveGameManagerTest's polling: up to 500 rounds of idling the main looper and
        // sleeping 20 ms, then a final assert.
        SaveGameManagerTest.waitFor(done);
    }

    static void waitForSplash(NvidiaGPGS gpgs) throws Exception {
        // Polls until another activity has been started and this one is finishing, then checks
        // that the started one is the splash video.
        waitFor(() -> shadowOf(gpgs).peekNextStartedActivity() != null && gpgs.isFinishing());
        Intent next = shadowOf(gpgs).getNextStartedActivity();
        assertEquals(NvidiaSplashVideoActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A save the game left in the save folder, not yet in the cloud. */
    void localSave(String name) throws Exception {
        saveDir.mkdirs();
        Files.write(new File(saveDir, name).toPath(), "data".getBytes());
        // A cloudTime of 0 marks the save as never uploaded; the online test waits until it
        // becomes nonzero.
        Files.write(new File(saveDir, name + ".meta").toPath(), new JSONObject().put("subdir", "")
                .put("progress", 1).put("cloudTime", 0).toString().getBytes());
    }

    static int cloudCount(GoogleApiClient c) {
        // A forced reload makes the count reflect the store as it is now, and the buffer is
        // released once it is counted.
        SnapshotMetadataBuffer b = Games.Snapshots.load(c, true).await(1, TimeUnit.SECONDS).getSnapshots();
        int n = b.getCount();
        b.release();
        return n;
    }

    /** The secret options menu, once shown (other screens may show dialogs meanwhile). */
    AlertDialog menu() {
        // The dialog is matched by its options_menu title rather than taken as the latest one,
        // because other screens can show dialogs after the menu.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && app.getString(R.string.options_menu).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                return (AlertDialog) d;
        return null;
    }

    void keys(NvidiaGPGS gpgs, int action, int... codes) {
        // Each code is sent as its own KeyEvent with the given action, in the order given.
        for (int code : codes)
            gpgs.dispatchKeyEvent(new KeyEvent(action, code));
    }

    @Test
    public void onlineSignInPublishesManagersAndSyncsSaveFolder() throws Exception {
        localSave("online.sav");
        // setup() runs the activity through create, start and resume, which begins sign-in.
        NvidiaGPGS gpgs = Robolectric.buildActivity(NvidiaGPGS.class).setup().get();
        waitFor(() -> MainActivity.mGPGSSignIn != null);

        GoogleServicesSignIn signIn = MainActivity.mGPGSSignIn;
        assertTrue(signIn.getApiClient().isConnected());
        assertNotNull(signIn.getPlayerId());
        assertNotNull(MainActivity.mGPGSAchievementsManager);
        assertNotNull(MainActivity.mGPGSSaveGameManager);
        // Sign-in points pdrivePath at the save folder, which is the folder the manager syncs.
        assertEquals(saveDir.getAbsolutePath(), PreferencesManager.pdrivePath);
        // the manager syncs PreferencesManager.pdrivePath: the local save reaches the cloud
        waitFor(() -> new JSONObject(new String(Files.readAllBytes(new File(saveDir, "online.sav.meta").toPath())))
                .getLong("cloudTime") != 0);
        waitForSplash(gpgs);
    }

    @Test
    public void failedSignInGoesOnToSplash() throws Exception {
        // The next connect fails (false here, true in the resolved test). The activity then
        // publishes no managers and still moves on to the splash.
        GoogleApiClient.failNextConnect(false);
        NvidiaGPGS gpgs = Robolectric.buildActivity(NvidiaGPGS.class).setup().get();
        waitForSplash(gpgs);
        assertNull(MainActivity.mGPGSSignIn);
        assertNull(MainActivity.mGPGSSaveGameManager);
    }

    @Test
    public void resolvedSignInConnectsAfterTheSignInScreen() throws Exception {
        GoogleApiClient.failNextConnect(true);
        NvidiaGPGS gpgs = Robolectric.buildActivity(NvidiaGPGS.class).setup().get();
        // The resolution is launched for a result, and the test waits for it before it reads any
        // other started activity.
        waitFor(() -> shadowOf(gpgs).peekNextStartedActivityForResult() != null);
        Intent resolution = shadowOf(gpgs).getNextStartedActivityForResult().intent;
        // The same launch also sits in the plain started-activity queue; taking it out leaves the
        // splash as the next entry for waitForSplash.
        shadowOf(gpgs).getNextStartedActivity();
        assertNull("no game flow while the sign-in screen is up", MainActivity.mGPGSSignIn);

        // Delivering RESULT_OK for the resolution intent finishes sign-in before this call
        // returns, so the managers are set straight after.
        shadowOf(gpgs).receiveResult(resolution, android.app.Activity.RESULT_OK, null);
        assertNotNull(MainActivity.mGPGSSignIn);
        assertTrue(MainActivity.mGPGSSignIn.getApiClient().isConnected());
        waitForSplash(gpgs);
    }

    @Test
    public void offlineDialogRetriesThenPlaysOffline() throws Exception {
        online(false);
        NvidiaGPGS gpgs = Robolectric.buildActivity(NvidiaGPGS.class).setup().get();
        // The first offline dialog offers Retry on its neutral button.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.gpgs_offline_msg), shadowOf(first).getMessage().toString());
        assertEquals(app.getString(R.string.gpgs_offline_retry), first.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // Retrying while still offline brings up a second dialog, whose negative button plays
        // offline.
        first.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.gpgs_offline_play), second.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForSplash(gpgs);
        assertNull(MainActivity.mGPGSSignIn);
    }

    @Test
    public void noGpgsMarkerSkipsSignIn() throws Exception {
        app.getExternalFilesDir(null).mkdirs();
        // The .nogpgs marker in the external files dir makes the activity skip sign-in entirely.
        new File(app.getExternalFilesDir(null), ".nogpgs").createNewFile();
        NvidiaGPGS gpgs = Robolectric.buildActivity(NvidiaGPGS.class).setup().get();
        waitForSplash(gpgs);
        assertNull(MainActivity.mGPGSSignIn);
    }

    @Test
    public void secretMenuListsSortedEntriesAndContinueGoesOn() throws Exception {
        // ForgeDownloaderActivity registers "validate" before it starts NvidiaGPGS
        app.getExternalFilesDir(null).mkdirs();
        // The .nodownloader marker lets ForgeDownloaderActivity skip downloading, and create()
        // alone registers its menu entry.
        new File(app.getExternalFilesDir(null), ".nodownloader").createNewFile();
        Robolectric.buildActivity(ForgeDownloaderActivity.class).create();

        NvidiaGPGS gpgs = Robolectric.buildActivity(NvidiaGPGS.class).setup().get();
        // the four keys must be down together: a released key breaks the combination
        keys(gpgs, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        // Up is released before the other three keys go down, so those presses do not complete the
        // combination and no toast appears yet.
        keys(gpgs, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
        keys(gpgs, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_Y);
        assertNull(ShadowToast.getTextOfLatestToast());
        // Pressing Up again while L1, R1 and Y are still down completes the combination and shows
        // the purge toast.
        keys(gpgs, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(app.getString(R.string.purge_cloud_toast), ShadowToast.getTextOfLatestToast());

        waitFor(() -> menu() != null);
        AlertDialog menu = menu();
        // The entries are sorted: continue, then flush cloud, then the validate entry registered
        // by the downloader.
        assertArrayEquals(new CharSequence[] {app.getString(R.string.options_menu_continue),
                app.getString(R.string.options_menu_flushcloud), app.getString(R.string.options_menu_validate)},
                shadowOf(menu).getItems());
        // Item 0 is continue, which leads on to the splash.
        shadowOf(menu).clickOnItem(0);
        waitForSplash(gpgs);
    }

    @Test
    public void secretMenuFlushCloudPurgesEverySave() throws Exception {
        localSave("flush.sav");
        // an earlier sign-in screen of this process, which went on without sign-in, registered the entries
        File noGpgs = new File(app.getExternalFilesDir(null), ".nogpgs");
        noGpgs.createNewFile();
        Robolectric.buildActivity(NvidiaGPGS.class).setup();
        // The marker is deleted before the second activity, so that one signs in and its sync
        // uploads flush.sav.
        noGpgs.delete();
        NvidiaGPGS gpgs = Robolectric.buildActivity(NvidiaGPGS.class).setup().get();
        keys(gpgs, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_BUTTON_L1,
                KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_Y);
        waitFor(() -> menu() != null);
        GoogleApiClient client = MainActivity.mGPGSSignIn.getApiClient();
        assertEquals("the sign-in sync uploaded the save", 1, cloudCount(client));

        shadowOf(menu()).clickOnItem(1);   // flush cloud
        waitForSplash(gpgs);
        // The cloud snapshot and the local file are polled because their removal can finish after
        // the splash has started.
        waitFor(() -> cloudCount(client) == 0 && !new File(saveDir, "flush.sav").exists());
    }
}
