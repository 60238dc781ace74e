/*
 * Checks SaveGameManager against the Play Games snapshot API reached through GoogleApiClient.
 * initialize starts a background sync of the save folder with the cloud, and write, enumerate and
 * delete each act on a single save. Helpers build the snapshot layout the manager writes, put
 * saves in the cloud as another device would, and write local saves with their .meta JSON. In that
 * JSON, cloudTime holds the cloud commit time from the last sync and flags requests deletion.
 * Because sync runs on another thread, tests poll with waitFor, which idles the main looper
 * between checks, and then call enumerate, which waits for the sync to end.
 */
package com.jalnozo.forge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * SaveGameManager syncs the save folder with the Play Games snapshot stand-in, the way the
 * engine drives it (initialize after sign-in, then write / enumerate / delete).
 */
@RunWith(RobolectricTestRunner.class)
public class SaveGameManagerTest {

    private Activity activity;
    private GoogleServicesSignIn signIn;
    private GoogleApiClient client;
    private File dir;
    private SaveGameManager sgm;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        signIn = new GoogleServicesSignIn("test", activity, 1);
        // setup and onStart produce the client that clearCloud and every test use.
        signIn.setup(null);
        signIn.onStart();
        client = signIn.getApiClient();
        clearCloud(client);
        dir = new File(activity.getExternalFilesDir(null), "saveData");
        // The manager is built without being initialized, so each test decides when its sync
        // starts.
        sgm = new SaveGameManager("test", activity);
    }

    /** The stand-in's store lives for the whole run: each test starts with an empty cloud. */
    static void clearCloud(GoogleApiClient c) {
        // Every snapshot found by a forced reload is deleted.
        SnapshotMetadataBuffer all = Games.Snapshots.load(c, true).await(1, TimeUnit.SECONDS).getSnapshots();
        for (int i = 0; i < all.getCount(); i++)
            Games.Snapshots.delete(c, all.get(i));
    }

    static String md5(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        // The digest is lowercase hex with two digits per byte, the form stored in the first
        // section.
        for (byte x : MessageDigest.getInstance("MD5").digest(b))
            s.append(String.format("%02x", x));
        return s.toString();
    }

    /** The snapshot layout SaveGameManager writes: NVDA {subdir, md5} then CLUD data. */
    static byte[] blob(String subdir, byte[] data, String md5) throws Exception {
        // The first section's JSON holds subdir and md5; a test can pass an md5 that does not
        // match the data.
        byte[] nvda = new JSONObject().put("subdir", subdir).put("md5", md5).toString().getBytes();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bos);
        // Each section is a 4-byte tag, a 4-byte big-endian length (DataOutputStream writes ints
        // big-endian), then that many bytes.
        d.writeInt(0x4E564441);
        d.writeInt(nvda.length);
        d.write(nvda);
        d.writeInt(0x434C5544);
        d.writeInt(data.length);
        d.write(data);
        return bos.toByteArray();
    }

    /** Puts a save in the cloud as another device would; returns its commit time. */
    long cloudPut(String name, String subdir, String data, String md5, long progress, long played) throws Exception {
        // Opens the snapshot by name and creates it if missing.
        Snapshot s = Games.Snapshots.open(client, name, true, 4).await(1, TimeUnit.SECONDS).getSnapshot();
        // A null md5 means the correct digest of data is used.
        s.getSnapshotContents().writeBytes(blob(subdir, data.getBytes(), md5 != null ? md5 : md5(data.getBytes())));
        SnapshotMetadataChange ch = new SnapshotMetadataChange.Builder().setDescription("cloud " + name)
                .setPlayedTimeMillis(played).setProgressValue(progress).build();
        // The returned last-modified timestamp is the value a synced .meta must store as
        // cloudTime.
        return Games.Snapshots.commitAndClose(client, s, ch).await(1, TimeUnit.SECONDS)
                .getSnapshotMetadata().getLastModifiedTimestamp();
    }

    SnapshotMetadata cloudMeta(String name) {
        // Reloads on each call and returns null when no snapshot has that name.
        SnapshotMetadataBuffer all = Games.Snapshots.load(client, true).await(1, TimeUnit.SECONDS).getSnapshots();
        for (int i = 0; i < all.getCount(); i++)
            if (all.get(i).getUniqueName().equals(name))
                return all.get(i);
        return null;
    }

    byte[] cloudBytes(String name) {
        // Opens without creating the snapshot and reads the whole payload, section tags included.
        return Games.Snapshots.open(client, name, false, 4).await(1, TimeUnit.SECONDS)
                .getSnapshot().getSnapshotContents().readFully();
    }

    /** A local save: data file plus the .meta SaveGameManager keeps next to it. */
    void local(String subdir, String name, String data, long progress, long played, long cloudTime, long flags) throws Exception {
        File f = new File(dir, subdir + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data.getBytes());
        // md5 is left empty. progress, playedTime, cloudTime and flags are the values the sync
        // tests vary.
        Files.write(new File(dir, subdir + name + ".meta").toPath(), new JSONObject().put("subdir", subdir)
                .put("description", "local").put("md5", "").put("playedTime", played).put("progress", progress)
                .put("cloudTime", cloudTime).put("flags", flags).toString().getBytes());
    }

    JSONObject meta(String path) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, path + ".meta").toPath())));
    }

    String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(dir, path).toPath()));
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Runs up to 500 rounds of idle plus a 20 ms sleep, about ten seconds; the final assert
        // fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition reached", done.call());
    }

    @Test
    public void writeUploadsNewSaveEnumerateListsItDeletePurgesIt() throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, "a.sav").toPath(), "level 3".getBytes());
        sgm.initialize(activity, client, signIn, dir, signIn.getPlayerId());
        sgm.write("a.sav", "", "Chapter 1", 1000, 7);
        // The upload is confirmed when the .meta exists with a nonzero cloudTime.
        waitFor(() -> new File(dir, "a.sav.meta").exists() && meta("a.sav").getLong("cloudTime") != 0);

        SnapshotMetadata m = cloudMeta("a.sav");
        assertEquals("Chapter 1", m.getDescription());
        assertEquals(1000, m.getPlayedTime());
        assertEquals(7, m.getProgressValue());
        // cloudTime matches the snapshot's commit timestamp.
        assertEquals(m.getLastModifiedTimestamp(), meta("a.sav").getLong("cloudTime"));
        assertArrayEquals(blob("", "level 3".getBytes(), md5("level 3".getBytes())), cloudBytes("a.sav"));

        assertArrayEquals(new String[] {"a.sav"}, sgm.enumerate());

        // delete returns false for a name the manager does not hold and true for one it removes.
        assertFalse(sgm.delete("nothing.sav"));
        assertTrue(sgm.delete("a.sav"));
        // The removal finishes in the background, so the cloud and the local file are polled.
        waitFor(() -> cloudMeta("a.sav") == null && !new File(dir, "a.sav").exists());
        assertFalse(new File(dir, "a.sav.meta").exists());
        assertTrue("the save folder itself stays", dir.isDirectory());
    }

    @Test
    public void syncUploadsLocalNewerAndDownloadsCloudNewerOrMissing() throws Exception {
        long t = cloudPut("up.sav", "", "cloud up", null, 3, 50);
        // up.sav holds the cloud's commit time as its cloudTime and has higher local progress (5
        // against 3); it is expected to upload.
        local("", "up.sav", "local up", 5, 50, t, 0);
        t = cloudPut("prog.sav", "", "cloud prog", null, 2, 10);
        // prog.sav has an old cloudTime of 1 and lower local progress (1 against 2); the cloud
        // copy is expected to come down.
        local("", "prog.sav", "local prog", 1, 10, 1, 0);
        t = cloudPut("time.sav", "", "cloud time", null, 1, 20);
        // time.sav has equal progress and more cloud play time (20 against 10); the cloud copy is
        // expected to come down.
        local("", "time.sav", "local time", 1, 10, 1, 0);
        // new.sav exists only in the cloud, under slots/, and is expected to be created locally.
        final long tNew = cloudPut("new.sav", "slots/", "cloud new", null, 4, 40);

        sgm.initialize(activity, client, signIn, dir, "p");
        waitFor(() -> new File(dir, "slots/new.sav").exists() && cloudMeta("up.sav").getProgressValue() == 5);
        sgm.enumerate(); // waits for the sync to end

        assertArrayEquals(blob("", "local up".getBytes(), md5("local up".getBytes())), cloudBytes("up.sav"));
        assertEquals("cloud prog", read("prog.sav"));
        assertEquals(2, meta("prog.sav").getLong("progress"));
        assertEquals(cloudMeta("prog.sav").getLastModifiedTimestamp(), meta("prog.sav").getLong("cloudTime"));
        assertEquals("cloud time", read("time.sav"));
        assertEquals(20, meta("time.sav").getLong("playedTime"));
        assertEquals("cloud new", read("slots/new.sav"));
        assertEquals("slots/", meta("slots/new.sav").getString("subdir"));
        // The file time is compared in whole seconds, matching the cloud commit time to the
        // second.
        assertEquals(tNew / 1000, new File(dir, "slots/new.sav").lastModified() / 1000);
    }

    @Test
    public void flaggedSavesAreDeletedFromCloudOrEverywhere() throws Exception {
        long t = cloudPut("keep.sav", "", "k", null, 1, 1);
        local("", "keep.sav", "k", 1, 1, t, 1);              // delete from cloud only
        t = cloudPut("gone.sav", "slots/", "g", null, 1, 1);
        local("slots/", "gone.sav", "g", 1, 1, t, 2);        // delete from all

        sgm.initialize(activity, client, signIn, dir, "p");
        // Both snapshots leave the cloud; local effects are checked once enumerate has waited for
        // the sync.
        waitFor(() -> cloudMeta("keep.sav") == null && cloudMeta("gone.sav") == null);
        sgm.enumerate();

        assertEquals("k", read("keep.sav"));
        // The flag-1 save keeps its data file but loses its .meta, while the flag-2 save is
        // removed along with its now empty slots folder.
        assertFalse(new File(dir, "keep.sav.meta").exists());
        assertFalse("an emptied folder is removed", new File(dir, "slots").exists());
        assertTrue(dir.isDirectory());
    }

    @Test
    public void anInterruptedScanStopsTheSync() throws Exception {
        sgm.initialize(activity, client, signIn, dir, "p");
        // A first sync on an empty cloud is finished by enumerate before the saves are added, so
        // only the manual run below sees them.
        sgm.enumerate();
        long t = cloudPut("a.sav", "", "cloud", null, 1, 1);
        local("", "a.sav", "local", 1, 1, t, 0);
        Constructor<?> sync = Class.forName(SaveGameManager.class.getName() + "$SnapshotSyncRunnable")
                .getDeclaredConstructor(SaveGameManager.class);
        // The private sync runnable is built through reflection and run on the test thread.
        sync.setAccessible(true);
        Thread.currentThread().interrupt(); // the stop request reaches the scan of the save folder
        ((Runnable) sync.newInstance(sgm)).run();
        // Clears the interrupt flag so it does not leak into the assertions or later tests.
        Thread.interrupted();
        // The cloud copy was not downloaded, and the syncing flag is cleared.
        assertEquals("local", read("a.sav"));
        assertFalse(sgm.isSyncing());
    }

    @Test
    public void badMd5IsDeletedWithDialogAndPathOutsideSaveFolderIgnored() throws Exception {
        // A fixed md5 that is not computed from the data makes this save fail its check.
        cloudPut("bad.sav", "", "broken", "0123456789abcdef0123456789abcdef", 1, 1);
        // This subdir climbs out of the save folder.
        cloudPut("esc.sav", "../outside/", "escape", null, 1, 1);

        sgm.initialize(activity, client, signIn, dir, "p");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        sgm.enumerate();

        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.bad_cloud_msg), shadowOf(d).getMessage().toString());
        assertNull(cloudMeta("bad.sav"));
        assertFalse(new File(dir, "bad.sav").exists());
        // The sync stays marked as running while the dialog is open, and the negative button ends
        // it.
        assertTrue("the dialog holds back the next sync", sgm.isSyncing());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The click's effect runs on the main looper, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sgm.isSyncing());

        assertNotNull("left in the cloud", cloudMeta("esc.sav"));
        // Neither a path outside the save folder nor the bare name inside it is written.
        assertFalse(new File(dir.getParentFile(), "outside/esc.sav").exists());
        assertFalse(new File(dir, "esc.sav").exists());
    }
}
