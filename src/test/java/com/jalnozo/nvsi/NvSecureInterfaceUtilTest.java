/*
 * Tests the licence UI class under Robolectric by invoking its private methods through reflection,
 * as the native library would. Each test then checks the returned values, the dialogs on screen
 * and the lines the engine wrote to a log file. setUp must load the library, point the
 * "engine.log" property at a new file, build an activity and bind the singleton to it, in that
 * order, before any call. Every call idles the main looper, so work posted to the UI thread has
 * finished before a test asserts.
 */
package com.jalnozo.nvsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.FeatureInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.jalnozo.forge.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

/**
 * The licence/DRM UI. The nvsi stand-in does not drive this class, so each test plays the
 * native library's part by calling the private methods it calls, and reads what reached the
 * library from the engine stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public class NvSecureInterfaceUtilTest {

    /**
     * Cast to long where it is compared, because the reflective call returns a boxed Long, and an
     * Integer 2 would never equal Long 2.
     */
    private static final int CS_DO_NOT_ALLOW = 2;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private NvSecureInterfaceUtil nvsi;
    private File engineLog;

    @Before
    public void setUp() throws Exception {
        System.loadLibrary("nvsi");
        // A new file for each test, so the checks in engine() see only lines written during the
        // current test.
        engineLog = tmp.newFile("engine.log");
        System.setProperty("engine.log", engineLog.getPath());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        nvsi = NvSecureInterfaceUtil.getInstance();
        nvsi.setActivity(activity);
    }

    @After
    public void tearDown() {
        // Unset here so the property does not keep naming a file that TemporaryFolder deletes
        // after the test.
        System.clearProperty("engine.log");
    }

    /** Calls one of the private methods the native library calls, on the main looper's terms. */
    private Object call(String name, Object... args) throws Exception {
        // Matched by name and argument count only; invoke unboxes the arguments, so 1234L reaches
        // a long parameter and true a boolean one.
        for (Method m : NvSecureInterfaceUtil.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(nvsi, args);
                // Without this idle, dialogs shown or dismissed through posts to the main thread
                // would not yet have changed state when the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private String engine() throws Exception {
        // Reads the whole log, so contains() also matches lines from earlier calls in the same
        // test.
        return new String(Files.readAllBytes(engineLog.toPath()), "UTF-8");
    }

    private static String text(Dialog dialog, int id) {
        // Throws ClassCastException when the id is not a TextView, and NullPointerException when
        // no view has that id.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void shippedStringsKeepFakeModeOffAndGoogleFakeSignsNothing() throws Exception {
        assertEquals(false, call("isFakeLicenseCheckMode"));
        assertEquals(activity.getString(R.string.nvsi_google_public_key), call("getPublicKey"));
        assertEquals(activity.getString(R.string.nvsi_source_checksum), call("getSourceChecksum"));
        // The context-loaded notice must be in the log by now, after setUp and the three calls
        // above.
        assertTrue(engine().contains("engine: NvSecureInterfaceUtil.native_nvsiContextLoaded()"));

        assertEquals("", GoogleFake.fakePrivateKey);
        assertEquals("", GoogleFake.fakePubKey);
        GoogleFake.GoogleResponse made = GoogleFake.generateFakeResponse("key", 7L, "pkg", 0);
        assertEquals("", made.response);
        assertEquals("", made.signature);
    }

    @Test
    public void licenceCheckIsRefused() throws Exception {
        call("checkLicense", 1234L);
        // Status 2 is expected right after checkLicense, with an empty response and signature.
        assertEquals((long) CS_DO_NOT_ALLOW, call("getCallbackStatus"));
        assertEquals("", call("getLicenseCheckResponse"));
        assertEquals("", call("getLicenseCheckSignature"));
    }

    @Test
    public void spinnerThenFailureDialogWithItsButtons() throws Exception {
        // The dialogs below are checked with NVSI_FLAG_SHOW_UI set first.
        call("setUIFlags", NvSecureInterfaceUtil.NVSI_FLAG_SHOW_UI);
        call("showProgressDialog");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The spinner dialog uses fixed view ids: 1 for the progress bar and 2 for the title text.
        assertTrue(progress.findViewById(1) instanceof NvProgressBar);
        assertEquals(activity.getString(R.string.nvsi_waiting_dialog_title), text(progress, 2));

        // true with a code closes the spinner and opens a failure dialog whose message has the
        // code formatted into it.
        call("dismissProgressDialog", true, "E42");
        assertFalse(progress.isShowing());
        Dialog failure = ShadowDialog.getLatestDialog();
        // In the failure dialog, id 1 is the message and 11, 12 and 13 are the try-again, cancel
        // and settings buttons.
        assertEquals(activity.getString(R.string.nvsi_license_check_failure_message, "E42"),
                text(failure, 1));
        assertEquals(activity.getString(R.string.nvsi_error_dialog_button_tryagain), text(failure, 11));
        assertEquals(activity.getString(R.string.nvsi_error_dialog_button_cancel), text(failure, 12));
        assertEquals(activity.getString(R.string.nvsi_error_dialog_button_settings), text(failure, 13));

        // Settings opens the system settings and leaves the dialog open, so try-again can still be
        // pressed on it next.
        failure.findViewById(13).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        failure.findViewById(11).performClick();
        assertFalse(failure.isShowing());
        assertTrue(engine().contains("engine: NvSecureInterfaceUtil.nvsiForceRecheckEx(1)"));

        // A second failure dialog is needed to test cancel, because try-again closed the first
        // one.
        call("dismissProgressDialog", true, "E43");
        Dialog again = ShadowDialog.getLatestDialog();
        again.findViewById(12).performClick();
        assertFalse(again.isShowing());
        assertTrue(engine().contains("engine: NvSecureInterfaceUtil.native_nvsiCancelVerification()"));
    }

    @Test
    public void noSettingsButtonWithItsFlagAndNetworkFailureTexts() throws Exception {
        call("setUIFlags", NvSecureInterfaceUtil.NVSI_FLAG_SHOW_UI
                | NvSecureInterfaceUtil.NVSI_FLAG_NO_SETTINGS_BUTTON);
        // A failure dialog appears even though no spinner was shown first.
        call("dismissProgressDialog", true, "E7");
        Dialog failure = ShadowDialog.getLatestDialog();
        assertTrue(failure.findViewById(12) != null);
        // With NVSI_FLAG_NO_SETTINGS_BUTTON set, cancel stays and the settings button is left out.
        assertNull(failure.findViewById(13));

        call("showNetworkFailedToast");
        Dialog network = ShadowDialog.getLatestDialog();
        // The network-failure dialog replaces the open failure dialog rather than stacking on it.
        assertFalse(failure.isShowing());
        assertTrue(network.isShowing());
        assertEquals(activity.getString(R.string.nvsi_network_failure_message), text(network, 1));
    }

    @Test
    public void snippetsUniqueIdAndGpuClass() throws Exception {
        assertNull(call("getSnippetCode"));
        assertNull(call("getSnippetData"));

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1");
        Object first = call("getUniqueID");
        // The ID is stable for the same ANDROID_ID and changes when it changes ("a1" to "b2").
        assertEquals(first, call("getUniqueID"));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "b2");
        assertNotEquals(first, call("getUniqueID"));

        // The wifi feature is a decoy: only the name under the gpu.class prefix should come back.
        for (String name : new String[] {"android.hardware.wifi", "com.jalnozo.nvsi.gpu.class.k1"}) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = name;
            shadowOf(activity.getPackageManager()).addSystemAvailableFeature(feature);
        }
        assertEquals("com.jalnozo.nvsi.gpu.class.k1", call("getGPUClassFeature"));
    }
}
