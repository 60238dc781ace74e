/*
 * Drives MainActivity under Robolectric with an AudioSystem shadow reporting 48000 Hz and 256
 * frames, and a surface holder that returns a real Surface. Each test searches the engine log file
 * named by the "engine.log" property. The tests cover startup on a device that lists arm64, with
 * the engine calls checked in order; refusal without arm64; the error path when
 * NvSecureInterfaceUtil has no instance; leaving during the splash; finishing on pause unless a
 * fullscreen activity was just started; and the HUD text. runUntil advances the main looper in 50
 * ms steps while the startup threads run in real time.
 */
package com.jalnozo.forge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioSystem;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Surface;
import android.widget.TextView;

import com.jalnozo.nvsi.NvSecureInterfaceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The game screen with the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Audio.class)
public class MainActivityTest {

    /** The device's primary audio output, which Robolectric leaves unanswered. */
    @Implements(AudioSystem.class)
    public static class Audio {
        /**
         * These two values come back in the engine line "updateSlesDeviceData(256, 48000, ...)",
         * with the frame count first.
         */
        @Implementation protected static int getPrimaryOutputSamplingRate() { return 48000; }
        @Implementation protected static int getPrimaryOutputFrameCount() { return 256; }
    }

    /** The surface the device gives the game's SurfaceView (Robolectric's holder has none). */
    static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        /**
         * A SurfaceTexture gives the Surface real backing, so getSurface never returns null to the
         * activity.
         */
        final Surface surface = new Surface(new SurfaceTexture(0));
        @Override public Surface getSurface() { return surface; }
    }

    private File log;

    @Before
    public void engineLog() throws Exception {
        log = File.createTempFile("engine", ".log");
        System.setProperty("engine.log", log.getPath());
        // Registers a shared external storage directory for the activity to use during startup.
        ShadowEnvironment.addExternalDir("sdcard"); // the device's shared storage, home of the OBB dir
    }

    private String engine() throws Exception {
        // Lines are joined so indexOf can search the whole log in order and the full text can
        // serve as a failure message.
        return String.join("\n", Files.readAllLines(log.toPath()));
    }

    /** Runs the main looper while the startup threads work, until done() or 10 s. */
    private void runUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            // Each round advances the looper clock by 50 ms and then sleeps 20 ms of real time so
            // background threads can make progress. If 10 s pass without done(), the loop simply
            // ends and the test's own assertions fail.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsTheGameOnArm64() throws Exception {
        // Without this abi list the arm64 check fails, as refusesADeviceWithoutArm64 shows.
        ShadowSystemProperties.override("ro.product.cpu.abilist64", "arm64-v8a");
        MainActivity.mGPGSSignIn = new GoogleServicesSignIn("test", Robolectric.buildActivity(Activity.class).get(), 1);
        // Cleared so that the assertNotNull after startup proves startup set it.
        InputSystem.mInputManager = null;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The loading video shows state_loading, then the texts rotate at 20 s and every 10 s.
        TextView msg = a.findViewById(R.id.overlayMessage);
        assertEquals(a.getString(R.string.state_loading), msg.getText().toString());
        // Loading text at first, the cache text after 20 s, then back to loading after 10 s more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(a.getString(R.string.state_buildingcache), msg.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(a.getString(R.string.state_loading), msg.getText().toString());

        a.surfaceCreated(new Holder());
        runUntil(() -> engine().contains("nativeMainCreate"));
        // Reset so the static does not leak into other tests.
        MainActivity.mGPGSSignIn = null;

        String e = engine();
        int at = 0;
        // Each step must be found at or after the previous match, so a missing or out-of-order
        // step fails with the whole log in the message. The paths use the app's files dir, for
        // example files/preferences/config.
        for (String step : new String[] {"setSystemVersion(", "setEngineVersion(1.0, 1, 1, Forge, com.jalnozo.forge)",
                "setMainActivity(", "nvsiContextLoaded", "InputSystem.initInputSystem()",
                "setenv(FORGELIB_CONFIG_PATH, " + a.getFilesDir() + "/preferences/config, true)",
                "setPath(STORAGE_INTERNAL, 0, " + a.getFilesDir() + ")", "InputSystem.onStart()",
                "checkStartupProgress() = true", "updateSlesDeviceData(256, 48000, 2, 16, 16)", "nativeOnSndStart()",
                "nvidiaInitGPGS(com.jalnozo.forge.GoogleServicesSignIn", "googlePlayHasBeenInitialized()",
                "nativeGfxSetSplashTeardown()", "nativeMainCreate(en_US)"}) {
            int next = e.indexOf(step, at);
            assertTrue(step + " in order in\n" + e, next >= 0);
            at = next;
        }
        // The engine's first frame took the splash away; input devices were set up on the UI thread.
        assertNotNull(InputSystem.mInputManager);
        assertNull(a.findViewById(R.id.videoview));
        assertEquals("", msg.getText().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusesADeviceWithoutArm64() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.surfaceCreated(new Holder());
        // With no abi override the device is refused, and a dialog appears instead of the game.
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Unsupported device!", shadowOf(dialog).getMessage().toString());
        // Gives the background threads time to make any engine call, so the checks below would
        // catch one.
        Thread.sleep(300);
        assertFalse(engine().contains("checkStartupProgress"));
        assertFalse(engine().contains("nativeMainCreate"));
    }

    @Test
    public void nvsiErrorShowsAToastAndFinishes() throws Exception {
        // The singleton is static and shared across tests, so it is saved here and restored in
        // finally.
        Object kept = ReflectionHelpers.getStaticField(NvSecureInterfaceUtil.class, "instance");
        ReflectionHelpers.setStaticField(NvSecureInterfaceUtil.class, "instance", null); // no NVSI to hand the activity to
        try {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            a.surfaceCreated(new Holder());
            // The error path ends with the activity finishing, so runUntil waits for that.
            runUntil(a::isFinishing);
            assertEquals("NVSI Error", ShadowToast.getTextOfLatestToast());
        } finally {
            ReflectionHelpers.setStaticField(NvSecureInterfaceUtil.class, "instance", kept);
        }
    }

    @Test
    public void leavingDuringTheSplashCallsNoNativeBeforeTheLibraryLoads() throws Exception {
        // the splash is up and the library still loading when the user leaves
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        // surfaceCreated never ran, so the game library was never loaded, and teardown must make
        // neither of the two checked native calls.
        c.pause().stop().destroy();
        assertTrue(c.get().isFinishing());
        assertFalse(engine(), engine().contains("stopSlesDevice") || engine().contains("forceExit"));
    }

    @Test
    public void pauseFinishesUnlessAFullscreenActivityKeepsItOnce() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        a.surfaceCreated(new Holder()); // the game library loads and starts up
        runUntil(() -> engine().contains("setMainActivity("));
        // A back press during the game leaves the activity running.
        a.onBackPressed();
        assertFalse(a.isFinishing());

        Intent store = new Intent(Intent.ACTION_VIEW);
        // Started for result with request code 7 on the running activity.
        MainActivity.startFullscreenActivity(store, 7);
        assertEquals(store, shadowOf(a).getNextStartedActivityForResult().intent);
        // The first pause after a fullscreen start leaves the activity running.
        c.pause();
        assertFalse(a.isFinishing());

        // The second pause finishes it and sends stopSlesDevice and InputSystem.onPause to the
        // engine.
        c.resume().pause();
        assertTrue(a.isFinishing());
        assertTrue(engine().contains("MainActivity.stopSlesDevice()"));
        assertTrue(engine().contains("InputSystem.onPause()"));
    }

    @Test
    public void hudShowsQueuedAndPersistentThenSnippetThenFpsTextAndToasts() {
        // Cleared before the activity is built, so the persistent text shows up as soon as the
        // activity is created.
        MainActivity.g_instance = null;
        MainActivity.clearDebugPersistentText();
        MainActivity.addDebugPersistentText("Disk full");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Disk full\n", a.mOSDTextView.getText().toString());
        MainActivity.setDebugToastText("Autosaved");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Autosaved", ShadowToast.getTextOfLatestToast());

        MainActivity.addDebugPersistentText("DISK FULL");
        MainActivity.addDebugPersistentText("Low battery\n");
        a.setSnippetHUDtext("snippet");
        a.setDebugTextFps("60 fps");
        // "DISK FULL" adds no second line, and the trailing newline of "Low battery\n" is not
        // doubled. Persistent text comes first, then the snippet, then the fps text.
        assertEquals("Disk full\nLow battery\nsnippet\n60 fps", a.mOSDTextView.getText().toString());

        MainActivity.clearDebugPersistentText();
        a.setDebugTextFps("30 fps");
        // Once the persistent text is cleared, only the snippet and the fps text remain.
        assertEquals("snippet\n30 fps", a.mOSDTextView.getText().toString());

        a.setDebugFontStyle(10f, Color.RED, Color.BLACK);
        assertEquals(Color.RED, a.mOSDTextView.getCurrentTextColor());
        assertEquals(Color.BLACK, a.mOSDTextView.getShadowColor());
        // The 10 pt size is converted to pixels with the display metrics before it is compared
        // with the text size.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, 10f,
                a.getResources().getDisplayMetrics()), a.mOSDTextView.getTextSize(), 0.01f);
    }
}
