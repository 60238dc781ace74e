/*
 * Prepares and launches the game from a downloader screen. A background thread fetches a signed
 * JSON manifest, parses it into the files to fetch, picks primary or secondary storage, and then
 * either starts the downloader or, when offline, launches only if every listed file is present.
 * The manifest and its checksum are cached in the package's downloader preferences, and a new game
 * version or a changed manifest resets the downloads database. verifyFiles checks MD5 sums of
 * URL-less entries before deferring to the superclass. startGame waits for any EULA dialog and a
 * connected controller, then builds the OBB list and hands off. The same activity also serves a
 * verify job started from the options menu, returning pass or fail as its activity result instead
 * of launching.
 */
package com.jalnozo.forge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.InputDevice;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;
import com.jalnozo.lightspeed.downloader.ExtraExpansionFile;
import com.jalnozo.lightspeed.downloader.LightspeedDownloaderActivity;
import com.jalnozo.lightspeed.downloader.SecurityHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgeDownloaderActivity extends LightspeedDownloaderActivity {
    private static final String TAG = "Lightspeed";
    
    /**
     * Indexes into the storage-path pair held by Helpers; the pre-API-23 logic in onCreate's
     * thread can swap which directory each index refers to, so paths are looked up at each use
     * rather than kept.
     */
    static private final int PRIMARY_STORAGE = 0;
    static private final int SECONDARY_STORAGE = 1;

    private String BASE64_PUBLIC_KEY = "";

    private Button EULAButton = null;
    private Button CreditsButton = null;

    // stores the downloader android json file data
    private String downloaderDataJSON = null;
    // stores the downloader android json signature file
    private byte downloaderDataSIG[] = null;

    /**
     * Keys in the <package>.DOWNLOADER.DATABASE preferences: the cached manifest text, the
     * once-only EULA flag, the MD5 of the cached manifest, and the MD5 of the last manifest
     * accepted after a full download, which decides whether the downloads database is reset.
     */
    private static final String PREFS_JSONDATA_KEY = "downloaderDataJSONdata";
    private static final String PREFS_JSONSHOWNEULA_KEY = "downloaderDataJSON.shownEULA";
    private static final String PREFS_JSONCSUM_KEY = "downloaderDataJSON.MD5";
    private static final String PREFS_JSONPREV_KEY = "downloaderDataJSON.old";
    /**
     * Key in the separate <package>.DOWNLOADER.VERSION preferences, holding the getVersionInfo
     * string last stored by onCreate's thread.
     */
    private static final String PREFS_GAMEVERSION_KEY = "gameVersion";

    /**
     * Commands travel as the job intent extra, and results come back as this activity's result
     * code to the options-menu callback; only equality with these constants is ever tested.
     */
    public static final int GPGS_COMMAND_NONE = 0;
    public static final int GPGS_COMMAND_RESULT_VERIFY_PASSED = 0x20000001;
    public static final int GPGS_COMMAND_RESULT_VERIFY_FAILED = 0x20000002;
    public static final int GPGS_COMMAND_VERIFY = 0x10000001;

    /**
     * Static so that the outcome computed in verifyFiles is still there when startGame hands it to
     * setResult; it is 0 until a verify run stores one of the two result codes.
     */
    private static int GPGSresult = 0;
    private static final int FORGE_requestCode_Verify = 0x70000001;

    /**
     * Both lists are static and last for the process lifetime across activity instances:
     * foundVolumeOBBs dedupes OBBs by file name, and mfileList collects files under MULTIFILE
     * directories, each of which is deleted unless the manifest lists it.
     */
    private static ArrayList<File> foundVolumeOBBs = new ArrayList<File>();
    private static ArrayList<File> mfileList = new ArrayList<File>();

    /**
     * Copied from the job extra in onCreate; any value other than NONE puts verifyFiles and
     * startGame into report-only mode.
     */
    private int GPGScommand = GPGS_COMMAND_NONE;

    /**
     * Manifest entries that have a URL, deduplicated by file name through addExtraExpansionFile;
     * googleFileList holds the entries with an empty URL, which are looked up in the library's
     * save path and only checksum-checked here.
     */
    public List<ExtraExpansionFile> extraExpansionFileList = new ArrayList<ExtraExpansionFile>();
    private List<ExtraExpansionFile> googleFileList = new ArrayList<ExtraExpansionFile>();
    /**
     * showEULA is set when the manifest's first entry has a SHOWEULA key; showEULAtoast stays true
     * until startGame takes the one-time EULA path.
     */
    private boolean showEULA = false;
    private boolean showEULAtoast = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Quit if the primary storage path is unavailable
        try {
            // Called only for its exception: any failure returns before the menu, the marker check
            // or the downloader thread are set up, after super.onCreate has already run.
            Helpers.getStoragePath(PRIMARY_STORAGE);
        } catch (Exception e1) {
            Log.e(TAG, "PRIMARY_STORAGE error. Exiting");
            return;
        }

        // variables used in the scope of the downloader thread
        final Context ctx = getApplicationContext();

        // Initialize folders
        File externalStorage = getExternalFilesDir(null);
        File obbStoragePath = ctx.getObbDir();
        if(externalStorage != null)
        {
        	externalStorage.mkdirs();
        	
            NvidiaGPGS.setContext(this);
            // Adds an options-menu entry whose handler relaunches this activity with the verify
            // job and, once that finishes, shows a pass or fail dialog; its button and its cancel
            // both end the process.
            NvidiaGPGS.OptionsMenu.addMenu(PreferencesManager.getResource(ctx, "string/options_menu_validate"),
                    FORGE_requestCode_Verify,
                    new NvidiaGPGS.OptionsMenu.CustomFunction() {
                        @Override
                        public void onExecute(Intent result, android.app.Activity activity) {
                            // The verify request targets this same class: onCreate reads the job
                            // extra, and startGame returns GPGSresult through setResult and
                            // finishes.
                            Intent verifyIntent = new Intent(getApplicationContext(), ForgeDownloaderActivity.class);
                            verifyIntent.putExtra("job", GPGS_COMMAND_VERIFY);
                            activity.startActivityForResult(verifyIntent, FORGE_requestCode_Verify);
                        }

                        @Override
                        public void onActivityResult(int responseCode, Intent result, android.app.Activity activity) {
                            DialogInterface.OnClickListener clickListner = new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface di, int arg1) {
                                    di.dismiss();
                                    // exit the app
                                    System.exit(0);
                                }
                            };
                            DialogInterface.OnCancelListener cancelListner = new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface di) {
                                    di.dismiss();
                                    // exit the app
                                    System.exit(0);
                                }
                            };

                            // Any result code other than the failed one, including a cancelled or
                            // unexpected one, shows the passed message.
                            if (responseCode == GPGS_COMMAND_RESULT_VERIFY_FAILED) {
                                NvidiaGPGS.showInfoDialog(getString(PreferencesManager.getResource(ctx, "string/downloader_verify_failed")), getString(PreferencesManager.getResource(ctx, "string/Quit")), activity, clickListner, cancelListner);
                            } else {
                                // GPGS_COMMAND_RESULT_VERIFY_PASSED
                                NvidiaGPGS.showInfoDialog(getString(PreferencesManager.getResource(ctx, "string/downloader_verify_passed")), getString(PreferencesManager.getResource(ctx, "string/Quit")), activity, clickListner, cancelListner);
                            }
                        }
                    }
                );

            // A .nodownloader marker skips the manifest and all checks and goes straight to
            // startGame. This runs before the job extra is read, so GPGScommand is still NONE and
            // startGame takes the normal launch path.
            if (PreferencesManager.checkForMarkerFile(ctx, ".nodownloader")) {
                Log.v(TAG, "Skipping downloader");
                startGame();
                return;
            }
        }

        // A verify job clears gameLaunched and the verification metadata so every file is checked
        // again. An unknown job is logged, but it is still stored in GPGScommand, so it also
        // switches on report-only mode.
        int job = getIntent().getIntExtra("job", GPGS_COMMAND_NONE);
        if (job != GPGS_COMMAND_NONE) {
            GPGScommand = job;
            if (job == GPGS_COMMAND_VERIFY) {
                gameLaunched = false;
                // set all files to not verified
                DownloadsDB db = DownloadsDB.getDB(ctx);
                db.updateMetadata(-1,-1);
            } else {
                Log.e(TAG, "Unknown GPGS command "+job);
            }
        }

        // create a thread which runs the downloader prep section and also handles
        //  automatic launching
        Thread downloaderThread = new Thread() {
            // Runs off the UI thread: the network fetch, the storage choice and the version
            // bookkeeping happen here, and all UI work is posted back with runOnUiThread.
            @Override
            public void run() {
                // Must come before the version is stored below: downloadJsonFiles calls
                // hasVersionChanged to drop a manifest cached under the old version, and once the
                // new version is written that test returns false.
                if (!downloadJsonFiles()) {
                    Log.e(TAG, "downloadJsonFiles failed. Exiting");
                    return;
                }

                // handle the fact that we can change the primary storage path
                if (Build.VERSION.SDK_INT < 23) {

                    // The estimate starts with 128 MiB of headroom (134,217,728 bytes), and each
                    // file that isn't already present is added to it.
                    boolean apkIsOnSDCard = false;
                    long storageNeeded = 128;
                    storageNeeded *= 1024 * 1024;

                    PackageManager pm = getPackageManager();
                    try {
                        String packageName = getApplicationContext().getPackageName();
                        final ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                        String source = ai.sourceDir;
                        // An APK whose source path is under /mnt is taken to be on external
                        // storage, which sends the data to the secondary path below.
                        if (source.startsWith("/mnt")) {
                            apkIsOnSDCard = true;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e(TAG, "EXCEPTION: StartDownloader "+e.getMessage());
                        e.printStackTrace();
                    }

                    // round each missing file up to a whole sector
                    long sectorSize = 32 * 1024;
                    for (ExtraExpansionFile f : getExtraExpansionFiles()) {
                        if (!Helpers.doesFileExist(ctx, f.getFileName(), f.getFileSize(), false)) {
                            // Rounds the size up to a multiple of 32 KiB with a mask, which works
                            // because sectorSize is a power of two: a 100,000-byte file gives
                            // (100000 + 32767) & ~32767 = 131072, which is four sectors.
                            storageNeeded += (((f.getFileSize() + (sectorSize - 1)) & (~(sectorSize - 1))));
                        }
                    }
                    // Files with an empty URL count too; downloadJsonFiles filled googleFileList
                    // when it parsed the manifest.
                    for (ExtraExpansionFile eef : googleFileList) {
                        if (!Helpers.doesFileExist(ctx, eef.getFileName(), eef.getFileSize(), false)) {
                            storageNeeded += (((eef.getFileSize() + (sectorSize - 1)) & (~(sectorSize - 1))));
                        }
                    }

                    // a .nodownloader marker file on the primary volume forces
                    // the data onto the secondary storage path
                    File f = new File(Helpers.getVolumePath(Helpers.getStoragePath(PRIMARY_STORAGE).getAbsolutePath()), ".nodownloader");
                    // The marker is looked for in the directory that Helpers.getVolumePath returns
                    // for the primary path, and finding it has the same effect as an APK on
                    // external storage.
                    if (f != null && f.exists()) {
                        Log.v(TAG, "due to " + f + " forcing storage to " + Helpers.getStoragePath(SECONDARY_STORAGE));
                        apkIsOnSDCard = true;
                    }

                    // Without a secondary path, the pair is rebuilt with a File named /null in
                    // slot 1, so later lookups of SECONDARY_STORAGE return that File instead of
                    // null.
                    if (Helpers.getStoragePath(SECONDARY_STORAGE) == null) {
                        File[] filePaths = {Helpers.getStoragePath(PRIMARY_STORAGE), new File("/null")};
                        Helpers.setPaths(filePaths);
                    }

                    // Swaps the two paths when the APK is on external storage, the marker exists,
                    // or the primary has fewer free bytes than storageNeeded. For example,
                    // 150,000,000 free bytes against 134,217,728 plus one missing 100,000-byte
                    // file (134,348,800 bytes) keeps the primary.
                    if (apkIsOnSDCard || Helpers.getAvailableBytes(Helpers.getStoragePath(PRIMARY_STORAGE).getAbsolutePath()) < storageNeeded) {
                        File[] filePaths = {Helpers.getStoragePath(SECONDARY_STORAGE), Helpers.getStoragePath(PRIMARY_STORAGE)};
                        // A missing secondary still puts a File named /null in slot 0 rather than
                        // a null entry.
                        if (filePaths[0] == null) {
                            filePaths[0] = new File("/null");
                        }
                        Helpers.setPaths(filePaths);
                        Log.v(TAG, "switched PrimaryStoragePath and SecondaryStoragePath");
                    }
                }

                // check gameVersion
                String gameVersion = getVersionInfo();
                // Version bookkeeping uses its own preferences file, separate from the
                // .DOWNLOADER.DATABASE file that holds the manifest data.
                String prefsName = ctx.getPackageName() + ".DOWNLOADER.VERSION";
                SharedPreferences sharedPrefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                // On a new version, the version string is stored first. The downloads database is
                // then reset, and temporary or extensionless files are purged from both the
                // primary path and the save path.
                if (hasVersionChanged(ctx)) {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString(PREFS_GAMEVERSION_KEY, gameVersion);
                    editor.apply();

                    Log.v(TAG, "reseting database due to version change");
                    // ALWAYS force reset the database
                    DownloadsDB.getDB(ctx).forceReset(ctx);

                    // cleanup the lightspeed directory of all tmp files
                    // and, the playstore directory
                    purgeDir(Helpers.getStoragePath(PRIMARY_STORAGE));
                    purgeDir(Helpers.getPlaystoreSaveFilePath(ctx, PRIMARY_STORAGE));
                }

                // without internet launch only if all expansion files exist,
                //  otherwise start the downloader
                ExtraExpansionFile[] eef = getExtraExpansionFiles();

                // Offline: launches only if every listed file exists with its size, and otherwise
                // shows the no-internet error on the UI thread. Online: startDownloader runs on
                // the UI thread with a fresh snapshot of the list.
                if (!haveInternet()) {
                    // Only extraExpansionFileList entries take part in this check; googleFileList
                    // files are not tested here.
                    if (!checkForExistingExpansionFiles(eef)) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                initializeDownloadUI();
                                showError(PreferencesManager.getResource(ctx, "string/NoInternet"));
                            }
                        });
                    } else {
                        startGame();
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            startDownloader(getExtraExpansionFiles());
                        }
                    });
                }
            }
        };
        downloaderThread.setName("Downloader thread");
        downloaderThread.start();
    }

    /**
     * Compares getVersionInfo with the stored value. The stored value defaults to "0", so a first
     * run counts as changed, while a null current version never counts as changed. This method
     * only reads; the caller in onCreate's thread writes the new value.
     */
    private boolean hasVersionChanged(Context ctx) {
        // check gameVersion
        String gameVersion = getVersionInfo();

        String prefsName = ctx.getPackageName() + ".DOWNLOADER.VERSION";
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String oldGameVersion = sharedPrefs.getString(PREFS_GAMEVERSION_KEY, "0");
        if(gameVersion != null && !oldGameVersion.equals(gameVersion))
        	return true;
        else
        	return false;
    }

    /**
     * Deletes regular files whose name has no dot-separated extension or whose last part is tmp in
     * any case: data.tmp and README are deleted, while main.obb and .hidden stay. Subdirectories
     * are neither deleted nor descended into.
     */
    private void purgeDir(File obbDir) {
        if (obbDir == null) {
            Log.e(TAG,"ERROR-> failed to retrieve the OBB path.  Temporary files may still exist in the directory.\n");
        } else {
            File [] fList = obbDir.listFiles();
            if (fList != null) {
                for (File file : fList) {
                    // split takes a regex, so the dot is bracketed. Trailing empty parts are
                    // dropped, so "name." splits into one part and is deleted as well.
                    String[] nameParts = file.getName().split("[.]");
                    if (file.isFile() && (nameParts.length < 2 || nameParts[nameParts.length - 1].equalsIgnoreCase("tmp"))) {
                        file.delete();
                        Log.v(TAG,"deleted temp file " + file);
                    }
                }
            }
        }
    }

    /**
     * A device counts only if its source mask holds all the bits of both SOURCE_GAMEPAD and
     * SOURCE_JOYSTICK; the scan stops at the first device that qualifies.
     */
    private boolean isControllerConnected() {
        boolean retVal = false;
        // use passive controller checking if input device enumeration
        // found connected devices
        final int[] deviceIds = InputDevice.getDeviceIds();
        if (deviceIds == null)
            return false;
        for (int id : deviceIds) {
            // getDevice returns null for an id that disappeared after enumeration, so such ids are
            // skipped.
            InputDevice iDev = InputDevice.getDevice(id);
            if (iDev != null) {
                // Check if controller
                int sources = iDev.getSources();
                // The masked value is compared with the whole constant, not just tested for
                // nonzero, because each SOURCE_ constant also carries class bits that it shares
                // with other sources.
                if(((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) // Check gamepad
                        && ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) { // Check joystick
                    retVal = true;
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * Callable from the launch thread because it posts its work with runOnUiThread. Continue
     * checks the controller again and either starts the game or shows a new dialog; Quit or a
     * back-cancel ends the process.
     */
    private void promptForController() {

        final Context ctx = getApplicationContext();
        runOnUiThread(new Runnable() {
            public void run() {
                // ask user for controller
                AlertDialog.Builder builder = new AlertDialog.Builder(ForgeDownloaderActivity.this);

                builder.setMessage(PreferencesManager.getResource(ctx, "string/ControllerRequired"));

                builder.setNegativeButton(
                        PreferencesManager.getResource(ctx, "string/Continue"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Each retry posts a fresh dialog through another
                                // promptForController call, so the repeats don't build up on the
                                // stack.
                                if(isControllerConnected())
                                    startGame();
                                else
                                    promptForController();
                            }
                        });
                builder.setPositiveButton(
                        PreferencesManager.getResource(ctx, "string/Quit"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // exit the app
                                System.exit(0);
                            }
                        });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        di.dismiss();
                        // exit the app
                        System.exit(0);
                    }
                });

                AlertDialog dialog = builder.create();
                // Only outside touches are blocked; back still cancels the dialog, and the cancel
                // listener turns that into an exit.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    /**
     * add OBBs found in this directory to a local list
     * @param dirPath directory to scan
     */
    void getOBBsFromDir(Context context, File dirPath) {
        // Names are matched case-sensitively with endsWith .obb, so MAIN.OBB is skipped.
        // Duplicates are detected by file name alone, so when two directories hold the same name,
        // the directory scanned first wins.
        if(dirPath != null) {
            FilenameFilter obbFilter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".obb");
                }
            };

            // listFiles returns null when the path isn't a readable directory, and that case is
            // checked below.
            File[] files = dirPath.listFiles(obbFilter);
            if (files != null) {
                for (File file : files) {
                    // check to see if we have it already
                    boolean alreadyAdded = false;
                    for (File fobb : foundVolumeOBBs) {
                        if (fobb.getName().equals(file.getName())) {
                            alreadyAdded = true;
                        }
                    }
                    if (!alreadyAdded) {
                        // foundVolumeOBBs is static, so an OBB recorded by an earlier instance in
                        // the same process is not passed to PreferencesManager again.
                        foundVolumeOBBs.add(file);

                        // also add directly to game list
                        PreferencesManager.addVolumePath(context, file);
                    }
                }
            }
        }
    }

    @Override
    public boolean verifyFiles(Context ctx, ExtraExpansionFile[] eefs) {
        boolean progressNeeded = false;
        DownloadsDB db = DownloadsDB.getDB(ctx);

        // check google paths
        if(db != null && GPGScommand == GPGS_COMMAND_VERIFY) {
            for (ExtraExpansionFile eef : googleFileList) {
                db.setFileVerified(eef.getFileName(), false);
            }
            for (ExtraExpansionFile eef : eefs) {
                db.setFileVerified(eef.getFileName(), false);
            }
        }

        for (ExtraExpansionFile eef : googleFileList) {

            // A file that getReadFile can't locate is skipped: it is neither failed nor marked as
            // verified.
            File expansionPath = Helpers.getReadFile(ctx, eef.getFileName());
            if (expansionPath != null) {
                String filename = eef.getFileName();
                boolean verifyNeeded = true;
                // A verified flag in the database skips the MD5 pass, which would otherwise read
                // the whole file.
                if(db != null && db.getFileVerified(filename)) {
                    debugLog("already verified "+filename);
                    verifyNeeded = false;
                }
                if(verifyNeeded) {
                    debugLog("verifying "+filename);

                    String fileMD5 = SecurityHelper.getFileMD5(expansionPath);
                    String MD5 = eef.getMD5();
                    // A null MD5 from an unreadable file counts as a mismatch: the file is
                    // deleted, progressNeeded is set, and no verified flag is written.
                    if(fileMD5 == null || !MD5.equals(fileMD5)) {
                        Log.e(TAG, "verifyFiles google " + expansionPath + " checksum failed. expected " + MD5 + " vs calculated " + fileMD5);
                        expansionPath.delete();
                        progressNeeded = true;
                    } else {
                        if(db != null)
                            db.setFileVerified(filename, true);
                    }
                }
            }
        }

        // check our expansion files
        if(progressNeeded) {
            // The superclass check still runs after a failure here, so its own files get verified
            // too, but its result can't clear that failure.
            super.verifyFiles(ctx, eefs);
        } else {
            // Otherwise the superclass result alone decides the outcome.
            progressNeeded = super.verifyFiles(ctx, eefs);
        }

        // In command mode the outcome goes to GPGSresult, which startGame passes to setResult, and
        // the return value is forced to false.
        if(GPGScommand != GPGS_COMMAND_NONE) {
            GPGSresult = progressNeeded ? GPGS_COMMAND_RESULT_VERIFY_FAILED : GPGS_COMMAND_RESULT_VERIFY_PASSED;
            progressNeeded = false;
        }
        return progressNeeded;
    }

    @Override
    public void startGame() {
        // In command mode, reports GPGSresult and finishes. Otherwise it shows the EULA once per
        // install if the manifest asked for it. A new thread then waits for any EULA dialog to
        // close, checks for a controller, builds the OBB list and calls the superclass launch.
        final Context ctx = getApplicationContext();
        if(GPGScommand != GPGS_COMMAND_NONE) {
            setResult(GPGSresult);
            finish();
        } else {
            if(showEULA) {
                // The shown-EULA flag lives in the downloader preferences, and downloadJsonFiles
                // clears only the manifest and checksum keys there, so the flag survives both
                // manifest and version changes.
                String prefsName = ctx.getPackageName() + ".DOWNLOADER.DATABASE";
                SharedPreferences sharedPrefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                // Both flags are cleared before the check, so a second startGame call neither
                // reopens the dialog nor shows the download toast.
                showEULA = false;
                // show toast once
                showEULAtoast = false;
                if (!sharedPrefs.getBoolean(PREFS_JSONSHOWNEULA_KEY, false)) {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean(PREFS_JSONSHOWNEULA_KEY, true);
                    editor.apply();

                    EULADialogFragment.showEULADialog(ctx, this, false, null);
                }
            }

            // create a thread which waits for the EULA dialog and then handles launching
            Thread launchThread = new Thread() {
                @Override
                public void run() {
                    // wait for EULA to be accepted
                    if (EULADialogFragment.isDialogOpen()) {
                        if(showEULAtoast) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    String toastText = String.format(getString(PreferencesManager.getResource(ctx, "string/DownloadToast")),
                                            Helpers.getAppName(getApplicationContext()));
                                    Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        // Polls every 5 ms on this worker thread while the UI thread runs the
                        // dialog; interrupts are swallowed and the polling continues.
                        while(EULADialogFragment.isDialogOpen()) {
                            try {
                                Thread.sleep(5);
                            } catch (Exception e) {}
                        }
                    }

                    // check for controller connected before continuing
                    if(isControllerConnected()) {
                        // populate OBB List
                        buildOBBsList(getExtraExpansionFiles());
                        // now proceed with game launch
                        ForgeDownloaderActivity.super.startGame();
                    } else {
                        // force the downloader UI as completed
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Without a controller, the dashboard is forced into the completed
                                // state and the user is prompted. promptForController calls
                                // startGame again once a controller is found, which starts this
                                // sequence over.
                                initializeDownloadUI();
                                showMinimalDash(PreferencesManager.getResource(ctx, "string/state_completed"));
                                promptForController();
                            }
                        });
                    }
                }
            };
            launchThread.setName("Downloader thread");
            launchThread.start();
        }
    }

    /**
     * After all files have been deemed to be downloaded
     *   we build a unified OBB list, and store that
     *   off in preferences.
     */
    private void buildOBBsList(ExtraExpansionFile[] eefs) {
        // The save paths are always scanned. The manifest's files are then registered again with
        // Helpers and VolumeTable, and the plain storage paths are scanned for OBBs only when the
        // manifest lists no files.
        Context ctx = getApplicationContext();

        // this finds OBB files stored in the playstore directories
        getOBBsFromDir(ctx, Helpers.getPlaystoreSaveFilePath(ctx, PRIMARY_STORAGE));
        // The primary path is scanned first, so getOBBsFromDir's dedupe by name ignores a
        // same-named OBB on the secondary path.
        getOBBsFromDir(ctx, Helpers.getPlaystoreSaveFilePath(ctx, SECONDARY_STORAGE));

        // need to add expansions back into VolumeTable
        if(eefs != null && eefs.length != 0) {
            for(ExtraExpansionFile f : eefs) {
                Helpers.addExtraExpansionFile(f.getFileName());

                // A file that getReadFile can't find is still registered with Helpers but is not
                // added to VolumeTable.
                File obbPath = Helpers.getReadFile(ctx, f.getFileName());
                if(obbPath != null)
                    VolumeTable.addVolumeFile(this, obbPath);
            }
        }
        else {
            // add manually downloaded OBB both in local and sdcard
            getOBBsFromDir(ctx, Helpers.getStoragePath(PRIMARY_STORAGE));
            getOBBsFromDir(ctx, Helpers.getStoragePath(SECONDARY_STORAGE));
        }
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return NvidiaGPGS.class;
    }

    @Override
    public int getImageResource() {
        return PreferencesManager.getResource(this, "drawable/splash");
    }

    @Override
    public int getLeanbackIcon() {
        // Starts from drawable/icon. The string notification_bitmap_icon names another drawable,
        // which is looked up by name; if that name resolves to 0, or the string resource is
        // missing and throws, the default icon is kept.
        int icon = PreferencesManager.getResource(this, "drawable/icon");
        try {
            String iconStr = getString(PreferencesManager.getResource(this, "string/notification_bitmap_icon"));
            icon = getResources().getIdentifier(iconStr, "drawable", getPackageName());
            // use default when not found
            if (icon == 0) {
                Log.e(TAG, "failed to find icon " + iconStr + " using default");
                icon = PreferencesManager.getResource(this, "drawable/icon");
            }
        } catch(Exception e) {
            Log.e(TAG,"ForgeDownloaderActivity::getLeanbackIcon exception:"+e);
        }
        return icon;
    }

    @Override
    public void debugLog(String message) {
        Log.v(TAG, "Downloader:"+message);
    }

    @Override
    public String getPublicKey() {
        return getString(PreferencesManager.getResource(this, "string/google_public_key"));
    }

    /**
     * Reports only whether the active network is connected, not whether the manifest host can be
     * reached. It is false when there is no ConnectivityManager or no active network.
     */
    public boolean haveInternet()
    {
        boolean result = false;

        ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        if(info != null)
            result = info.isConnected();

        return result;
    }

    /***
     * Download the JSON file upon which all configuration exists
     */
    private boolean downloadJsonFiles() {
        // Loads the manifest from the cache or the network and parses it. Returns true once a
        // parsed manifest is in place, and false after posting a no-internet or no-manifest error
        // to the UI thread.
        boolean rval = true;

        // A version change discards the cached manifest and checksum, because the fetch URL
        // contains app_version and the cached text was fetched for the earlier version.
        if(hasVersionChanged(this)) {
            clearDownloaderData(this, PREFS_JSONDATA_KEY);
            clearDownloaderData(this, PREFS_JSONCSUM_KEY);
        }
        // readDownloaderData returns an empty string when the key is unset, so the next test
        // treats a missing cache and an empty one the same way.
        downloaderDataJSON = readDownloaderData(this, PREFS_JSONDATA_KEY);

        if (downloaderDataJSON != null && !downloaderDataJSON.equals("")) {
            // stored copy exists, reload it if the one on the server has changed
            if (haveInternet() && downloaderDataJSON != null) {
                // oldMD5 must be read before the fetch, because a successful getDownloaderFiles
                // overwrites the stored text and MD5. If the MD5 differs, both keys are cleared
                // and the method recurses; with the cache empty, it then takes the full download
                // path.
                String oldMD5 = readDownloaderData(this, PREFS_JSONCSUM_KEY);
                // On failure getDownloaderFiles sets downloaderDataJSON to null, which is why the
                // else branch reloads the cached text before parsing.
                if (getDownloaderFiles(this)) {
                    String newMD5 = SecurityHelper.getMD5(downloaderDataJSON);
                    if (!oldMD5.equals(newMD5)) {
                        Log.v(TAG, "downloadJsonFiles: Warning json file has changed. Reloading...");
                        clearDownloaderData(this, PREFS_JSONDATA_KEY);
                        clearDownloaderData(this, PREFS_JSONCSUM_KEY);
                        return downloadJsonFiles();
                    }
                } else {
                    // The server could not be reached or refused: keep using the cached copy.
                    downloaderDataJSON = readDownloaderData(this, PREFS_JSONDATA_KEY);
                }
            }
            // A cached manifest that fails to parse falls through to a fresh download below
            // instead of returning.
            if (getDownloaderDataFromJSON()) {
                return rval;
            }
        } else if (!haveInternet()) {
            // no internet connectivity ?
            runOnUiThread(new Runnable() {
                public void run() {
                    initializeDownloadUI();
                    showError(PreferencesManager.getResource(ForgeDownloaderActivity.this, "string/NoInternet"));
                }
            });
            // With no cache and no network this is final, and onCreate's thread stops when it
            // receives false.
            return false;
        }

        // show Downloader Downloading Prep screen
        runOnUiThread(new Runnable() {
            public void run() {
                initializeDownloadUI();
                showMinimalDash(PreferencesManager.getResource(ForgeDownloaderActivity.this, "string/downloader_prep"));
            }
        });

        // Up to 10 failed fetches (30 ms apart) or undecodable manifests are allowed.
        final int retries = 10;
        int dlCount = 0;
        boolean dlDone = false;
        // download the JSON and its signature
        while (dlCount < retries) {
            if (!getDownloaderFiles(this)) {
                // error downloading, wait
                // and try again
                try {
                    Thread.sleep(30);
                } catch (Exception e) {
                    // do nothing
                }
                dlCount++;
            } else {
                // A fetched manifest that fails to parse is fetched again at once, without the 30
                // ms pause used after failed fetches.
                if(getDownloaderDataFromJSON()) {
                    // decode the file and assign to downloaderData
                    dlDone = true;
                    break;
                }
                Log.e(TAG,"error decoding json data");
                dlCount++;
            }
        }
        if (dlDone) {
            Log.v(TAG,"downloaded json successfully");
            // PREFS_JSONPREV_KEY is never cleared on a version change, so the downloads database
            // is reset only when the newly fetched manifest differs from the last one accepted
            // here.
            String jsonMD5 = SecurityHelper.getMD5(downloaderDataJSON);
            String prevMD5 = readDownloaderData(this, PREFS_JSONPREV_KEY);
            if(!prevMD5.equals(jsonMD5)) {
                Log.v(TAG,"json data changed. Resetting stored values");
                // force reset the database
                DownloadsDB.getDB(this).forceReset(this);
            }
            writeDownloaderData(this, PREFS_JSONPREV_KEY, jsonMD5);
        } else {
            Log.e(TAG,"downloaded json failed");
            runOnUiThread(new Runnable() {
                public void run() {
                    initializeDownloadUI();
                    showError(PreferencesManager.getResource(ForgeDownloaderActivity.this, "string/downloader_nojson"));
                }
            });
            rval = false;
        }
        return rval;
    }

    /**
     * Keeps the first entry for each file name; a later duplicate is dropped without updating the
     * size or MD5, and Helpers.addExtraExpansionFile is called only for new names.
     */
    public void addExtraExpansionFile(ExtraExpansionFile f) {
        for(ExtraExpansionFile eef : extraExpansionFileList) {
            if(eef.getFileName().equals(f.getFileName()))
                return;
        }
        extraExpansionFileList.add(f);
        Helpers.addExtraExpansionFile(f.getFileName());
    }

    public ExtraExpansionFile[] getExtraExpansionFiles() {
        // Returns a new array on each call, so a caller iterating it isn't affected by entries
        // added later.
        return extraExpansionFileList.toArray(new ExtraExpansionFile[extraExpansionFileList.size()]);
    }

    @Override
    public int getBackgroundColor() {
        // override background color
        return Color.BLACK;
    }

    @Override
    public void addCustomUI(Button[] buttons) {
        // Fills up to two buttons from the array in order. EULA takes slot 0 when a raw eula
        // resource exists, and Credits takes the next slot, so without an eula resource Credits
        // uses buttons[0]. The array needs an element at each index read.
        Context ctx = getApplicationContext();
        Resources resources = ctx.getResources();
        int eulaRawId = resources.getIdentifier("eula", "raw", ctx.getPackageName());
        int creditsRawId = resources.getIdentifier("credits", "raw", ctx.getPackageName());

        int slot = 0;
        EULAButton = buttons[slot];
        // allow for no eula file to exist
        if(eulaRawId != 0) {
            if(EULAButton != null) {
                // The tint multiplies the button background by a dark grey; the pause button gets
                // the same treatment at the end.
                EULAButton.getBackground().setColorFilter(0xFF222222, PorterDuff.Mode.MULTIPLY);
                EULAButton.setText(PreferencesManager.getResource(ctx, "string/Text_Button_EULA"));
                EULAButton.setVisibility(View.VISIBLE);
                EULAButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Opening the EULA by hand clears showEULA, so a later startGame won't
                        // take the one-time EULA path.
                        EULADialogFragment.showEULADialog(ctx, ForgeDownloaderActivity.this, false, null);

                        // ensure no more toast messages
                        showEULA = false;
                    }
                });
                // slot advances only when a button was actually set up, so a null element leaves
                // that index for Credits.
                slot++;
            } else {
                Log.e(TAG, "customButton1 not found");
            }
        }

        CreditsButton = buttons[slot];
        // allow for no credits file to exist
        if(creditsRawId != 0) {
            if(CreditsButton != null) {
                CreditsButton.getBackground().setColorFilter(0xFF222222, PorterDuff.Mode.MULTIPLY);
                CreditsButton.setText(PreferencesManager.getResource(ctx, "string/Text_Button_Credits"));
                CreditsButton.setVisibility(View.VISIBLE);
                CreditsButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        EULADialogFragment.showCreditsDialog(ctx, ForgeDownloaderActivity.this, false, null);
                    }
                });
                slot++;
            } else {
                Log.e(TAG, "customButton2 not found");
            }
        }

        // tint pause button
        Button pauseButton = (Button) findViewById(PreferencesManager.getResource(ctx, "id/pauseButton"));
        if(pauseButton != null)
            pauseButton.getBackground().setColorFilter(0xFF222222, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void removeCustomUI() {
        // Hides both buttons and drops the references; addCustomUI must run again before the
        // buttons come back.
        if(EULAButton != null) {
            EULAButton.setVisibility(View.GONE);
        }
        EULAButton = null;

        if(CreditsButton != null) {
            CreditsButton.setVisibility(View.GONE);
        }
        CreditsButton = null;
    }

    @Override
    public String getVersionInfo() {
        // Builds "v" + app_version + "." + bender_build_id, so 1.2 and 345 give v1.2.345.
        // hasVersionChanged compares this string, so a change to the build id alone counts as a
        // new version.
        String appVersion = getString(PreferencesManager.getResource(this, "string/app_version"));
        String forgeVersion = getString(PreferencesManager.getResource(this, "string/bender_build_id"));
        return "v" + appVersion + "." + forgeVersion;
    }

    @Override
    public String getObbSubDirectory() {
        return "/";
    }

    /**
     * attempt to download the json and signature files from the URL
     *  given by the downloader_url resource
     *
     * The filename is in all cases the package-name + "." + version + ".json"
     *  (and ".json.sig" for the signature)
     *
     *   This routine will validate the json file against the signature
     *   using the app's signing certificates and store it on success.
     *
     * @return TRUE if the json was downloaded and verified
     */
    private boolean getDownloaderFiles(Context context) {

        // Only app_version goes into the file names, not the build id, so builds that share an
        // app_version fetch the same manifest.
        String appVersion = getString(PreferencesManager.getResource(context, "string/app_version"));
        String downloaderURL = getString(PreferencesManager.getResource(context, "string/downloader_url"));

        String packageName = context.getPackageName();
        // The listeners store the fetched bytes in the shared fields, and the test below reads
        // those fields; a field that is still null means that fetch delivered nothing.
        SecurityHelper.DownloadFileFromURL(downloaderURL + packageName + "." + appVersion + ".json",
                new SecurityHelper.DataListener() {
                    @Override
                    public void onDataReady(byte[] data) {
                        downloaderDataJSON = new String(data);
                    }
                });
        SecurityHelper.DownloadFileFromURL(downloaderURL + packageName + "." + appVersion + ".json.sig",
                new SecurityHelper.DataListener() {
                    @Override
                    public void onDataReady(byte[] data) {
                        downloaderDataSIG = data;
                    }
                });

        if (downloaderDataJSON != null && downloaderDataSIG != null) {
            // check the signature
            try {
                // Each signing certificate of the installed package is tried in turn. The first
                // public key that verifies the signature over the JSON bytes causes the text and
                // its MD5 to be cached, and the method returns true.
                Signature[] sigs = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                for (Signature sig : sigs) {
                    PublicKey pubKey = SecurityHelper.getSignaturePublicKey(sig);
                    if (SecurityHelper.verifySignature(downloaderDataJSON.getBytes(), downloaderDataSIG, pubKey)) {
                        writeDownloaderData(this, PREFS_JSONDATA_KEY, downloaderDataJSON);
                        writeDownloaderData(this, PREFS_JSONCSUM_KEY, SecurityHelper.getMD5(downloaderDataJSON));
                        return true;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG,"EXCEPTION: Signature info "+e.getMessage());
                e.printStackTrace();
            }
            // Every failure path (no matching key, an exception, or a missing download) clears
            // both fields, so callers see downloaderDataJSON as null after a false return.
            downloaderDataJSON = null;
            downloaderDataSIG = null;
        } else {
            Log.e(TAG, "getDownloaderFiles: download failed");
            downloaderDataJSON = null;
            downloaderDataSIG = null;
        }

        return false;
    }

    /**
     *   Delete a local file (from the lightspeed directory)
     *    This method will search for the filename (and its .tmp)
     *    on the primary and secondary storage paths
     */
    boolean deleteLocalFile(String filename) {
        // Tries four paths in order (primary/name, primary/name.tmp, secondary/name,
        // secondary/name.tmp) and deletes only the first one that exists. True means one of them
        // existed; the result of the delete call itself isn't used.
        boolean bDeleted = true;

        File file = new File(Helpers.getStoragePath(PRIMARY_STORAGE), filename);
        if(file.exists()) {
            file.delete();
        } else {
            file = new File(Helpers.getStoragePath(PRIMARY_STORAGE), filename + ".tmp");
            if(file.exists()) {
                file.delete();
            } else {
                file = new File(Helpers.getStoragePath(SECONDARY_STORAGE), filename);
                if(file.exists()) {
                    file.delete();
                } else {
                    file = new File(Helpers.getStoragePath(SECONDARY_STORAGE), filename + ".tmp");
                    if(file.exists()) {
                        file.delete();
                    } else {
                        bDeleted = false;
                    }
                }
            }
        }
        return bDeleted;
    }

    private void buildFileList(File wdir, String pathPrefix, ArrayList<File> buildlist) {
        // Walks wdir depth-first and adds every regular file whose path starts with pathPrefix;
        // directories outside the prefix are still descended. The contains check keeps the static
        // list free of duplicates when several MULTIFILE entries share a directory.
        for(File file : wdir.listFiles()) {
            if(file.isDirectory()) {
                buildFileList(file, pathPrefix, buildlist);
            } else {
                String path = file.getPath();
                if(path.startsWith(pathPrefix)) {
                    if(!buildlist.contains(file)) {
                        buildlist.add(file);
                    }
                }
            }
        }
    }

    private void deleteEmpty(File wdir) {
        // Removes empty subdirectories bottom-up. A non-empty directory is descended first and
        // then listed again, so one emptied by the recursion is deleted in the same pass: an empty
        // a/b removes b and then a. wdir itself is never deleted.
        for(File file : wdir.listFiles()) {
            if(file.isDirectory()) {
                if(file.listFiles().length != 0)
                    deleteEmpty(file);
                if(file.listFiles().length == 0) {
                    Log.v(TAG,"deleting unused directory "+file);
                    file.delete();
                }
            }
        }
    }

    /***
     * Parses the saved JSON data for the currently installed
     * game and extracts the relevant data and display rules
     * populating the expansion file lists
     */

    boolean getDownloaderDataFromJSON() {
        // Parses the manifest array, filters entries by language, sorts them into googleFileList
        // or extraExpansionFileList, and deletes local files that are no longer wanted. Returns
        // false only when downloaderDataJSON is null or a JSONException escapes; a network error
        // on one entry just skips that entry.
        boolean retValue = false;

        if (downloaderDataJSON != null) {
            try {
                JSONArray jarray = new JSONArray(downloaderDataJSON);

                // getLanguage gives the bare language code, such as de for a de_AT locale, and
                // that is what the LANGS, LANG and LANGLIST values are matched against.
                String localeCurrent = this.getResources().getConfiguration().locale.getLanguage();
                String localeDefault = "en";
                ArrayList<String> supportedLanguages = new ArrayList<String>();
                // en is always in the list, so a device language missing from LANGS falls back to
                // en: ja with LANGS [fr, de] becomes en, while fr stays fr.
                supportedLanguages.add(localeDefault);
                // the first entry holds the supported languages and the EULA flag
                if(jarray.length() > 0) {
                    JSONObject firstEntry = jarray.getJSONObject(0);
                    if(firstEntry.has("LANGS")) {
                        JSONArray sLang = (JSONArray) firstEntry.get("LANGS");
                        if(sLang != null) {
                            for (int j = 0; j < sLang.length(); j++) {
                                String nLang = sLang.get(j).toString();
                                if (nLang != null) {
                                    if (supportedLanguages.contains(nLang) == false) {
                                        supportedLanguages.add(nLang);
                                    }
                                }
                            }
                        }
                    }
                    // Only the presence of the key matters; its value is never read.
                    if (firstEntry.has("SHOWEULA")) {
                        showEULA = true;
                    }
                }

                // if current language is not in the list of supported languages, set it to use en
                if(!supportedLanguages.contains(localeCurrent)) {
                    Log.v(TAG,"language "+localeCurrent+" is unsupported, using "+ localeDefault);
                    localeCurrent = localeDefault;
                }

                // The loop starts at index 0, so the first entry also needs OBB, URL, MD5 and
                // SIZE. If one is missing, getString or getLong throws JSONException and the whole
                // parse returns false.
                for (int i = 0; i < jarray.length(); i++) {
                    // get the current json object (json array element at i)
                    JSONObject obj = jarray.getJSONObject(i);
                    // these entries are all OBBs (common)
                    String filename = obj.getString("OBB");
                    String url = obj.getString("URL");
                    String md5 = obj.getString("MD5");
                    long filesize = obj.getLong("SIZE");
                    String flags = "";
                    if (obj.has("FLAGS")) {
                        flags = obj.getString("FLAGS");
                    }
                    // An entry with a non-empty LANG is kept only for that language or for any
                    // language in its LANGLIST; otherwise its local copy is deleted and the entry
                    // skipped. LANG fr with LANGLIST [de, es] is kept on a de device and dropped
                    // on an en device.
                    if (obj.has("LANG")) {
                        String lang = obj.getString("LANG");
                        if (lang.equals("") == false) {
                            if (obj.has("LANGLIST")) {
                                JSONArray sLang = (JSONArray) obj.get("LANGLIST");
                                for (int k = 0; k < sLang.length(); k++) {
                                    String matchLang = sLang.getString(k);
                                    if (matchLang.equals(localeCurrent)) {
                                        lang = localeCurrent;
                                    }
                                }
                            }
                            if (lang.equals(localeCurrent) == false) {
                                if (deleteLocalFile(filename)) {
                                    Log.v(TAG, "deleted " + filename + " as its " + lang + " only");
                                }
                                continue;
                            } else {
                                Log.v(TAG, "using " + filename + " as its " + lang + " only");
                            }
                        }
                    }

                    // An empty URL sends the entry to googleFileList, which verifyFiles checks by
                    // MD5, and the entry never enters extraExpansionFileList. If neither the file
                    // nor its .tmp exists in the save path, the downloads database is reset.
                    if (url.isEmpty()) {
                        googleFileList.add(new ExtraExpansionFile("", filename, filesize, md5, null));
                        File googlePath = Helpers.getSaveFile(this, filename);
                        // A null save path skips both checks, so no reset happens in that case.
                        if (googlePath != null && !googlePath.exists()) {
                            // check for tmp file as well
                            googlePath = Helpers.getSaveFile(this, filename + ".tmp");
                            if (googlePath != null && !googlePath.exists()) {
                                Log.e(TAG, "google file " + filename + " not found. Resetting database");
                                DownloadsDB.getDB(this).forceReset(this);
                            }
                        }
                    } else {
                        HttpURLConnection connection = null;
                        try {
                            // The token %VERSION.INCREMENTAL% is replaced with the device build's
                            // incremental value in both the URL and the file name, but only when
                            // the URL contains a percent sign.
                            if (url.contains("%")) {
                                url = url.replace("%VERSION.INCREMENTAL%", Build.VERSION.INCREMENTAL);
                                filename = filename.replace("%VERSION.INCREMENTAL%", Build.VERSION.INCREMENTAL);
                            }
                            if(flags.contains("MULTIFILE")) {
                                // For MULTIFILE, the grandparent of the entry's path under the
                                // primary path becomes the prefix: a/b/c.obb gives primary/a, and
                                // every file below it joins mfileList as a deletion candidate.
                                String pathfile = Helpers.getStoragePath(PRIMARY_STORAGE).getPath();
                                File dir = new File(pathfile, filename).getParentFile().getParentFile();
                                buildFileList(Helpers.getStoragePath(PRIMARY_STORAGE), dir.getPath(), mfileList);
                            }
                            // With IGNORE_NOTFOUND, a HEAD request decides: only a 200 response
                            // adds the entry, and any other code or an exception leaves it out of
                            // the list.
                            if (flags.contains("IGNORE_NOTFOUND")) {
                                String prefsName = getPackageName() + ".DOWNLOADER.DATABASE";
                                SharedPreferences sharedPrefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                                // get HEAD to see if we got a failure return code
                                connection = (HttpURLConnection) (new URL(url).openConnection());
                                connection.setRequestMethod("HEAD");

                                // only for 200 is success
                                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    // USE_DATESTAMP compares the server's Last-Modified with the
                                    // value stored under the file name, and any difference deletes
                                    // the local copy. A first check against the stored default of
                                    // 0 counts as changed unless getLastModified also returns 0.
                                    // The new date is always stored.
                                    if (flags.contains("USE_DATESTAMP")) {
                                        long date = connection.getLastModified();
                                        long oldDate = sharedPrefs.getLong(filename, 0);
                                        if (date != oldDate) {
                                            Log.v(TAG, filename + " date changed. Re-downloading");
                                            deleteLocalFile(filename);
                                        }
                                        SharedPreferences.Editor editor = sharedPrefs.edit();
                                        editor.putLong(filename, date);
                                        editor.apply();
                                    }

                                    // A SIZE of 0 takes the Content-Length of the HEAD response,
                                    // which HttpURLConnection reports as -1 when the header is
                                    // absent.
                                    if (filesize == 0)
                                        filesize = connection.getContentLength();

                                    connection.disconnect();
                                    addExtraExpansionFile(new ExtraExpansionFile(url, filename, filesize, md5, null));

                                    // Sets FilesHaveChanged in the downloader preferences when the
                                    // file isn't yet present locally.
                                    File file = Helpers.getReadFile(this, filename);
                                    if (file == null || !file.exists()) {
                                        SharedPreferences.Editor editor = sharedPrefs.edit();
                                        editor.putBoolean("FilesHaveChanged", true);
                                        editor.apply();
                                    }
                                } else {
                                    connection.disconnect();
                                }
                            } else {
                                // Without IGNORE_NOTFOUND the entry is added without contacting
                                // the server.
                                addExtraExpansionFile(new ExtraExpansionFile(url, filename, filesize, md5, null));
                            }
                        } catch(Exception e) {
                            // An error here drops only this entry, and the loop carries on with
                            // the next one.
                            Log.v(TAG, "caught "+e);
                            if (connection != null) connection.disconnect();
                        }
                    }
                }

                // after parsing, check for files not matching the expansion name
                for (ExtraExpansionFile eef : extraExpansionFileList) {
                    // File equality compares paths, so a listed file is spared only when primary
                    // plus its name equals the path that listFiles produced. Everything else
                    // collected under the MULTIFILE prefixes is then deleted, and directories left
                    // empty under the primary path are removed.
                    File fileToRemove = new File(Helpers.getStoragePath(PRIMARY_STORAGE), eef.getFileName());
                    mfileList.remove(fileToRemove);
                }
                for (File file : mfileList) {
                    Log.v(TAG,"deleting unused file "+file);
                    file.delete();
                }
                // finally, go and cleanup any empty directories
                deleteEmpty(Helpers.getStoragePath(PRIMARY_STORAGE));

                retValue = true;

            } catch (JSONException err) {
                Log.e(TAG, "convertJSONtoAndroid ERROR "+err.getMessage());
            }
        }
        return retValue;
    }

    /**
     *   Write the value into the downloader preferences of this package.
     */
    public static void writeDownloaderData(Context ctx, String name, String value) {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, so readDownloaderData in the same process sees the value immediately.
        String prefsName = ctx.getPackageName() + ".DOWNLOADER.DATABASE";
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(name, value);
        editor.apply();
    }

    /**
     *   Read the value stored in the downloader preferences of this package,
     *   or an empty string if not set.
     */
    public static String readDownloaderData(Context ctx, String name) {
        String prefsName = ctx.getPackageName() + ".DOWNLOADER.DATABASE";
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The empty-string default lets callers call equals on the result without a null check.
        return sharedPrefs.getString(name, "");
    }

    /**
     *   Clear the value stored in the downloader preferences of this package.
     *
     * @param name of the item
     */
    public static void clearDownloaderData(Context ctx, String name) {
        String prefsName = ctx.getPackageName() + ".DOWNLOADER.DATABASE";
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.remove(name);
        editor.apply();
    }

    @Override
    public void startDownloadServiceIfRequired(boolean skipLVLCheck) {
        try {
            // In verify mode, when the library reports that no download is required, the UI is set
            // up and the service started directly instead of deferring to the superclass. Any
            // exception, including one from the status check, is logged and swallowed.
            int status = DownloaderClientMarshaller.getDownloadRequiredStatus(this);
            if(GPGScommand == GPGS_COMMAND_VERIFY && status == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                initializeDownloadUI();
                startDownloadService();
            } else {
                super.startDownloadServiceIfRequired(skipLVLCheck);
            }
        } catch (Exception e) {
            Log.e(TAG,"ForgeDownloaderActivity::startDownloadServiceIfRequired Exception "+e);
        }
    }

    public boolean checkForExistingExpansionFiles(ExtraExpansionFile[] eefs) {
        Log.v(TAG,"checkForExistingExpansionFiles");
        // True only when the primary storage path exists and each listed file passes
        // Helpers.doesFileExist with its recorded size. A null or empty array with an existing
        // path gives true.
        boolean retCode = false;
        File expansionPath = Helpers.getStoragePath(PRIMARY_STORAGE);
        if(expansionPath.exists()) {
            retCode = true;

            if (eefs != null) {
                for (ExtraExpansionFile f : eefs) {
                    if(Helpers.doesFileExist(this, f.getFileName(), f.getFileSize(), false) == false) {
                        retCode = false;
                        break;
                    }
                }
            }
        }
        return retCode;
    }
}
