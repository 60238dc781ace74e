package com.jalnozo.lightspeed.downloader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * General downloader activity.
 * In this class is the flow that check if download is required, if it is,
 * it initializes download UI, performs the license verification and starts download manager
 * or goes directly to game activity.
 */
public abstract class LightspeedDownloaderActivity extends Activity implements IDownloaderClient
        , ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Downloads required files and starts game. Child is required to override getImageResource(),
     * getLeanbackIcon(), getPublicKey(), getMainActivityClass() and debugLog().
     */

    public abstract int getImageResource();

    public abstract int getLeanbackIcon();

    public abstract String getPublicKey();

    public abstract Class<? extends Activity> getMainActivityClass();

    public abstract void debugLog(String text);


    /**
     * Background color for downloader view
     *
     * @return RGB color
     */
    public int getBackgroundColor() {
        return 0;
    }

    /**
     * This function is called each time the Download UI is initialized.
     * It is Called from the UI thread.
     *
     * @param buttons Array of the 4 custom buttons of the downloader layout.
     */
    public void addCustomUI(Button[] buttons) {
        // Does nothing by default
    }

    /**
     * Called when showing UI but before showing any other UI.
     * It is Called from the UI thread.
     */
    public void removeCustomUI() {
        // Does nothing by default
    }

    /**
     * Version information string for the version info text view
     *
     * @return Version string
     */
    public String getVersionInfo()
    {
        return null;
    }

    /**
     * Obb main file sub-directory.
     *
     * @return Null by default.
     */
    public String getObbSubDirectory()
    {
        return null;
    }

    /**
     * SALT needed for googlePlay Licensing Verification
     *
     * @return salt bytes derived from the public key
     */
    public byte[] getSALT() {
        // The salt is built once per activity and cached. It depends only on the public key, so
        // every call and every process derives the same 20 bytes. Each key character is added into
        // slot i % 20, with byte overflow wrapping. For a 45-character key, slot 0 sums characters
        // 0, 20 and 40, and slot 4 sums characters 4, 24 and 44. A slot holding 'M' (77) plus 'I'
        // (73) gives 150, which is stored as -106.
        if (mSalt == null) {
            // create pseudo-random salt based on the key for both game apk and the lvl downloader
            String salt = getPublicKey();
            mSalt = new byte[20];
            for (int i = 0; i < salt.length(); ++i) {
                mSalt[i%mSalt.length] += salt.charAt(i);
            }
        }
        return mSalt;
    }

    /**
     * This is called by the main game when it wishes to start the download flow. Gets the count of
     * the required number of expansion files, adds them to Helpers, and then calls
     * startDownloadServiceIfRequired(). If this is the first launched, this will also initiate
     * LVL checking
     * @param files data object containing the names, MD5, size of the expansion file.
     */
    public void startDownloader(ExtraExpansionFile[] files) {
        debugLog("startDownloader");

        // This shouldn't happen, but just in case.
        if (gameLaunched)
        {
            debugLog("Game already launched");
            LightspeedDownloaderActivity.this.finish();
        }
        else
        {
            // These files are kept for verifyFiles and the LVL updater, which both read the field
            // later.
            extraExpansionFiles = files;

            // Give downloader service leanback icon
            LightspeedDownloaderService.setLeanbackIconResourceId(getLeanbackIcon());

            // Clear/reset download information, if files are missing
            if (files != null)
            {
                boolean forceReset = false;
                for(ExtraExpansionFile eef : files)
                {
                    // Every file name is registered with Helpers, even one that already exists.
                    Helpers.addExtraExpansionFile(eef.getFileName());

                    if (!Helpers.doesFileExist(this, eef.getFileName(), eef.getFileSize(), false))
                    {
                        forceReset = true;
                    }
                }

                // If any of the expansion files we require aren't found, download has not been completed.
                if (forceReset)
                {
                    // Resetting the database makes the status check below report that a download
                    // is required again.
                    DownloadsDB.getDB(this).forceReset(this);
                }
            }

            startDownloadServiceIfRequired(false);
        }
    }


    /**
     * This continues the downloading process, or starts it if there's no download currently
     * in progress. Assuming that we both have access to the the resource files, and that we've
     * done the LVL check, this will continue straight to delivering additional resources or
     * starting the game.
     * @param skipLVLCheck are we skipping LVL checking for some special case and should avoid
     * rechecking LVL afterwards.  This is intended only for the case where we aren't overriding
     * LVL with the expansion file flag but instead allowing the user to override an invalid LVL.
     */
    public void startDownloadServiceIfRequired(boolean skipLVLCheck) {
        try {
            // Check if expansion files are available before going any further
            int startResult = DownloaderClientMarshaller.getDownloadRequiredStatus(this);
            switch (startResult)
            {
                case 0: // no download required
                    debugLog("No download required");
                    startGame();
                    break;
                // Both statuses mean the expansion files are not yet usable, so the download UI is
                // needed either way.
                case 1: // LVL check required
                case 2: // download required
                    // Initialize download UI if needed
                    initializeDownloadUI();

                    // Perform LVL check if needed before querying for expansion files.
                    if (!skipLVLCheck) {

                        performLVLCheck();
                    } else if (startResult == 1) {
                        // if we're skipping LVL check, LVL had better not actually be required.
                        debugLog("startDownloadServiceIfRequired: Told to skip LVL check, but " +
                                "LVL_CHECK_REQUIRED is status. This has lead to recursive loops that" +
                                " lock out the app.  Aborting to prevent account lockout.");

                        showError(R.string.unexpected_error);



                    } else {
                        debugLog("Download required");

                        // Without the permission, the flow continues in
                        // onRequestPermissionsResult once the user answers.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        {
                            requestWritePermissions();
                        }
                        else
                        {
                            startDownloadService();
                        }

                    }
                    break;
                default:
                    debugLog("startDownloader: Unhandled case statement");
            }

        } catch (PackageManager.NameNotFoundException e) {
            debugLog(e.getMessage());
            // Without our own package info no status can be computed, so the process exits.
            System.exit(0);
        }
    }

    /**
     * Launches the main game activity, or quits the application if this activity
     * doesn't have focus.
     */
    public void startGame() {
        // gameLaunched is static, so it survives re-creation of this activity within the process.
        // That stops the game from being started twice.
        if (gameLaunched)
        {
            debugLog("Game already launched");
            LightspeedDownloaderActivity.this.finish();
        }
        else
        {
            gameLaunched = true;

            // isAutoStartGame is only true between onResume and onStop. The game is launched only
            // while this activity is in the foreground.
            if (isAutoStartGame)
            {
                debugLog("Launching Game");

                Intent gameIntent = new Intent(this, getMainActivityClass());
                gameIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(gameIntent);

                LightspeedDownloaderActivity.this.finish();
            }
            else
            {
                debugLog("Exiting game as activity doesn't have focus");
                // The flag is cleared so that a later run of this activity in the same process can
                // still start the game.
                gameLaunched = false;

                // Tell the user and quit
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            String text = String.format(getString(R.string.DownloadToast), Helpers.getAppName(getApplicationContext()));
                            Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
                            toast.show();

                            // Stop activity
                            LightspeedDownloaderActivity.this.finish();

                            // Force quit the application to make sure the JNI cannot be called from here for saving/etc
                            Handler handler = new Handler();
                            Runnable runnable = new Runnable()
                            {
                                @Override
                                public void run ()
                                {
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                    System.exit(0);
                                }
                            };
                            // The 500 ms delay gives finish() and the toast time to be handled
                            // before the process is killed.
                            handler.postDelayed(runnable, 500);

                        } catch (Exception ex)
                        {
                            return;
                        }
                    }
                });
            }
        }
    }

    /**
     * this start the download service.
     */
    public void startDownloadService() {
        // The pending intent reopens this same activity class with the launching intent's action
        // and categories. Selecting the download notification then returns here.
        Intent notifierIntent = getIntent();
        Intent launchIntent = new Intent(this, getClass());
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.setAction(notifierIntent.getAction());
        if (notifierIntent.getCategories() != null) {
            for (String category : notifierIntent.getCategories()) {
                launchIntent.addCategory(category);
            }
        }

        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching pending intent is
        // updated rather than duplicated.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String pkg = this.getPackageName();
        String cls = LightspeedDownloaderService.class.getName();

        DownloaderClientMarshaller.startDownloadService(this, pendingIntent, pkg, cls);
    }

    /**
     * Perform the LVL verification check.
     */
    public void performLVLCheck() {
        // Only one updater exists per activity instance. Further calls do nothing until onDestroy
        // clears it.
        if (null == lvlUpdater) {
            lvlUpdater = new LightspeedLVLUpdater(this,
                    getPublicKey(),
                    getSALT(),
                    extraExpansionFiles,
                    new LicenseCheckerCallback() {
                        @Override
                        public void allow(int reason) {
                            debugLog("performLVLCheck::allow reason=" + reason);
                            // Each callback is posted to the UI thread because it touches views.
                            // Passing true on allow keeps the license check from being run again.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startDownloadServiceIfRequired(true);
                                }
                            });
                        }

                        @Override
                        public void dontAllow(int reason) {
                            debugLog("performLVLCheck::dontAllow reason=" + reason);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showError(R.string.license_check_failed);
                                }
                            });
                        }

                        @Override
                        public void applicationError(int errorCode) {
                            debugLog("performLVLCheck::applicationError errorCode=" + errorCode);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showError(R.string.unexpected_error);
                                }
                            });
                        }
                    });

            lvlUpdater.update();
        }
    }

    /**
     * This is called both when we choose to show the downloading UI and once
     * when we wish to show any failure messages.
     */
    public void initializeDownloadUI() {

        Button[] customButtons = new Button[4];

        // Views are only bound on the first call. Later calls just re-show the progress bar and
        // rerun the custom button hooks. Every method that touches these fields must check
        // hasInitializedDownloadUI first.
        if (hasInitializedDownloadUI) // Already initialized
        {
            debugLog("Already initialized download UI");

            // Show progress bar
            progressBar.setVisibility(View.VISIBLE);

            // Remove custom buttons, progress bar not required elsewhere
            removeCustomUI();

            if (customButtons != null) {
                customButtons[0] = (Button) findViewById(R.id.customButton1);
                customButtons[1] = (Button) findViewById(R.id.customButton2);
                customButtons[2] = (Button) findViewById(R.id.customButton3);
                customButtons[3] = (Button) findViewById(R.id.customButton4);

                addCustomUI(customButtons);
            }
        } else // Not yet initialized, so do this first!
        {
            debugLog("Initialize download UI");
            hasInitializedDownloadUI = true;

            // Download Layout
            setContentView(R.layout.downloader);

            // Set background color (if any)
            int backgroundColor = getBackgroundColor();
            // A color of 0 keeps the layout's own background, so 0 itself cannot be requested as a
            // color.
            if (backgroundColor != 0) {
                getWindow().getDecorView().setBackgroundColor(backgroundColor);
            }

            // Grab UI resources
            logo = (ImageView) findViewById(R.id.logo);
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            statusText = (TextView) findViewById(R.id.statusText);
            progressFraction = (TextView) findViewById(R.id.progressAsFraction);
            progressPercent = (TextView) findViewById(R.id.progressAsPercentage);
            averageSpeed = (TextView) findViewById(R.id.progressAverageSpeed);
            timeRemaining = (TextView) findViewById(R.id.progressTimeRemaining);
            dashboard = findViewById(R.id.downloaderDashboard);
            cellMessage = findViewById(R.id.approveCellular);
            pauseButton = (Button) findViewById(R.id.pauseButton);
            wifiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);
            versionInfo = (TextView) findViewById(R.id.versionInfo);

            // Set version info on the text view
            if(versionInfo != null) {
                versionInfo.setText(getVersionInfo());
            }

            // Set icon
            logo.setImageResource(getImageResource());

            // Pause button setup
            pauseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Failed state
                    if (isFailed) {
                        // Close
                        System.exit(0);
                    }
                    // Resume download
                    else if (isPaused) {
                        // On resume, the client is also reconnected so that progress events reach
                        // this activity again.
                        if (remoteService != null) {
                            remoteService.requestContinueDownload();
                        }

                        if (downloaderClientStub != null) {
                            downloaderClientStub.connect(getApplicationContext());
                        }
                    }
                    // Pause download
                    else {
                        if (remoteService != null) {
                            remoteService.requestPauseDownload();
                        }
                    }

                    // Toggle paused state
                    isPaused = !isPaused;

                    // Update pause button text
                    pauseButton.setText((isPaused) ? R.string.Resume : R.string.Pause);
                }
            });

            // Wifi settings button
            wifiSettingsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Open wifi settings on device
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            });

            // Allow over cell button setup
            Button resumeOnCell = (Button) findViewById(R.id.resumeOverCellular);
            resumeOnCell.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View view) {
                            if (remoteService != null) {
                                // The cellular flag must be set before continuing, or the resumed
                                // download would still wait for Wi-Fi.
                                remoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                                remoteService.requestContinueDownload();
                            }
                            cellMessage.setVisibility(View.GONE);
                        }
                    });

            if (customButtons != null) {
                customButtons[0] = (Button) findViewById(R.id.customButton1);
                customButtons[1] = (Button) findViewById(R.id.customButton2);
                customButtons[2] = (Button) findViewById(R.id.customButton3);
                customButtons[3] = (Button) findViewById(R.id.customButton4);

                addCustomUI(customButtons);
            }
        }
    }

    /**
     * This hides the dashboard and the status text.
     */
    public void showSplash() {
        dashboard.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
    }

    /**
     * This displays the minimal low-information density UI.
     */
    public void showMinimalDash(int statusResId) {
        // Without the layout the view fields are null, so nothing is done.
        if (hasInitializedDownloadUI) {

            removeCustomUI();

            dashboard.setVisibility(View.VISIBLE);

            statusText.setVisibility(View.VISIBLE);
            averageSpeed.setText("");
            timeRemaining.setText("");
            progressPercent.setText("");
            progressFraction.setText("");
            progressBar.setIndeterminate(true);
            statusText.setText(statusResId);

            // The pause button is hidden here. showError makes it visible again as Quit.
            pauseButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * This displays the minimal low-information density UI with an error message.
     */
    public void showError(int errorResId) {
        if (hasInitializedDownloadUI) {

            // Show dashboard, no button
            showMinimalDash(errorResId);

            // Hide progress bar
            progressBar.setVisibility(View.INVISIBLE);

            // Set Quit button
            pauseButton.setVisibility(View.VISIBLE);
            pauseButton.setText(R.string.Quit);
        }

        // This is set even when no UI exists, so later state changes are ignored and the flow
        // stays stopped.
        isFailed = true;
    }

    // IDownloaderClient methods
    public void onDownloadProgress(DownloadProgressInfo progress) {
        if (averageSpeed != null &&
                timeRemaining != null &&
                progressBar != null &&
                progressPercent != null &&
                progressFraction != null) {
            averageSpeed.setText(getString(R.string.kilobytes_per_second,
                    Helpers.getSpeedString(progress.mCurrentSpeed)));
            timeRemaining.setText(getString(R.string.time_remaining,
                    Helpers.getTimeRemaining(progress.mTimeRemaining)));

            progressBar.setIndeterminate(false);
            // ProgressBar takes int bounds, but the byte counts are long. Shifting both values
            // right by 8 divides them by 256 and keeps their ratio. A 4,294,967,296-byte total
            // becomes a max of 16,777,216.
            progressBar.setMax((int) (progress.mOverallTotal >> 8));
            progressBar.setProgress((int) (progress.mOverallProgress >> 8));
            // The product is taken before the division so the integer percent is not truncated to
            // zero. For example, 300,000,000 of 1,200,000,000 bytes gives 25%. mOverallTotal must
            // be non-zero when this runs.
            progressPercent.setText(String.format("%d%%", (int) (progress.mOverallProgress
                    * 100 /
                    progress.mOverallTotal)));
            progressFraction.setText(Helpers.getDownloadProgressString
                    (progress.mOverallProgress,
                            progress.mOverallTotal));
        }
    }

    public void onDownloadStateChanged(int newState) {
        // Once failed, later state events are ignored, so a failure message stays on screen. Only
        // the Quit button, which exits the process, leaves this state.
        if (isFailed) // Not critical, don't update if failed!
            return;

        if ( hasInitializedDownloadUI ) {
            int stringResourceId = Helpers.getDownloaderStringResourceIDFromState(newState);
            debugLog(getString(stringResourceId));
            statusText.setText(stringResourceId);
        }

        boolean indeterminate = false;
        boolean showCellMessage = false;

        // Both flags are recomputed from every event. Any state not listed below falls to default
        // and counts as paused.
        isFailed = false;
        isPaused = false;

        switch (newState) {
            case 1:
            case 2:
            case 3:
                // Show an indeterminate progress bar for these states
                indeterminate = true;
                break;

            case 4:
                break;

            case IDownloaderClient.STATE_COMPLETED:
                // This returns before the UI block at the bottom, because verification takes over
                // the status text and progress bar.
                onDownloadCompleted(); // will verify files.
                return; // wait for next event.

            case 8:
            case 9:
                // Ask the user to approve downloading over cellular
                showCellMessage = true;
                break;

            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                // These states are terminal for this activity. isFailed makes later events return
                // early and turns the pause button into Quit.
                isFailed = true;

                // Display Android notification if activity not in focus (not totally reliable, so is a workaround)
                if (!isAutoStartGame) {
                    int stringResourceId = Helpers.getDownloaderStringResourceIDFromState(newState);
                    String text = String.format(getString(R.string.DownloadErrorToast), Helpers.getAppName(getApplicationContext()), getString(stringResourceId));
                    Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
                    toast.show();
                }
                break;

            case 21:
                startGame();
                return;

            default:
                isPaused = true;
                break;

        }

        if (hasInitializedDownloadUI) {
            if (showCellMessage) {
                dashboard.setVisibility(View.GONE);
                cellMessage.setVisibility(View.VISIBLE);
            } else {
                dashboard.setVisibility(View
                        .VISIBLE);
                cellMessage.setVisibility(View.GONE);
                progressBar.setIndeterminate(indeterminate);
                // Failed takes precedence over paused when choosing the button label.
                pauseButton.setText(isFailed ?
                        R.string.Quit :
                        isPaused ?
                                R.string.Resume :
                                R.string.Pause);
                pauseButton.setVisibility(View.VISIBLE);
            }

            if (isFailed || isPaused) {
                // Focus moves to the Resume/Quit button so key navigation lands on the one useful
                // action.
                runOnUiThread(new Runnable() {
                    public void run() {
                        pauseButton.requestFocus();
                    }
                });
            }

            if (isFailed) {
                removeCustomUI();
                progressPercent.setVisibility(View.GONE);
                progressFraction.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                timeRemaining.setVisibility(View.GONE);
                averageSpeed.setVisibility(View.GONE);
            }
        }
    }

    public void onServiceConnected(Messenger m) {
        debugLog("onServiceConnected");
        // Handing the service our messenger is what routes progress and state callbacks to this
        // activity.
        remoteService = DownloaderServiceMarshaller.CreateProxy(m);
        remoteService.onClientUpdated(downloaderClientStub.getMessenger());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        debugLog("onCreate");
        super.onCreate(savedInstanceState);
        ArrayList<File> allShared = new ArrayList<File>();
        String subDir = getObbSubDirectory();
        // Entries for unavailable volumes are null and are skipped. The optional subdirectory is
        // appended to each remaining path.
        for(File f : getApplicationContext().getExternalFilesDirs(null)) {
            if(f != null)
            {
                if(subDir != null)
                    f = new File(f,subDir);
                allShared.add(f);
            }
        }
        // With no storage path, no client stub is created. onStart and onResume then skip
        // connecting, and only the error UI remains.
        if (allShared == null || allShared.size()== 0) {
            debugLog("no Storage...");
            initializeDownloadUI();
            showError(R.string.state_paused_sdcard_unavailable);

        } else {
            // save the paths for other parts of the code to access
            Helpers.setPaths(allShared.toArray(new File[allShared.size()]));

            // Register client marshaller
            downloaderClientStub = DownloaderClientMarshaller.CreateStub(this, LightspeedDownloaderService.class);
            // A null stub is tolerated. Every connect and disconnect below checks for it.
            if (downloaderClientStub == null) {
                debugLog("downloaderClientStub is null after DownloaderClientMarshaller.CreateStub()!");
            }
        }
    }

    @Override
    protected void onStart() {
        debugLog("onStart");
        super.onStart();

        if (downloaderClientStub != null)
            downloaderClientStub.connect(this);
    }

    @Override
    protected void onStop() {
        debugLog("onStop");
        super.onStop();

        // Leaving the foreground turns off auto-start, so a download that finishes in the
        // background exits instead of launching the game.
        isAutoStartGame = false;

        if (downloaderClientStub != null)
            downloaderClientStub.disconnect(this);
    }

    @Override
    protected void onResume() {
        debugLog("onResume");
        super.onResume();

        // Returning to the foreground allows startGame to launch the game again.
        isAutoStartGame = true;

        if (downloaderClientStub != null)
            downloaderClientStub.connect(this);
    }

    @Override
    public void onDestroy() {
        debugLog("onDestroy");
        super.onDestroy();

        remoteService = null;
        downloaderClientStub = null;

        if (lvlUpdater != null) {
            // The updater is released before the reference is dropped. A later performLVLCheck on
            // a new instance builds a fresh one.
            lvlUpdater.onDestroy();
        }
        lvlUpdater = null;
    }

    private IStub downloaderClientStub;
    protected IDownloaderService remoteService;
    private boolean isFailed = false; // indicates download/verify process is in a 'failed' state and cannot be restarted
    private boolean isPaused = false;
    private boolean isAutoStartGame = true;
    private boolean hasInitializedDownloadUI = false;

    private byte[] mSalt = null;
    /**
     * This static flag is shared by all instances of this activity in the process.
     */
    public static boolean gameLaunched = false;
    private LightspeedLVLUpdater lvlUpdater = null;
    /**
     * This static counter is also process-wide and counts failed verifications across activity
     * instances.
     */
    public static int downloadRetries = 0;

    private TextView versionInfo = null;
    private ExtraExpansionFile[] extraExpansionFiles;

    private View dashboard;
    private View cellMessage;

    private ProgressBar progressBar;

    private ImageView logo;
    private TextView statusText;
    private TextView progressFraction;
    private TextView progressPercent;
    private TextView averageSpeed;
    private TextView timeRemaining;

    private Button pauseButton;
    private Button wifiSettingsButton;

    private static final int PERMISSIONS_WRITE_EXTERNAL_STORAGE = 0;

    /**
     * Verify files, synchronously.  Return true if any of the files failed the MD5 check.
     */
    public boolean verifyFiles(Context context, ExtraExpansionFile[] files) {
        // Returns false when files is null. Entries with a null or empty MD5 are never checked.
        boolean result = false;
        if (files == null)
            return result;

        DownloadsDB db = DownloadsDB.getDB(context);
        for (ExtraExpansionFile eef : files) {
            // this will verify any necessary expansion file....
            if (eef.getMD5() == null || eef.getMD5().equals(""))
                continue;
            String fileName = eef.getFileName();
            // A file already marked verified in the database is not hashed again.
            if (db != null && db.getFileVerified(fileName)) {
                debugLog("already verified " + fileName);
                continue;
            }

            File file = Helpers.getReadFile(context, fileName);
            String MD5 = SecurityHelper.getFileMD5(file);
            // Hex case is ignored. A null MD5, for example from an unreadable file, counts as a
            // mismatch, and the file is deleted.
            if (MD5 != null && MD5.equalsIgnoreCase(eef.getMD5())) {
                if (db != null)
                    db.setFileVerified(fileName, true);
                continue;
            } else {
                // the file was not what we expected it to be..
                // delete it, and define the 'result as true'
                debugLog("MD5 error on file:" + file.getAbsolutePath() + " eef.MD5:" + eef.getMD5() + " vs MD5:" + MD5);
                // The mismatched file is removed so that the next download status check sees it as
                // missing.
                file.delete();

                result = true;
            }
        }

        return result;
    }

    /**
     * Verifies the MD5 of the expansion files on a background thread, then starts the game,
     * or retries the download if any file failed.
     */
    public void onDownloadCompleted() {
        showMinimalDash(R.string.downloader_verify);

        // Hashing large expansion files runs off the UI thread. All view changes are posted back
        // with runOnUiThread.
        Thread verThread = new Thread() {
            public void run() {
                final boolean error = verifyFiles(getApplicationContext(), extraExpansionFiles);
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (statusText != null && progressBar != null) {
                            int resID = Helpers.getDownloaderStringResourceIDFromState(IDownloaderClient.STATE_COMPLETED);
                            statusText.setText(resID);
                            progressBar.setVisibility(View.INVISIBLE);
                        }

                        if (error) {
                            // Display Android notification if activity not in focus (not totally reliable, so is a workaround)
                            if (!isAutoStartGame) {
                                String text = String.format(getString(R.string.DownloadErrorToast), Helpers.getAppName(getApplicationContext()), getString(R.string.downloader_failed));
                                Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
                                toast.show();
                            }

                            downloadRetries++;
                            // The first four failures restart the download. The fifth shows a
                            // final error.
                            if (downloadRetries > 4) {
                                // stop showing the downloading ...
                                // show an error...
                                showError(R.string.downloader_failed);
                            } else {
                                try {
                                    initializeDownloadUI();
                                    // The returned status is not used; only the call itself is
                                    // made here.
                                    DownloaderClientMarshaller.getDownloadRequiredStatus(LightspeedDownloaderActivity.this);
                                    startDownloadService();
                                    // Reconnecting attaches this client to the download service
                                    // that was just restarted.
                                    if (downloaderClientStub != null) {
                                        downloaderClientStub.disconnect(LightspeedDownloaderActivity.this);
                                        downloaderClientStub.connect(LightspeedDownloaderActivity.this);
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    debugLog(e.getMessage());
                                }
                            }
                        } else {
                            // if we make it here we're good!!
                            startGame();
                        }
                    }
                });
            }
        };
        verThread.setName("LightspeedDownloaderActivity Verify thread");
        verThread.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Make sure it's our original WRITE_EXTERNAL_STORAGE request
        debugLog("onRequestPermissionsResult:  " + requestCode + Arrays.toString(permissions) + Arrays.toString(grantResults));

        switch (requestCode) {
            case PERMISSIONS_WRITE_EXTERNAL_STORAGE:
                // An empty result means the request was interrupted without an answer, so it is
                // asked again.
                if (grantResults.length == 0) {
                    requestWritePermissions();
                }
                else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDownloadService();
                } else {
                    // A denial leads to the rationale dialog, whose deny button exits the process.
                    showWritePermissionRationaleDialog();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    private void showWritePermissionRationaleDialog() {
        debugLog("showWritePermissionRationaleDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.permission_rationale_write_external_storage);

        builder.setNegativeButton(R.string.permission_deny, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                System.exit(0);
            }
        });

        builder.setPositiveButton(R.string.permissions_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                ActivityCompat.requestPermissions(LightspeedDownloaderActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_WRITE_EXTERNAL_STORAGE);
            }
        });
        AlertDialog dialog = builder.create();
        // Touching outside the dialog does not dismiss it, so the user must pick continue or deny.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void requestWritePermissions()
    {
        debugLog("requestWritePermissions");

        debugLog("requestWritePermissions:  Manifest.permission.WRITE_EXTERNAL_STORAGE ungranted");

        // When Android says a rationale is due, the dialog is shown first. Its continue button
        // issues the actual request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            showWritePermissionRationaleDialog();
            debugLog("requestWritePermissions:  displaying rationale");
        } else {
            //Permission has not yet been answered by the user or the user has checked "Never ask again"
            //we can request the permission.
            debugLog("requestWritePermissions:  requesting write permission");

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_WRITE_EXTERNAL_STORAGE);
        }
    }
}
