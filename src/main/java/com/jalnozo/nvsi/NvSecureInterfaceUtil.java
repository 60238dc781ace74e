/*
 * Connects a native licensing layer to Android. It reads keys, a checksum and message strings from
 * the host app's resources, then runs a license check either through the licensing library's
 * LicenseChecker or by generating a response locally. It also shows full-screen progress, failure
 * and warning dialogs. setActivity must run before anything else, since every other method reads
 * the stored activity, and it calls native_nvsiContextLoaded only after all fields are filled. A
 * check leaves its outcome in licenseCheckResponse, licenseCheckSignature and callbackStatus,
 * which the private getters return. Dialogs are built in code and posted to the main thread
 * through mainHandler, and their buttons call back into the native methods declared at the end.
 */
package com.jalnozo.nvsi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.UUID;

/**
 * There is one shared instance holding mutable fields, so a second setActivity call replaces the
 * activity and reloads keys and strings for every caller.
 */
public class NvSecureInterfaceUtil {
    final private String TAG = "NVSI";

    /**
     * These are the values callbackStatus takes. The real check sets CS_PENDING while the library
     * works, and then the callback sets CS_ALLOW, CS_DO_NOT_ALLOW or CS_ERROR. The fake check sets
     * CS_ALLOW at once.
     */
    final private int CS_NOT_CONNECTED = -4;
    final private int CS_TIMEOUT = -3;
    final private int CS_ERROR = -2;
    final private int CS_EXCEPTION = -1;
    final private int CS_PENDING = 0;
    final private int CS_ALLOW = 1;
    final private int CS_DO_NOT_ALLOW = 2;

    // NvSiStatus
    final public static int NVSI_OK                        = 0;
    final public static int NVSI_PENDING                   = 1;
    final public static int NVSI_INVALID                   = 2;
    final public static int NVSI_JNI_NOT_INITIALIZED       = 3;
    final public static int NVSI_PAUSED                    = 4;
    final public static int NVSI_SERVER_ERROR              = 5;
    final public static int NVSI_SERVER_TIMEOUT            = 6;
    final public static int NVSI_HTTP_REQUEST_EXCEPTION    = 7;
    final public static int NVSI_BAD_PARAMETER             = 8;
    final public static int NVSI_OUT_OF_MEMORY             = 9;
    final public static int NVSI_HARDWARE_CHANNEL_FAILURE  = 10;
    final public static int NVSI_SNIPPET_CODE_MISSING_OR_INVALID  = 11;
    final public static int NVSI_SNIPPET_CODE_READY        = 12;
    final public static int NVSI_NOT_SUPPORTED             = 13;
    final public static int NVSI_THREADING_VIOLATION       = 14;
    final public static int NVSI_TTL_ABOUT_TO_EXPIRE       = 15;
    final public static int NVSI_NETWORK_IS_NOT_REACHABLE  = 16;
    final public static int NVSI_USER_GAVE_UP_VERIFICATION = 17;
    final public static int NVSI_INIT_NOT_CALLED           = 18;

    //NvSecureInterfaceUIFlags
    final public static int NVSI_FLAG_NO_UI = 0;
    /**
     * These are bit flags, tested with AND in buildAlertDialog. For example, 3 (SHOW_UI |
     * NO_SETTINGS_BUTTON) drops the settings button and gives focus to try again. NVSI_FLAG_NO_UI
     * is 0, so it adds no bit.
     */
    final public static int NVSI_FLAG_SHOW_UI = 1;
    final public static int NVSI_FLAG_NO_SETTINGS_BUTTON = 2;

    /**
     * This stays null until setActivity runs, so calling any other instance method first throws
     * NullPointerException.
     */
    private Activity activity = null;
    /**
     * Each dialog field holds at most one live dialog. Every show path dismisses the previous
     * dialog before creating a new one, and cleanup dismisses whichever ones exist.
     */
    private Dialog progressDialog = null;
    private Dialog errorDialog = null;
    private Dialog fakeModeWarningDialog = null;

    /**
     * publicKey holds the app key from resources, or GoogleFake.fakePubKey in fake mode.
     * privateKey is read only by the fake branch of checkLicense.
     */
    private String publicKey = "";
    private String privateKey = "";

    private String licenseCheckFailedTitle;
    private String licenseCheckFailedMessage;
    private String networkFailedTitle;
    private String networkFailedMessage;
    private String fakeModeWarningMessage;
    private Handler mainHandler;
    private ServerManagedPolicy licenseCheckPolicy;
    private LicenseChecker mChecker;
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private byte[] snippetBytes;
    private String sourceChecksum = "";
    /**
     * Decided once in setActivity; it picks the branch in checkLicense.
     */
    private boolean fakeLicenseCheckMode = false;
    /**
     * uiFlags and sharedSegSize are kept so that the try again and continue buttons can repeat a
     * native call with the same values.
     */
    private int uiFlags = NVSI_FLAG_NO_UI;
    private int sharedSegSize = 0;
    /**
     * This is volatile so that a write from the license callback, which may run on another thread,
     * is seen by readers of getCallbackStatus.
     */
    private volatile long callbackStatus;

    /**
     * These are placeholders; each check path overwrites both.
     */
    private String licenseCheckResponse = "Google response";
    private String licenseCheckSignature = "Google signature";

    // Unique ID
    private String uniqueID = null;

    /**
     * Starts as "unknown" and keeps the last match found by getGPUClassFeature from one call to
     * the next.
     */
    private String gpuClass = "unknown";

    /**
     * The instance is created when the class loads, and the private constructor makes getInstance
     * the only way to reach it.
     */
    private static NvSecureInterfaceUtil instance = new NvSecureInterfaceUtil();

    private NvSecureInterfaceUtil() {
    }

    public static NvSecureInterfaceUtil getInstance() {
        return instance;
    }

    /**
     * getIdentifier looks resources up by name and returns 0 when the name is missing. The key and
     * checksum lookups handle 0, but the five message strings are read without a check, so those
     * resources must exist or getString throws Resources.NotFoundException.
     */
    public void setActivity(Activity a) {
        activity = a;
        init();

        Resources res = activity.getResources();
        int resID = res.getIdentifier("nvsi_fake_google_private_key", "string", activity.getPackageName());
        if (resID == 0) {
            // fall back to the alternate resource name
            resID = res.getIdentifier("nvsi_fake_app_private_key", "string", activity.getPackageName());
        }
        // Only whether the fake key resource is empty matters. An empty value or "0" keeps real
        // mode, and any other text turns on fake mode and replaces both keys with GoogleFake
        // constants. For example "0" gives real mode, while "x" gives fake mode with privateKey
        // set to GoogleFake.fakePrivateKey, never to "x".
        if (resID != 0) {
            privateKey = activity.getString(resID).trim();

            if (privateKey.length() == 0 || privateKey.equals("0")) {
                fakeLicenseCheckMode = false;
            } else {
                privateKey = GoogleFake.fakePrivateKey;
                publicKey = GoogleFake.fakePubKey;
                fakeLicenseCheckMode = true;
            }
        } else {
            fakeLicenseCheckMode = false;
        }

        // In real mode the key comes from nvsi_google_public_key, or else nvsi_app_public_key.
        // With neither, publicKey stays "", only a log line warns, and the later check runs with
        // the empty key.
        if (!fakeLicenseCheckMode) {
            resID = res.getIdentifier("nvsi_google_public_key", "string", activity.getPackageName());
            if (resID == 0) {
                resID = res.getIdentifier("nvsi_app_public_key", "string", activity.getPackageName());
            }
            if (resID != 0)
                publicKey = activity.getString(resID).trim();
            if (publicKey.length() == 0)
                Log.v(TAG, "WARNING: PUBLIC KEY IS NOT SET!!");
        }

        // The checksum is optional and stays "" when the resource is absent.
        resID = res.getIdentifier("nvsi_source_checksum", "string", activity.getPackageName());
        if (resID != 0)
            sourceChecksum = activity.getString(resID).trim();

        resID = res.getIdentifier("nvsi_license_check_failure_title", "string", activity.getPackageName());
        licenseCheckFailedTitle = activity.getString(resID).trim();

        resID = res.getIdentifier("nvsi_license_check_failure_message", "string", activity.getPackageName());
        licenseCheckFailedMessage = activity.getString(resID).trim();

        resID = res.getIdentifier("nvsi_network_failure_title", "string", activity.getPackageName());
        networkFailedTitle = activity.getString(resID).trim();

        resID = res.getIdentifier("nvsi_network_failure_message", "string", activity.getPackageName());
        networkFailedMessage = activity.getString(resID).trim();

        resID = res.getIdentifier("nvsi_fake_mode_warning_message", "string", activity.getPackageName());
        fakeModeWarningMessage = activity.getString(resID).trim();

        // The handler is bound to the main looper so that the show and dismiss methods can post
        // dialog work there from any thread. The handler and every string field are set before
        // native_nvsiContextLoaded is called.
        mainHandler = new Handler(activity.getMainLooper());
        native_nvsiContextLoaded();
    }

    /**
     * The stored value is later passed to nvsiForceRecheckEx by the try again button and to
     * nvsiInitEx by the continue button.
     */
    private void setUIFlags(int flags) {
        uiFlags = flags;
    }

    /**
     * Read only by the continue button handler, which passes it to nvsiInitEx.
     */
    private void setSharedSegSize(int sss) {
        sharedSegSize = sss;
    }

    private void init() {
    }

    /**
     * Dismisses whichever dialogs exist but leaves the fields set. Dismissing a dialog that is no
     * longer showing has no effect.
     */
    private void cleanup() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        if (fakeModeWarningDialog != null) {
            fakeModeWarningDialog.dismiss();
        }
    }

    private String getSourceChecksum() {
        return sourceChecksum;
    }

    /**
     * This reads the volatile status. CS_PENDING (0) after checkLicenseNoFake means the library
     * has not answered yet.
     */
    private long getCallbackStatus() {
        return callbackStatus;
    }

    private String getLicenseCheckResponse() {
        return licenseCheckResponse;
    }

    private String getLicenseCheckSignature() {
        return licenseCheckSignature;
    }

    private String getPublicKey() {
        return publicKey;
    }

    private String getPackageName() {
        return activity.getApplicationContext().getPackageName();
    }

    private String getFilesPath() {
        return activity.getFilesDir().getAbsolutePath();
    }

    private String getExternalFilesPath() {
        return activity.getExternalFilesDir(null).getAbsolutePath();
    }

    private String getCachePath() {
        return activity.getCacheDir().getAbsolutePath();
    }

    private boolean isFakeLicenseCheckMode() {
        return fakeLicenseCheckMode;
    }

    /**
     * Dispatches on the mode fixed in setActivity. Both branches take the caller's nonce: the fake
     * path feeds it into the generated response, and the real path hands it to LicenseChecker.
     */
    private void checkLicense(final long nonce) {
        if (fakeLicenseCheckMode) {
            checkLicenseFake(privateKey, nonce);
        } else {
            checkLicenseNoFake(publicKey, nonce);
        }
    }

    /**
     * This path is synchronous. The status becomes CS_ALLOW and the generated response and
     * signature are stored before the method returns, so the same thread can read all three right
     * after the call.
     */
    private void checkLicenseFake(String privateKey, final long nonce) {
        callbackStatus = CS_ALLOW;
        GoogleFake.GoogleResponse genResponse = GoogleFake.generateFakeResponse(privateKey, nonce,
                                                activity.getPackageName(), 0);
        licenseCheckResponse = genResponse.response;
        licenseCheckSignature = genResponse.signature;
    }

    private void checkLicenseNoFake(String publicKey, final long nonce) {
        licenseCheckResponse = "";
        licenseCheckSignature = "";
        callbackStatus = CS_PENDING;
        String deviceId = Settings.Secure.getString(activity.getContentResolver(),
                                                    Settings.Secure.ANDROID_ID);
        // Construct the LicenseCheckerCallback. The library calls this when done.
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();

        // Construct the LicenseChecker with a policy.

        // Obfuscator salt; set the app's own 20 random bytes here.
        byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0
        };
        // Each call builds a fresh policy and checker and drops the reference to the previous
        // mChecker.
        licenseCheckPolicy = new ServerManagedPolicy(activity,
                new AESObfuscator(SALT, activity.getPackageName(), deviceId));

        mChecker = new LicenseChecker(activity, licenseCheckPolicy, publicKey, nonce);
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    /**
     * The work is posted to the main thread because the Dialog is created and shown there. Any
     * earlier progress dialog is dismissed first, so only one is on screen. The dialog is not
     * cancelable, so back does not close it; only dismissProgressDialog or cleanup removes it.
     */
    private void showProgressDialog() {
        final Context context = activity;
        mainHandler.post(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                Log.v(TAG, "showProgressDialog");
                progressDialog = new Dialog(context,
                        android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progressDialog.setCancelable(false);
                progressDialog.setContentView(buildProgressBar(context));

                // A transparent window background means only the layout's own translucent gray
                // panel shows.
                progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                progressDialog.show();
            }
        });
    }

    /**
     * On failure the message is built with String.format(licenseCheckFailedMessage, errorCode), so
     * that resource should contain a %s slot. For example, "Check failed (%s)" with "5" gives
     * "Check failed (5)". The progress dialog is dismissed before the failure dialog appears.
     */
    private void dismissProgressDialog(final boolean fail, final String errorCode) {
        final Context context = activity;
        mainHandler.post(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    Log.v(TAG, "dismiss progressDialog");
                    progressDialog.dismiss();
                }
                if (fail) {
                    showNVSIFailureDialog(context, licenseCheckFailedTitle,
                                          String.format(licenseCheckFailedMessage, errorCode));
                }
            }
        });
    }

    /**
     * Returns true when the active network is connected or connecting, and false when there is no
     * active network. If getting the service throws, the method returns true, so a lookup error is
     * never reported as offline.
     */
    private boolean isOnline() {
        boolean online;
        NetworkInfo netInfo;
        try {
            ConnectivityManager cm =
                (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            netInfo = cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return true;
        }
        online = netInfo != null && netInfo.isConnectedOrConnecting();
        return online;
    }

    /**
     * Must run on the main thread; the callers here reach it only from runnables posted to
     * mainHandler. Any open error dialog is dismissed and replaced, so at most one is shown.
     */
    private void showNVSIFailureDialog(Context context, String title, String message) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        Point size = new Point();
        d.getSize(size);
        int width = size.x;

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        errorDialog =
            new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setCancelable(false);
        errorDialog.setContentView(buildAlertDialog(context, message));
        // WRAP_CONTENT sizes the window to the layout rather than the full screen the theme would
        // give.
        errorDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                                          WindowManager.LayoutParams.WRAP_CONTENT);

        errorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        errorDialog.show();
    }

    /**
     * Follows the same replace-then-show pattern as the failure dialog, on the main thread. The
     * continue button is the dialog's only way out because it cannot be cancelled.
     */
    private void showFakeModeWarningDialog() {
        final Context context = activity;
        mainHandler.post(new Runnable() {
            public void run() {
                WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                Display d = wm.getDefaultDisplay();
                Point size = new Point();
                d.getSize(size);
                int width = size.x;

                if (fakeModeWarningDialog != null) {
                    fakeModeWarningDialog.dismiss();
                    fakeModeWarningDialog = null;
                }

                fakeModeWarningDialog =
                    new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                fakeModeWarningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                fakeModeWarningDialog.setCancelable(false);
                fakeModeWarningDialog.setContentView(buildFakeModeWarningDialog(context, fakeModeWarningMessage));
                fakeModeWarningDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                                                            WindowManager.LayoutParams.WRAP_CONTENT);

                fakeModeWarningDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                fakeModeWarningDialog.show();
            }
        });
    }

    /**
     * Shows the non-cancelable failure dialog, not a toast, using the network title and message,
     * posted to the main thread.
     */
    private void showNetworkFailedToast() {
        final Context context = activity;
        mainHandler.post(new Runnable() {
            public void run() {
                showNVSIFailureDialog(context, networkFailedTitle, networkFailedMessage);
            }
        });
    }

    /**
     * Makes a single read call into a 65536-byte buffer. snippetBytes becomes a copy of exactly
     * the r bytes returned, or null when read returns 0 or -1; for example, r = 3000 gives a
     * 3000-byte array. The field is shared by getSnippetData and getSnippetCode, so it holds only
     * the latest load.
     */
    private void readSnippetBytes(int resID) {
        Resources res = activity.getResources();
        InputStream dataStream = res.openRawResource(resID);

        byte[] buffer = new byte[65536]; // 64 kB should be enough
        try {
            int r = dataStream.read(buffer);
            if (r > 0)
                snippetBytes = Arrays.copyOf(buffer, r);
            else
                snippetBytes = null;
        } catch (IOException e) {
            Log.e(TAG, "IOException " + e.toString());
        }
    }

    /**
     * Returns null without touching snippetBytes when the raw resource nvsi_snippet_data is
     * absent.
     */
    private byte[] getSnippetData() {
        Resources res = activity.getResources();
        Log.v(TAG, "loading snippet data");
        int resID = res.getIdentifier("nvsi_snippet_data", "raw", activity.getPackageName());
        Log.v(TAG, "Data resource ID: " + resID);

        if (resID == 0)
            return null;
        readSnippetBytes(resID);
        return snippetBytes;
    }

    /**
     * Same as getSnippetData, but for the raw resource nvsi_snippet_code.
     */
    private byte[] getSnippetCode() {
        Resources res = activity.getResources();
        Log.v(TAG, "loading snippet code");
        int resID = res.getIdentifier("nvsi_snippet_code", "raw", activity.getPackageName());
        Log.v(TAG, "Code resource ID: " + resID);

        if (resID == 0)
            return null;
        readSnippetBytes(resID);
        return snippetBytes;
    }

    /**
     * Scans every system feature and keeps the last one whose name contains the marker, returning
     * the full feature name. Entries with a null name, such as the OpenGL ES version entry, are
     * skipped. With no match it returns the previous gpuClass, which starts as "unknown".
     */
    private String getGPUClassFeature() {
        final PackageManager packageManager = activity.getPackageManager();
        final FeatureInfo[] featuresList = packageManager.getSystemAvailableFeatures();
        for (FeatureInfo f : featuresList) {
            if (f.name != null && f.name.contains("com.jalnozo.nvsi.gpu.class")) {
                gpuClass = f.name;
            }
        }
        return gpuClass;
    }

    /**
     * Builds a name-based (version 3) UUID from the UTF-8 bytes of ANDROID_ID, so the same device
     * id always gives the same string. Without an ANDROID_ID it keeps any earlier uniqueID, or
     * else makes a random UUID. That random value lives only in this field and changes with each
     * new process.
     */
    private String getUniqueID() {
        String androidId = Settings.Secure.getString(activity.getContentResolver(),
                                                     Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            try {
                uniqueID = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException " + e.toString());
                uniqueID = null;
            }
        }

        if (uniqueID == null) {
            uniqueID = UUID.randomUUID().toString();
        }

        return uniqueID;
    }

    /**
     * RelativeLayout rules refer to child ids. The spinner gets id 1 and the text id 2, which lets
     * the text sit BELOW the spinner. The background 0xc0212121 is dark gray at alpha 0xc0, that
     * is 192 of 255.
     */
    View buildProgressBar(Context context) {
        RelativeLayout dialog = new RelativeLayout(context);

        RelativeLayout.LayoutParams dialogLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dialogLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        dialog.setLayoutParams(dialogLP);
        dialog.setPadding(20, 20, 20, 20);

        dialog.setBackgroundColor(0xc0212121);

        NvProgressBar progressBar = new NvProgressBar(context);

        progressBar.setId(1);
        // Change the margin between the progress bar and the text here.
        RelativeLayout.LayoutParams spinnerLP = new RelativeLayout.LayoutParams(200, 200);
        spinnerLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        spinnerLP.setMargins(20, 20, 20, 30);
        progressBar.setLayoutParams(spinnerLP);
        dialog.addView(progressBar);

        TextView textView = new TextView(context);
        textView.setId(2);

        // Read string from resources
        Resources res = context.getResources();
        // The waiting title resource must exist, since the id is used without a zero check.
        int resID = res.getIdentifier("nvsi_waiting_dialog_title", "string", activity.getPackageName());
        String title = activity.getString(resID).trim();
        textView.setText(title);

        textView.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams textLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textLP.addRule(RelativeLayout.BELOW, progressBar.getId());
        textView.setLayoutParams(textLP);
        dialog.addView(textView);
        return dialog;
    }

    /**
     * Builds the message text with a button row below it. Try again is aligned right, cancel sits
     * LEFT_OF try again, and settings is aligned left unless NVSI_FLAG_NO_SETTINGS_BUTTON is set.
     * Ids 1 and 11 are the anchors that BELOW and LEFT_OF refer to.
     */
    View buildAlertDialog( Context context, String message) {
        Resources res = context.getResources();
        // A negative attribute in a state set means that state must be absent. StateListDrawable
        // uses the first matching entry in the order added, so focused (0xff424242) wins over
        // pressed (0xff303030), and the transparent entries catch the rest. Reordering these
        // addState calls changes which color shows.
        final int f = android.R.attr.state_focused;
        final int p = android.R.attr.state_pressed;
        final int d = -android.R.attr.state_checked;
        final int df = -android.R.attr.state_focused;
        final int dwf = -android.R.attr.state_window_focused;

        RelativeLayout dialog = new RelativeLayout(context);
        dialog.setId(0);

        RelativeLayout.LayoutParams dialogLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dialogLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        dialog.setLayoutParams(dialogLP);
        dialog.setPadding(10, 10, 10, 10);
        dialog.setBackgroundColor(0xe0212121);

        TextView textView = new TextView(context);
        textView.setId(1);
        textView.setText(message);
        textView.setTextColor(Color.WHITE);

        RelativeLayout.LayoutParams textLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(textLP);
        dialog.addView(textView);

        RelativeLayout buttonLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams bdLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bdLP.setMargins(0, 20, 0, 0);
        bdLP.addRule(RelativeLayout.BELOW, textView.getId());
        buttonLayout.setLayoutParams(bdLP);
        buttonLayout.setId(2);

        // Try Again Button
        Button tryAgainButton = new Button(context);

        tryAgainButton.setTextColor(Color.WHITE);
        int resID = res.getIdentifier("nvsi_error_dialog_button_tryagain", "string", activity.getPackageName());
        tryAgainButton.setText(activity.getString(resID).trim());
        tryAgainButton.setId(11);

        RelativeLayout.LayoutParams taLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        taLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        tryAgainButton.setLayoutParams(taLP);

        StateListDrawable tryAgainState = new StateListDrawable();
        tryAgainState.addState(new int[] { f }, new ColorDrawable(0xff424242));
        tryAgainState.addState(new int[] { p }, new ColorDrawable(0xff303030));
        tryAgainState.addState(new int[] { d },
                new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        tryAgainState.addState(new int[] { df },
                new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        tryAgainState.addState(new int[] { dwf },
                new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));

        tryAgainButton.setBackgroundDrawable(tryAgainState);

        // Closes the dialog and restarts verification through nvsiForceRecheckEx with the stored
        // uiFlags, so a retry keeps the same UI choice.
        tryAgainButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v1) {
                errorDialog.dismiss();
                errorDialog = null;
                nvsiForceRecheckEx(uiFlags);
            }
        });
        buttonLayout.addView(tryAgainButton);

        // Try again takes focus only when there is no settings button; otherwise the settings
        // button takes focus below.
        if ((uiFlags & NVSI_FLAG_NO_SETTINGS_BUTTON) != 0)
            tryAgainButton.requestFocus();

        // Cancel Button
        Button cancelButton = new Button(context);

        cancelButton.setTextColor(Color.WHITE);
        resID = res.getIdentifier("nvsi_error_dialog_button_cancel", "string", activity.getPackageName());
        cancelButton.setText(activity.getString(resID).trim());
        cancelButton.setId(12);

        RelativeLayout.LayoutParams caLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        caLP.addRule(RelativeLayout.LEFT_OF, tryAgainButton.getId());
        cancelButton.setLayoutParams(caLP);

        StateListDrawable cancelState = new StateListDrawable();
        cancelState.addState(new int[] { f }, new ColorDrawable(0xff424242));
        cancelState.addState(new int[] { p }, new ColorDrawable(0xff303030));
        cancelState.addState(new int[] { d },
                new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        cancelState.addState(new int[] { df },
                new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        cancelState.addState(new int[] { dwf },
                new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));

        cancelButton.setBackgroundDrawable(cancelState);

        // Closes the dialog and reports the cancellation through native_nvsiCancelVerification; no
        // recheck follows.
        cancelButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v1) {
                errorDialog.dismiss();
                errorDialog = null;
                native_nvsiCancelVerification();
            }
        });
        buttonLayout.addView(cancelButton);

        if ((uiFlags & NVSI_FLAG_NO_SETTINGS_BUTTON) == 0) {
            // Settings Button
            Button settingsButton = new Button(context);

            settingsButton.setTextColor(Color.WHITE);
            resID = res.getIdentifier("nvsi_error_dialog_button_settings", "string", activity.getPackageName());
            settingsButton.setText(activity.getString(resID).trim());
            settingsButton.setId(13);

            StateListDrawable settingsState = new StateListDrawable();
            settingsState.addState(new int[] { f }, new ColorDrawable(0xff424242));
            settingsState.addState(new int[] { p }, new ColorDrawable(0xff303030));
            settingsState.addState(new int[] { d },
                    new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
            settingsState.addState(new int[] { df },
                    new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
            settingsState.addState(new int[] { dwf },
                    new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));

            settingsButton.setBackgroundDrawable(settingsState);
            // Opens system Settings and leaves the error dialog up, so the user comes back to the
            // same choices. The context is the activity passed in by callers, so startActivity
            // needs no FLAG_ACTIVITY_NEW_TASK.
            settingsButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v1) {
                    context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
            });

            RelativeLayout.LayoutParams seLP = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            seLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            settingsButton.setLayoutParams(seLP);
            settingsButton.requestFocus();
            buttonLayout.addView(settingsButton);
        }
        dialog.addView(buttonLayout);
        return dialog;
    }

    /**
     * Uses the same layout as buildAlertDialog, but the message is parsed with Html.fromHtml so
     * the resource can carry markup, and there is a single continue button.
     */
    View buildFakeModeWarningDialog( Context context, String message) {
        Resources res = context.getResources();
        final int f = android.R.attr.state_focused;
        final int p = android.R.attr.state_pressed;
        final int d = -android.R.attr.state_checked;
        final int df = -android.R.attr.state_focused;
        final int dwf = -android.R.attr.state_window_focused;

        RelativeLayout dialog = new RelativeLayout(context);
        dialog.setId(0);

        RelativeLayout.LayoutParams dialogLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dialogLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        dialog.setLayoutParams(dialogLP);
        dialog.setPadding(10, 10, 10, 10);
        dialog.setBackgroundColor(0xc0212121);

        TextView textView = new TextView(context);
        textView.setId(1);
        textView.setText(Html.fromHtml(message));
        textView.setTextColor(Color.WHITE);

        RelativeLayout.LayoutParams textLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(textLP);
        dialog.addView(textView);

        RelativeLayout buttonLayout = new RelativeLayout(context);

        RelativeLayout.LayoutParams bdLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bdLP.setMargins(0, 20, 0, 0);
        bdLP.addRule(RelativeLayout.BELOW, textView.getId());
        buttonLayout.setLayoutParams(bdLP);
        buttonLayout.setId(2);

        // Continue Button
        Button continueButton = new Button(context);

        continueButton.setTextColor(Color.WHITE);
        int resID = res.getIdentifier("nvsi_error_dialog_button_continue", "string", activity.getPackageName());
        continueButton.setText(activity.getString(resID).trim());
        continueButton.setId(11);

        RelativeLayout.LayoutParams taLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        taLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        continueButton.setLayoutParams(taLP);

        StateListDrawable continueState = new StateListDrawable();
        continueState.addState(new int[] { f }, new ColorDrawable(0xff424242));
        continueState.addState(new int[] { p }, new ColorDrawable(0xff303030));
        continueState.addState(new int[] { d },
                new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        continueState.addState(new int[] { df },
                new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        continueState.addState(new int[] { dwf },
                new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));

        // Runs nvsiInitEx with the stored segment size and flags between nvsiLock and nvsiUnlock,
        // and dismisses the warning only after that call returns. Keep the lock and unlock calls
        // paired.
        continueButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v1) {
                nvsiLock();
                nvsiInitEx(sharedSegSize, uiFlags);
                nvsiUnlock();
                fakeModeWarningDialog.dismiss();
                fakeModeWarningDialog = null;
            }
        });
        continueButton.setBackgroundDrawable(continueState);
        buttonLayout.addView(continueButton);
        dialog.addView(buttonLayout);

        continueButton.requestFocus();
        return dialog;
    }

    private native void native_nvsiCancelVerification();

    private native void native_nvsiContextLoaded();

    /**
     * Each callback stores the response before writing the volatile status, so a thread that reads
     * the new status also sees the response. dontAllow clears the response but leaves the
     * signature as checkLicenseNoFake set it, which is "".
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

        public void allow(String response, String signature) {
            licenseCheckResponse = response;
            licenseCheckSignature = signature;
            callbackStatus = CS_ALLOW;
        }

        public void dontAllow() {
            licenseCheckResponse = "";
            callbackStatus = CS_DO_NOT_ALLOW;
        }

        public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
            // Concatenating with "" stores the enum constant's name, for example
            // INVALID_PUBLIC_KEY, as the response text.
            licenseCheckResponse = ""+errorCode;
            callbackStatus = CS_ERROR;
        }
    }

    /**
     * Static native entry points. In the Java code here, nvsiLock and nvsiUnlock are used only as
     * a bracket around nvsiInitEx in the continue handler.
     */
    public static native int nvsiInit(int requiredStatus);
    public static native int nvsiInitEx(int sharedMemSize, int UIFlags);
    public static native int nvsiClose();
    public static native int nvsiResume();
    public static native int nvsiForceRecheck();
    public static native int nvsiForceRecheckEx(int UIFlags);
    public static native int nvsiPause();
    public static native int nvsiCheckStatus();
    public static native void nvsiLock();
    public static native void nvsiUnlock();
}
