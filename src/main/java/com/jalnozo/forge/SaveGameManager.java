/*
 * Keeps a local save directory in step with Google Play Games snapshots. Each save is a data file
 * with a sibling ".meta" JSON file holding description, progress, played time, cloud timestamp,
 * MD5 and delete flags. write() records metadata and delete() flags metadata, and both then ask
 * for a sync. A background SnapshotSyncRunnable scans local files, loads the snapshot list, and
 * picks download, upload, delete or nothing for each snapshot, then uploads or removes saves found
 * only locally. synchronize() starts a sync thread only when none is alive, synchronizeWait()
 * joins it, and snapshot payloads are two length-prefixed blocks: a JSON header with subdir and
 * MD5, then the raw save bytes.
 */
package com.jalnozo.forge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveGameManager extends Activity {

    private boolean verbose = false;

    /**
     * Each sync and cloud call goes through this client; synchronize() does nothing while it is
     * null, and the sync pass ends at once if it is not connected.
     */
    private GoogleApiClient mApiClient = null;
    private GoogleServicesSignIn mSignIn = null;
    /**
     * Root for every save path; subdirs are joined onto it by plain string concatenation, and
     * isInSaveDir() checks the results against it.
     */
    private File mSaveDir = null;
    /**
     * The current sync thread; set under the lock in synchronize() and cleared by the sync thread
     * itself through snapshotRunnableCompleted().
     */
    private Thread mThread = null;
    private String TAG = "NVIDIA";
    private Activity mActivity = null;
    private Context mContext = null;
    /**
     * When true, downloaded files get their last-modified time from the progress value instead of
     * the cloud timestamp, provided progress is above zero.
     */
    private boolean mUseProgressAsTimestampMs = false;
    /**
     * True for the length of a sync pass; write threads poll it through isSyncing(), and the scan
     * clears it to signal an interrupt back to run().
     */
    public  volatile boolean mIsSyncing = false;
    /**
     * Set while the bad-MD5 alert is pending and cleared by its OK button, so isSyncing() stays
     * true and write threads keep waiting until the user answers.
     */
    public  volatile boolean mIsDialoging = false;

    static private final String EXT_META = ".meta";
    /**
     * Applies separately to each await call, so one sync pass can block for several multiples of
     * this.
     */
    static private final long MAX_AWAIT_TIME_SECONDS = 30; //up to 30 seconds to fetch results from google services

    public SaveGameManager(String tag, Activity activity) {
        TAG = tag;
        mActivity = activity;
    }

    /**
     * Packs the first four chars into an int with the first char in the highest byte, e.g. "ABCD"
     * gives 0x41424344. The string needs at least four chars, and each char is ORed in whole, so
     * the result is one byte per char only for chars below 256.
     */
    public int fourCC(String f) {
        int code = 0;
        for (int i = 0; i < 4; i++) {
            code <<= 8;
            code |= f.charAt(i);
        }
        return code;
    }

    /**
     * Stores the collaborators, creates the save directory if needed and starts the first sync;
     * mContext is later used to look up the alert's text.
     */
    public void initialize(Context ctx, GoogleApiClient apiClient, GoogleServicesSignIn signIn, File saveDir, String userId) {

        mSignIn = signIn;
        mApiClient = apiClient;

        mSaveDir = saveDir;
        mSaveDir.mkdirs();
        mContext = ctx;

        synchronize();

    }

    /**
     * Looks for fileToDelete's meta directly in scandir and rewrites its flags; if it isn't there,
     * recurses into every subdirectory. The return value covers scandir itself, and purgeCloud
     * ignores it.
     */
    private boolean deleteLocalSync(String scandir, String subdir, String fileToDelete, boolean deleteLocal )  {

        File file = new File(scandir, fileToDelete);
        File meta = new File(scandir, fileToDelete + EXT_META);

        if( meta.exists() ) {
            SavedGameMeta cloudMeta = new SavedGameMeta();
            // Reads the existing meta so its other fields survive when only the flag changes.
            cloudMeta = readMeta(meta); //read local meta
            // FLAGS_DELETE_FROM_ALL makes the sync delete the snapshot, the meta and the data
            // file; FLAGS_DELETE_FROM_CLOUD keeps the data file.
            if( deleteLocal )
                cloudMeta.flags = SavedGameMeta.FLAGS_DELETE_FROM_ALL; //mark for deletion
            else
                cloudMeta.flags = SavedGameMeta.FLAGS_DELETE_FROM_CLOUD; //mark for deletion from cloud
            // Only records the request; the next sync pass carries it out.
            writeMeta(meta, cloudMeta);
            return true;
        } else {
            File[] files = new File(scandir).listFiles();
            if( files != null ) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        // scandir and subdir grow in step, each ending in "/", so files found
                        // lower down are joined correctly.
                        deleteLocalSync(scandir + files[i].getName() + "/", subdir + files[i].getName() + "/", fileToDelete, deleteLocal);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Loads the snapshot list on a worker thread and flags every local save whose name matches a
     * snapshot for full deletion, then runs a sync to carry it out. An empty toDelete matches
     * every snapshot, which purges all cloud saves and their local copies.
     */
    public void purgeCloud(final String toDelete) {

        Thread t = new Thread() {
            public void run() {
                // Blocks this worker rather than the caller, for up to MAX_AWAIT_TIME_SECONDS.
                Snapshots.LoadSnapshotsResult res = Games.Snapshots.load(mApiClient, true).await(MAX_AWAIT_TIME_SECONDS, TimeUnit.SECONDS);
                if (!res.getStatus().isSuccess()) {
                    Log.e(TAG, "SaveGameManager: Sync Failed to load snapshots from Google Play Games. " + res.getStatus());
                } else {
                    SnapshotMetadataBuffer metaBuffer = res.getSnapshots();
                    try {
                        for (int i = 0; i < metaBuffer.getCount(); i++) {
                            SnapshotMetadata meta = metaBuffer.get(i);
                            String name = meta.getUniqueName();
                            if( toDelete.equals("") || toDelete.equals(name) )
                                deleteLocalSync(mSaveDir.getAbsolutePath() + "/", "", name, true );
                        }
                    }
                    finally {
                        // The buffer must be released; the sync is queued here too, so it runs
                        // even if flagging throws.
                        metaBuffer.release();
                        synchronize();
                    }
                }
            }
        };
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();

    }

    public void setTag(String tag)
    {
        TAG = tag;
    }

    public void setApiClient(GoogleApiClient apiClient) {
        mApiClient = apiClient;
    }

    public void SetUseProgressAsTimestamp(boolean useAsTimestamp)
    {
        mUseProgressAsTimestampMs = useAsTimestamp;
    }

    /**
     * Waits for any running sync to finish without interrupting it, then lists top-level entries
     * whose names don't end in ".meta". Directories are listed as well, and the result is null
     * when the directory can't be read.
     */
    public String[] enumerate() {
        synchronizeWait(false);
        FilenameFilter fileNameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // dotNdx of -1 means there is no extension, so the name is kept.
                int dotNdx = name.lastIndexOf('.');
                if (dotNdx == -1 || !name.substring(dotNdx).equals(EXT_META)) { //return files without the meta extension
                    return true;
                }
                return false;
            }
        };

        File[] files = mSaveDir.listFiles(fileNameFilter);
        String[] fileNames = null;
        if (files != null) {
            fileNames = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                fileNames[i] = files[i].getName();
            }
        }
        return fileNames;
    }

    /**
     * Does not write the data file; it records metadata for a data file already at subdir + name
     * and lets the sync upload it. Returns at once because the work runs on its own thread, and
     * subdir must be empty or end in "/" because it is joined by concatenation.
     */
    public void write(final String name, final String subdir, final String description, final long playedTimeMillis, final long progressValue) {

        try {
            java.lang.Thread t = new java.lang.Thread() {
                public synchronized void run() {
                    if (!mApiClient.isConnected()) {
                        // With the pre-decrement, loops runs 9, 8, ... 1, so the wait is at most
                        // nine one-second sleeps before giving up.
                        final int cloudWaitTries = 10;
                        int loops = cloudWaitTries;
                        // Asks the sign-in helper to start connecting; the loop below polls for
                        // the result.
                        mSignIn.onStart();
                        while (--loops > 0 && !mApiClient.isConnected()) {
                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, "sleep error");
                                e.printStackTrace();
                            }
                        }
                        if (!mApiClient.isConnected()) {
                            Log.e(TAG, "SaveGameManager: failed to connect, cloud save failed");
                            return;
                        }
                    }
                    // Polls once a second with no limit, so a pending alert holds the write until
                    // the user dismisses it.
                    while( isSyncing() ) {
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "sleep error");
                            e.printStackTrace();
                        }
                    }

                    // If a sync started since the poll above, it is interrupted and joined so the
                    // meta below is not read half-written.
                    synchronizeWait(true); //block but don't queue another sync
                    SavedGameMeta meta = new SavedGameMeta();
                    meta.subdir = subdir;
                    meta.description = description;
                    meta.playedTime = playedTimeMillis;
                    meta.progress = progressValue;
                    // A zero cloudTime marks the save as not yet uploaded; the sync uploads it
                    // when progress and played time tie with the cloud, or when it has no snapshot
                    // at all. A lower progress than the cloud's still makes the sync download over
                    // it.
                    meta.cloudTime = 0;
                    File fMeta = new File(mSaveDir, subdir + name + EXT_META);
                    // The whole meta file is replaced, so any pending delete flag is cleared; md5
                    // is left unset until uploadSnapshot fills it.
                    if (writeMeta(fMeta, meta)) {
                         synchronize();
                    } else {
                        Log.e(TAG, "failed to write metadata");
                    }
                }
            };
            t.setName("SaveGameManager write thread");
            t.setPriority(Thread.MAX_PRIORITY);
            t.start();
        }catch(Exception e)
        {
            Log.e(TAG, "SaveGameManager:write exception " + e);
        }
    }

    /**
     * Interrupts and joins any running sync, then starts a purge on a worker thread. True means
     * the purge was started, not that it finished; false means no file of that name exists
     * directly under the save directory.
     */
    public boolean delete(String name) {

        boolean retVal = true;
        synchronizeWait(true);
        File f = new File(mSaveDir, name);
        if (f.exists()) {
            // getName() drops any directory part, so the purge matches on the snapshot's unique
            // name.
            final String deleteName = f.getName();
            purgeCloud(deleteName);
        } else {
            Log.e(TAG, "delete: file not found " + name);
            retVal = false;
        }

        return retVal;
    }

    public boolean isSyncing() {

        return mIsSyncing || mIsDialoging;
    }

    /**
     * In-memory form of a ".meta" file and of the data gathered from a snapshot's metadata.
     */
    private class SavedGameMeta {
        String subdir;
        String description;
        String md5;
        long playedTime = 0;
        long progress = 0;
        long cloudTime = 0; //time since epoch from Google Services (this is the time Snapshot was last modified)
        private static final String SUBDIR = "subdir";
        private static final String DESCRIPTION = "description";
        private static final String MD5 = "md5";
        private static final String PLAYEDTIME = "playedTime";
        private static final String PROGRESS = "progress";
        private static final String CLOUDTIME = "cloudTime"; //on cloud
        private static final String FLAGS = "flags";

        /**
         * Flags are compared by equality, not as bits; 0 means no delete is pending.
         */
        public static final long FLAGS_DELETE_FROM_CLOUD = 1;
        public static final long FLAGS_DELETE_FROM_ALL = 2;
        public long flags = 0;

        /**
         * optString and optLong give "" and 0 for missing keys, so a subdir read from disk is
         * never null.
         */
        public void fromJSON(String s) throws JSONException {
            JSONObject obj = new JSONObject(s);
            subdir = obj.optString(SUBDIR);
            description = obj.optString(DESCRIPTION);
            md5 = obj.optString(MD5);
            playedTime = obj.optLong(PLAYEDTIME);
            progress = obj.optLong(PROGRESS);
            cloudTime = obj.optLong(CLOUDTIME);
            flags = obj.optLong(FLAGS);
        }
        /**
         * org.json's put() with a null value leaves the key out, so an unset subdir or md5 is
         * written as absent and reads back as "".
         */
        public String toJSON() throws JSONException {
            JSONObject obj = new JSONObject();

            obj.put(SUBDIR, subdir);
            obj.put(DESCRIPTION, description);
            obj.put(MD5, md5);
            obj.put(PLAYEDTIME, playedTime);
            obj.put(PROGRESS, progress);
            obj.put(CLOUDTIME, cloudTime);
            obj.put(FLAGS, flags);
            return obj.toString();
        }
    }

    /**
     * If the client is not connected, onStart() is asked to connect and the check is repeated
     * once. When that second check fails, no sync starts and a later call must try again.
     */
    private synchronized void synchronize() {
        if (mApiClient != null) {
            if (!mApiClient.isConnected()) {
                mSignIn.onStart();
                if( !mApiClient.isConnected() )
                    return;
            }
            // Read once: the sync thread clears mThread without the lock when it ends.
            Thread thread = mThread;
            // Starts a sync only when no earlier one is alive, so overlapping calls never run two
            // passes at once.
            if (thread == null || !thread.isAlive()) {
                mThread = new Thread(new SnapshotSyncRunnable());
                mThread.start();
            }
        }
    }

    // Not synchronized: synchronizeWait joins the sync thread while holding the lock.
    private void snapshotRunnableCompleted() {
        mThread = null;
    }

    /**
     * join(0) waits with no timeout, and because this method holds the lock, synchronize() callers
     * block until the join ends. With abort set, the interrupt is seen at the sync's interrupt
     * checks; an InterruptedException here is swallowed and mThread is cleared anyway.
     */
    private synchronized void synchronizeWait(boolean abort) {
        // Read once: the sync thread clears mThread without the lock when it ends.
        Thread thread = mThread;
        if (thread != null) {
            if (abort) {
                thread.interrupt();
            }
            try {
                thread.join(0);
            } catch (InterruptedException e) {
            }
            mThread = null;
        }
    }

    /**
     * One full sync pass: local scan, then per-snapshot decisions, then handling of saves found
     * only locally.
     */
    private class SnapshotSyncRunnable implements Runnable {
        /**
         * Action codes used both for the per-snapshot decision and as downloadSnapshot's return
         * value.
         */
        private static final int ACTION_NOTHING = 0;
        private static final int ACTION_DOWNLOAD = 1;
        private static final int ACTION_UPLOAD = 2;
        private static final int ACTION_DELETE = 3;
        private static final int ACTION_DELETE_ALL = 4;

        /**
         * hasData is set whenever a meta file parsed, even if the data file itself is absent;
         * inCloud is set when a snapshot with the same name turns up.
         */
        class LocalSave {
            LocalSave() {
                meta = null;
                hasData = false;
                inCloud = false;
            }
            SavedGameMeta meta;
            boolean hasData;
            boolean inCloud;
        }

        /**
         * Walks rootdir recursively and adds one LocalSave per data file, keyed by bare file name,
         * so equal names in different subdirs share one entry. A meta file is skipped unless it
         * carries a delete flag and the path built from its name without the extension doesn't
         * exist; in that case it makes an entry for the missing data file.
         */
        private void getAllFiles(HashMap<String, LocalSave> localSaves, String rootdir, String subdir) {

            // Matched against the path relative to the save root, so these names are ignored only
            // at the top level.
            String[] ignoreFiles = { "result.txt", "win32_crashReport.txt", "win32_minidump.dmp" };

            File[] files = new File(rootdir).listFiles();
            if( files != null ) {
                for (int i = 0; i < files.length; i++) {
                    String path = subdir + files[i].getName();
                    if( Arrays.asList(ignoreFiles).contains(path) )
                        continue;
                    //check for interrupt
                    if( Thread.interrupted() ) {
                        mIsSyncing = false;
                        return;
                    }
                    if (files[i].isDirectory()) {
                        getAllFiles(localSaves, rootdir + files[i].getName() + "/", subdir + files[i].getName() + "/");
                    } else {
                        String fname = files[i].getName();
                        int dotNdx = fname.lastIndexOf('.');
                        if (dotNdx > 0 && fname.substring(dotNdx).equals(EXT_META)) {
                            String fp = path.replace(EXT_META, "");
                            File trialMeta = new File(fp);
                            SavedGameMeta cloudMeta = readMeta(files[i]);
                            if( !trialMeta.exists() && cloudMeta != null && (cloudMeta.flags == SavedGameMeta.FLAGS_DELETE_FROM_CLOUD || cloudMeta.flags == SavedGameMeta.FLAGS_DELETE_FROM_ALL) ) {
                                // The entry is keyed under the data file's name, so the sync
                                // handles the flagged deletion like any other save.
                                fname = trialMeta.getName();
                            } else {
                                continue;
                            }
                        }
                        LocalSave ls = localSaves.get(fname);
                        if (ls == null) {
                            ls = new LocalSave();
                            localSaves.put(fname, ls);
                        }
                        // The meta is looked up next to the file in the same directory, and a
                        // parse failure leaves ls.meta null and hasData false.
                        File fMeta = new File(rootdir + fname + EXT_META);
                        if (fMeta.exists()) {
                            ls.meta = readMeta(fMeta);
                            if (ls.meta != null) {
                                ls.hasData = true;
                            } else {
                                Log.e(TAG, "SaveGameManager: Failed to parse meta data from " + fname);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void run() {
            if (mApiClient == null || !mApiClient.isConnected()) {
                snapshotRunnableCompleted();
                return;
            }
            // Set before the scan so an interrupt inside getAllFiles can clear it.
            mIsSyncing = true;

            // Gather a list of all the local files
            HashMap<String, LocalSave> localSaves = new HashMap<String, LocalSave>();
            // The scan holds no lock; write() blocks on isSyncing() while this runs.
            getAllFiles(localSaves, mSaveDir.getAbsolutePath() + "/", "");
            // An interrupted scan left the list partial and cleared mIsSyncing: stop here.
            if (!mIsSyncing) {
                snapshotRunnableCompleted();
                return;
            }

            // Get a list of all the Google Play snapshots
            Snapshots.LoadSnapshotsResult res = Games.Snapshots.load(mApiClient, true).await(MAX_AWAIT_TIME_SECONDS, TimeUnit.SECONDS);
            if (!res.getStatus().isSuccess()) {
                // A failed load ends the pass before anything is changed, including uploads of
                // local-only saves.
                mIsSyncing = false;
                snapshotRunnableCompleted();
                return;
            }

            SnapshotMetadataBuffer metaBuffer = res.getSnapshots();

            try {

                // Loop over each snapshot, and see if we need to download, upload, or do nothing.
                for (int i = 0; i < metaBuffer.getCount(); i++) {
                    //check for interrupt
                    if( Thread.interrupted() ) {
                        mIsSyncing = false;
                        snapshotRunnableCompleted();
                        return;
                    }
                    SnapshotMetadata meta = metaBuffer.get(i);
                    // Built from the snapshot's own metadata; only subdir is missing and is filled
                    // from the local meta or, failing that, from the snapshot header.
                    SavedGameMeta cloudMeta = new SavedGameMeta();
                    cloudMeta.description = meta.getDescription();
                    cloudMeta.progress = meta.getProgressValue();
                    cloudMeta.playedTime = meta.getPlayedTime();
                    cloudMeta.cloudTime = meta.getLastModifiedTimestamp();
                    String name = meta.getUniqueName();
                    LocalSave localSave = localSaves.get(name);
                    // Try to load the local version of this meta data
                    if( localSave != null )
                    {
                        if ( localSave.meta != null )
                            cloudMeta.subdir = localSave.meta.subdir;
                    }

                    // Opens the snapshot only to read its header (writeFile false);
                    // downloadSnapshot closes it again, and its return value is not used here.
                    if (cloudMeta.subdir == null) {
                        try {
                            Snapshots.OpenSnapshotResult tempRes = Games.Snapshots.open(mApiClient, metaBuffer.get(i), 4).await(MAX_AWAIT_TIME_SECONDS, TimeUnit.SECONDS);
                            if (tempRes.getStatus().isSuccess()) {
                                SavedGameMeta tempCloudMeta = new SavedGameMeta();
                                downloadSnapshot(tempRes.getSnapshot(), tempCloudMeta, name, false);
                                cloudMeta.subdir = tempCloudMeta.subdir;
                            }
                        }
                        catch(Exception e)
                        {
                            Log.e(TAG,"tempCloudMeta exception " + e);
                        }
                    }

                    File dataFile = new File(mSaveDir, cloudMeta.subdir + name );
                    File fMeta = new File(mSaveDir, cloudMeta.subdir + name + EXT_META);
                    // Names and subdirs come from the cloud, so a subdir such as "../" could point
                    // outside the save directory; such snapshots are skipped.
                    if (!isInSaveDir(dataFile) || !isInSaveDir(fMeta)) {
                        Log.e(TAG, "SaveGameManager: snapshot path outside save directory: " + name);
                        continue;
                    }

                    // Determine what action to take
                    int action = ACTION_NOTHING;
                    // With no local entry, a flagged meta at the cloud path turns into a delete;
                    // anything else, including a meta that fails to parse and throws here, falls
                    // through to a download.
                    if (localSave == null) {
                        try {
                            if( fMeta != null && fMeta.exists() ) {
                                cloudMeta = readMeta(fMeta);
                                if( cloudMeta.flags == SavedGameMeta.FLAGS_DELETE_FROM_CLOUD)
                                    action = ACTION_DELETE;
                                else if( cloudMeta.flags == SavedGameMeta.FLAGS_DELETE_FROM_ALL)
                                    action = ACTION_DELETE_ALL;
                            }
                        }
                        catch(Exception e)
                        {
                            Log.e(TAG,"load cloudMeta exception " + e);
                        }
                        if( action == ACTION_NOTHING ) {
                            // New data to pull down
                            action = ACTION_DOWNLOAD;
                        }
                    } else {
                        // Marks the entry so the local-only pass at the end leaves it alone.
                        localSave.inCloud = true;
                        if (localSave.meta == null) {
                            // The local file has no meta data, so download the cloud version.
                            action = ACTION_DOWNLOAD;
                        } else {
                            // Progress decides first, then played time, then cloud timestamps.
                            // Example: local progress 5 against cloud 3 uploads; equal progress
                            // with local played time 1000 against cloud 1200 downloads.
                            if (localSave.meta.progress > cloudMeta.progress) {
                                action = ACTION_UPLOAD;
                            } else if (localSave.meta.progress < cloudMeta.progress) {
                                action = ACTION_DOWNLOAD;
                            } else {
                                // Check timestamps against each other
                                if (localSave.meta.playedTime > cloudMeta.playedTime) {
                                    action = ACTION_UPLOAD;
                                } else if (localSave.meta.playedTime < cloudMeta.playedTime) {
                                    action = ACTION_DOWNLOAD;
                                } else {
                                    // Check whether the local version matches the latest
                                    // version in the cloud
                                    if (localSave.meta.cloudTime == 0) {
                                        // We haven't yet put the latest version of the snapshot
                                        // in the cloud, so go ahead and upload it
                                        action = ACTION_UPLOAD;
                                    } else if (localSave.meta.cloudTime < cloudMeta.cloudTime) {
                                        // The version we have locally doesn't match the latest version
                                        // in the cloud, so download the newer version from the cloud
                                        action = ACTION_DOWNLOAD;
                                    }
                                    else if (localSave.meta.flags == SavedGameMeta.FLAGS_DELETE_FROM_CLOUD) {
                                        // Delete flags count only when progress and played time
                                        // tie and the local copy is not older than the cloud one.
                                        action = ACTION_DELETE;
                                    }
                                    else if (localSave.meta.flags == SavedGameMeta.FLAGS_DELETE_FROM_ALL) {
                                        action = ACTION_DELETE_ALL;
                                    }
                                }
                            }
                            if( action != ACTION_DOWNLOAD && !localSave.hasData ) {
                                action = ACTION_DELETE;
                            }
                        }
                    }

                    if (action != ACTION_NOTHING) {
                        if( action == ACTION_DELETE || action == ACTION_DELETE_ALL )
                        {
                            Log.v(TAG, "SaveGameManager: deleting snapshot " + name );
                            // Uses the metadata from the buffer, which is still valid because the
                            // buffer is released only after the loop.
                            Snapshots.DeleteSnapshotResult deleteRes = Games.Snapshots.delete(mApiClient, meta).await(MAX_AWAIT_TIME_SECONDS, TimeUnit.SECONDS);
                            if( deleteRes.getStatus().isSuccess() )
                            {
                                // The meta is always removed after a successful cloud delete; the
                                // data file is removed only for a full delete.
                                fMeta.delete(); //delete meta
                                if( action == ACTION_DELETE_ALL )
                                    dataFile.delete(); //delete data
                                File file = dataFile.getParentFile();
                                // Removes now-empty parent directories upward and stops at the
                                // save root; the equality holds because dataFile was built from
                                // mSaveDir.
                                while( !file.equals(mSaveDir) && file.listFiles().length == 0 )
                                {
                                    File fileParent = file.getParentFile();
                                    file.delete();
                                    file = fileParent;
                                }
                            }
                        }
                        else {
                            // The same snapshot is opened again for the transfer, since the header
                            // probe above already closed its copy.
                            Snapshots.OpenSnapshotResult tempRes = Games.Snapshots.open(mApiClient, metaBuffer.get(i), 4).await(MAX_AWAIT_TIME_SECONDS, TimeUnit.SECONDS);
                            if (tempRes.getStatus().isSuccess()) {
                                if (action == ACTION_DOWNLOAD) {
                                    // A download that returns ACTION_DELETE failed its MD5 check;
                                    // the snapshot is then deleted from the cloud and the user is
                                    // told.
                                    action = downloadSnapshot(tempRes.getSnapshot(), cloudMeta, name, true);
                                    if( action == ACTION_DELETE ) {
                                        if( !mIsDialoging )
                                        {
                                        }
                                        // Keeps isSyncing() true until the alert's OK button
                                        // clears it.
                                        mIsDialoging = true;
                                        Snapshots.DeleteSnapshotResult deleteRes = Games.Snapshots.delete(mApiClient, meta).await(MAX_AWAIT_TIME_SECONDS, TimeUnit.SECONDS);
                                        if (!deleteRes.getStatus().isSuccess()) {
                                        }
                                        // runOnUiThread posts the alert to the UI thread, because
                                        // dialogs can't be shown from the sync thread.
                                        new Thread(){
                                            public void run() {
                                                SaveGameManager.this.runOnUiThread(new Runnable() {
                                                    public void run(){
                                                        //alert dialog
                                                        boolean dialogShowing = false;
                                                        if( !dialogShowing ) {
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                                            // Message and button text are looked up by resource
                                                            // name through PreferencesManager using mContext.
                                                            builder.setMessage(PreferencesManager.getResource(mContext, "string/bad_cloud_msg"));
                                                            builder.setNegativeButton(PreferencesManager.getResource(mContext, "string/ok"), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {
                                                                    dialog.dismiss();
                                                                    mIsDialoging = false;
                                                                }
                                                            });
                                                            final AlertDialog alert = builder.create();
                                                            // Touches outside don't close the alert, so the user
                                                            // answers through the OK button, which clears
                                                            // mIsDialoging.
                                                            alert.setCanceledOnTouchOutside(false);
                                                            alert.show();
                                                        }
                                                    }
                                                });

                                            }
                                        }.start();
                                    }
                                } else if (action == ACTION_UPLOAD) {
                                    // Sends the local data with its local meta; uploadSnapshot
                                    // also stores the new cloud timestamp in the meta file.
                                    uploadSnapshot(tempRes.getSnapshot(), localSave.meta, fMeta, dataFile);
                                }
                            }
                        }
                    }
                }
            } finally {
                metaBuffer.release();
            }

            // Second pass over saves that matched no snapshot.
            for( Map.Entry<String, LocalSave> entry : localSaves.entrySet() ) {
                LocalSave ls = entry.getValue();
                if( !ls.inCloud ) {
                    String name = entry.getKey();
                    File dataFile = new File(mSaveDir, name);
                    File fMeta = new File(mSaveDir, name + EXT_META);
                    // Without parsed meta the save has nothing to upload with; an unreadable meta
                    // file is removed and the data file is kept.
                    if( !ls.hasData ) {
                        if( fMeta.exists() ) {
                            fMeta.delete();
                        }
                    }
                    else if( ls.meta != null ) {
                        // A zero cloudTime means the save was never uploaded, so a snapshot of
                        // that name is created (createIfNotFound) and filled.
                        if( ls.meta.cloudTime == 0 ) {
                            dataFile = new File(mSaveDir, ls.meta.subdir + name);
                            fMeta = new File(mSaveDir, ls.meta.subdir + name + EXT_META);
                            Snapshots.OpenSnapshotResult openRes = Games.Snapshots.open(mApiClient, name, true, 4).await(MAX_AWAIT_TIME_SECONDS, TimeUnit.SECONDS);
                            // Upload if successful, otherwise, skip.
                            if (openRes.getStatus().isSuccess()) {
                                uploadSnapshot(openRes.getSnapshot(), ls.meta, fMeta, dataFile);
                            }
                        }
                        else {
                            // A nonzero cloudTime means the save was uploaded before, so its
                            // absence from the cloud list is taken as a cloud-side deletion and
                            // both local files go.
                            dataFile = new File(mSaveDir, ls.meta.subdir + name);
                            fMeta = new File(mSaveDir, ls.meta.subdir + name + EXT_META);
                            fMeta.delete();
                            dataFile.delete();
                        }
                    }
                }
            }
            // Cleared last, so writes waiting on isSyncing() resume only after every upload and
            // delete.
            mIsSyncing = false;
            snapshotRunnableCompleted();
        }

        /**
         * Returns 32 lower-case hex digits, or "error" when no MD5 provider exists; %02x prints
         * each signed byte as unsigned, e.g. -1 as "ff".
         */
        private String getMD5(byte[] data) {
            String retval = "error";
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(data, 0, data.length);
                byte buf[] = md.digest();
                if (buf.length == 16) {
                    retval = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", buf[0], buf[1], buf[2], buf[3], buf[4], buf[5], buf[6], buf[7], buf[8], buf[9], buf[10], buf[11], buf[12], buf[13], buf[14], buf[15]);
                }
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "md5 error " + e);
            }
            return retval;
        }

        /**
         * Reads the snapshot header into cloudMeta and, for writeFile == true,
         * writes the data and meta files locally.
         * Returns ACTION_DELETE when the downloaded data fails the MD5 check,
         * otherwise ACTION_NOTHING.
         */
        private int downloadSnapshot(Snapshot snapshot, SavedGameMeta cloudMeta, String filename, boolean writeFile) {
            try {
                SnapshotContents contents = snapshot.getSnapshotContents();
                // Missing contents or bytes leave the local copy as it is.
                if (contents == null)
                    return ACTION_NOTHING;
                byte[] bytes = contents.readFully();
                if (bytes == null)
                    return ACTION_NOTHING;

                // Layout, big-endian: int tag, int length, JSON header bytes, then int tag, int
                // length, save bytes, matching what uploadSnapshot writes.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
                int type = dis.readInt();
                int nvdaLen = dis.readInt();

                // A payload that does not start with the expected header tag is left alone and not
                // treated as corrupt.
                if( type != fourCC("NVDA") )
                {
                    Log.e(TAG, "SaveGameManager: NVDA block invalid");
                    dis.close();
                    return ACTION_NOTHING;
                }

                byte[] temp = new byte[nvdaLen];
                // The whole payload is already in memory, so the read is served from the byte
                // array.
                dis.read(temp, 0, nvdaLen);
                // Decoded with the platform default charset, the same one getBytes() uses when
                // uploading.
                String nvdaJson = new String(temp, 0, nvdaLen);

                try
                {
                    JSONObject o = new JSONObject(nvdaJson);
                    // A header that fails to parse is only logged, so reading goes on with
                    // whatever cloudMeta held before.
                    cloudMeta.subdir = o.optString(SavedGameMeta.SUBDIR);
                    cloudMeta.md5 = o.optString(SavedGameMeta.MD5);
                }
                catch( Throwable t )
                {
                    Log.e(TAG, "Could not parse malformed JSON: \"" + nvdaJson + "\"");
                }

                type = dis.readInt();
                int cludLen = dis.readInt();

                if( type != fourCC("CLUD") )
                {
                    Log.e(TAG, "SaveGameManager: CLUD block invalid");
                    dis.close();
                    return ACTION_NOTHING;
                }

                bytes = new byte[cludLen];
                dis.read(bytes, 0, cludLen);

                String md5 = getMD5(bytes);
                // A header without an MD5 skips the check; a mismatch returns ACTION_DELETE so
                // run() deletes the snapshot and raises the alert.
                if (cloudMeta.md5 != "" && !cloudMeta.md5.equals(md5)) {
                    Log.e(TAG, "SaveGameManager: downloaded snapshot has bad MD5 - expected:" + cloudMeta.md5 + " calculated:" + md5);
                    return ACTION_DELETE;
                }

                // The header-only probe from run() stops here, after the MD5 check.
                if (!writeFile)
                    return ACTION_NOTHING;

                File fsubdir = new File(mSaveDir, cloudMeta.subdir);
                File dataFile = new File(mSaveDir, cloudMeta.subdir + filename );
                File fMeta = new File(mSaveDir, cloudMeta.subdir + filename + EXT_META);
                // Checked again because this subdir came from the snapshot header, not from the
                // caller.
                if (!isInSaveDir(fsubdir) || !isInSaveDir(dataFile) || !isInSaveDir(fMeta)) {
                    Log.e(TAG, "SaveGameManager: snapshot path outside save directory: " + filename);
                    return ACTION_NOTHING;
                }
                fsubdir.mkdirs();
                // The meta written here carries the snapshot's cloudTime, so the next pass finds
                // matching timestamps and does nothing.
                if (writeMeta(fMeta, cloudMeta) && writeData(dataFile, bytes)) {
                    long timestamp = cloudMeta.cloudTime; //if no progInt, or no progress then use cloud time
                    // Progress is then treated as milliseconds since the epoch.
                    if( mUseProgressAsTimestampMs && cloudMeta.progress > 0 ) {
                        timestamp = cloudMeta.progress;
                    }
                    dataFile.setLastModified(timestamp);
                    fMeta.setLastModified(timestamp);
                    return ACTION_NOTHING;
                } else {
                    // A failed write removes both files so no half-written save is left behind.
                    fMeta.delete();
                    dataFile.delete();
                }

            } catch (Exception e) {
                Log.e(TAG, "SaveGameManager: Error reading snapshot " + filename + ": " + e.toString());
                return ACTION_NOTHING;
            } finally {
                // Runs on every return path, so the snapshot is closed without committing whether
                // the read succeeded or not.
                Games.Snapshots.discardAndClose(mApiClient, snapshot);
            }
            return ACTION_NOTHING;
        }

        /**
         * Reads the local data, wraps it with a header, commits it with description, played time
         * and progress, and stores the returned cloud timestamp in the meta file. Returns false
         * without touching the meta file if reading, encoding or the commit fails.
         */
        private boolean uploadSnapshot(Snapshot snapshot, SavedGameMeta meta, File fMeta, File dataFile) {

            byte[] nvdaData;
            byte[] clualData = readData(dataFile);
            if (clualData == null) {
                // There was a failure reading the data, so go ahead and
                // abort this operation by closing the snapshot.
                Games.Snapshots.discardAndClose(mApiClient, snapshot);
                return false;
            }

            // The MD5 goes into both the header and the local meta, so a later download can check
            // the bytes against it.
            meta.md5 = getMD5(clualData);


            try {
                // Write nvda header
                JSONObject o = new JSONObject();
                o.put(SavedGameMeta.SUBDIR, meta.subdir);
                o.put(SavedGameMeta.MD5, meta.md5);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeInt(fourCC("NVDA"));
                // The length counts encoded bytes rather than chars, which is what the reader
                // needs to size its buffer.
                dos.writeInt(o.toString().getBytes().length);
                dos.write(o.toString().getBytes(), 0, o.toString().getBytes().length);
                dos.writeInt(fourCC("CLUD"));
                dos.writeInt(clualData.length);
                dos.write(clualData, 0, clualData.length);
                dos.close();
                nvdaData = bos.toByteArray();

            } catch (JSONException e) {
                return false;
            } catch (IOException e) {
                Log.e(TAG, "SaveGameManager: Error create datastream");
                return false;
            }

            snapshot.getSnapshotContents().writeBytes(nvdaData);
            SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                    .setDescription(meta.description)
                    .setPlayedTimeMillis(meta.playedTime)
                    .setProgressValue(meta.progress)
                    .build();

            // commitAndClose also closes the snapshot; on failure the local meta keeps its old
            // cloudTime, so a never-uploaded save is tried again on a later pass.
            Snapshots.CommitSnapshotResult cRes =   Games.Snapshots.commitAndClose(mApiClient, snapshot, metadataChange).await(MAX_AWAIT_TIME_SECONDS, TimeUnit.SECONDS);
            if (!cRes.getStatus().isSuccess()) {
                return false;
            } else {
                SnapshotMetadata resMeta = cRes.getSnapshotMetadata();
                // Storing the service's timestamp makes local and cloud cloudTime equal, which the
                // decision code reads as up to date.
                meta.cloudTime = resMeta.getLastModifiedTimestamp();
                writeMeta(fMeta, meta);
            }
            return true;
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * keeps "/data/saves2/x" from counting as inside "/data/saves"; an IOException counts as
     * outside.
     */
    private boolean isInSaveDir(File file) {
        try {
            String base = mSaveDir.getCanonicalPath();
            String path = file.getCanonicalPath();
            if (path.equals(base)) {
                return true;
            }
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return path.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the whole file into memory, using its length as the starting buffer size; returns null
     * on any I/O error.
     */
    private byte[] readData(File file) {
        byte[] data = null;
        try {
            FileInputStream input = new FileInputStream(file);
            ByteArrayOutputStream output = new ByteArrayOutputStream((int) file.length());

            try {
                byte[] temp = new byte[1024];
                int read;
                while ((read = input.read(temp)) != -1) {
                    output.write(temp, 0, read);
                }
                data = output.toByteArray();
            } finally {
                input.close();
                output.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "SaveGameManager: Error reading from " + file.getName() + ": " + e.toString());
            data = null;
        }

        return data;
    }

    /**
     * Replaces the file's contents; returns false for null data or on an I/O error.
     */
    private boolean writeData(File file, byte[] data) {
        boolean ret = false;

        if( data != null ) {

            try {
                FileOutputStream output = new FileOutputStream(file);
                try {
                    output.write(data, 0, data.length);
                } finally {
                    output.close();
                }
                ret = true;
            } catch (IOException e) {
                Log.e(TAG, "SaveGameManager: Error writing to " + file.getName() + ": " + e.toString());
            }
        }
        return ret;
    }

    /**
     * Returns null when the file can't be read or its JSON doesn't parse, so callers must check
     * for null.
     */
    private SavedGameMeta readMeta(File file) {
        byte[] data;
        SavedGameMeta res = null;
        try {
            data = readData(file);
            if( data != null ) {
                res = new SavedGameMeta();
                res.fromJSON(new String(data));
            }
        } catch (Exception e) {
            Log.e(TAG, "SaveGameManager: Error parsing meta from " + file.getName() + ": " + e.toString());
            res = null;
        }
        return res;
    }

    /**
     * Returns false when the JSON can't be built or the file can't be written.
     */
    private boolean writeMeta(File fMeta, SavedGameMeta meta) {
        boolean ret = false;
        try {
            ret = writeData(fMeta, meta.toJSON().getBytes());
        } catch (JSONException e) {
            Log.e(TAG, "SaveGameManager: Error writing meta to " + fMeta.getName() + ": " + e.toString());
        }
        return ret;
    }
}
