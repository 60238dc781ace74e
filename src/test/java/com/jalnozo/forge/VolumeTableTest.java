/*
 * Tests the OBB volume bookkeeping with a Robolectric shadow standing in for StorageManager. Each
 * mount request is queued with its listener, and the test later answers it with a state; that
 * state also decides what isObbMounted and getMountedObbPath report. The shadow's fields are
 * static, so reset clears them, along with VolumeTable's own state, before each test. The tests
 * check which files are picked (the newest per kind, extras by version, non-OBB and absent files
 * dropped), the order of the mount requests, and how waitForMounts requests unmounted volumes
 * again.
 */
package com.jalnozo.forge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Data volumes: the OBB list, and mounting with the test playing the system's mount service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VolumeTableTest.ObbSystem.class)
public class VolumeTableTest {

    /** The system's OBB mounts: it queues each request; the test answers through the listener. */
    @Implements(StorageManager.class)
    public static class ObbSystem extends ShadowStorageManager {
        /**
         * The linked map keeps request order; a path requested twice keeps its latest listener,
         * which answer then calls.
         */
        static final Map<String, OnObbStateChangeListener> queued = new LinkedHashMap<>();
        static final List<String> requests = new ArrayList<>();
        static final Set<String> mounted = new HashSet<>();

        @Implementation
        protected boolean mountObb(String path, String key, OnObbStateChangeListener listener) {
            // The lock guards against requests made off the test thread; the first test polls for
            // them instead of expecting them at once.
            synchronized (queued) { queued.put(path, listener); requests.add(path); }
            return true;
        }
        @Implementation protected boolean isObbMounted(String path) { return mounted.contains(path); }
        @Implementation
        protected String getMountedObbPath(String path) {
            // A mounted path maps to /mnt/obb plus its file name, so
            // dir/main_2_com.jalnozo.forge.obb becomes /mnt/obb/main_2_com.jalnozo.forge.obb; an
            // unmounted path gives null.
            return mounted.contains(path) ? "/mnt/obb/" + new File(path).getName() : null;
        }

        /**
         * Only MOUNTED and ERROR_ALREADY_MOUNTED add the path, and nothing here ever removes one.
         * Answering a path that was never requested throws NullPointerException, because it has no
         * queued listener.
         */
        static void answer(String path, int state) {
            if (state == OnObbStateChangeListener.MOUNTED || state == OnObbStateChangeListener.ERROR_ALREADY_MOUNTED)
                mounted.add(path);
            queued.get(path).onObbStateChange(path, state);
        }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();
    private File dir;

    @Before
    public void reset() {
        VolumeTable.cleanup();
        ObbSystem.queued.clear();
        ObbSystem.requests.clear();
        ObbSystem.mounted.clear();
        // Each test's files go under the application's external files directory.
        dir = ctx.getExternalFilesDir(null);
    }

    private File obb(String name) throws Exception {
        File f = new File(dir, name);
        // Empty files are enough, since the shadow never reads their contents.
        f.createNewFile();
        return f;
    }

    @Test
    public void mountsTheNewestVolumesForTheEngine() throws Exception {
        for (String name : new String[] {"main_1_com.jalnozo.forge.obb", "main_2_com.jalnozo.forge.obb",
                "patch_2_com.jalnozo.forge.obb", "engine_1_com.jalnozo.forge.obb", "dlc_3_x.obb", "dlc_1_x.obb"})
            PreferencesManager.addVolumePath(ctx, obb(name));
        // The expected order is the engine volume first, then main, patch and the dlc extras by
        // rising version; main_1 is absent because main_2 is newer.
        String[] roots = {dir + "/engine_1_com.jalnozo.forge.obb", dir + "/main_2_com.jalnozo.forge.obb",
                dir + "/patch_2_com.jalnozo.forge.obb", dir + "/dlc_1_x.obb", dir + "/dlc_3_x.obb"};
        assertNull("nothing mounted yet", VolumeTable.getDataMountPaths());

        PreferencesManager.setupOBBs(ctx);
        // Requests may arrive asynchronously, so the loop polls for up to five seconds for all
        // five of them; answering earlier would hit a missing listener.
        long end = System.currentTimeMillis() + 5000;
        while (ObbSystem.requests.size() < roots.length && System.currentTimeMillis() < end) Thread.sleep(10);
        for (String root : roots) ObbSystem.answer(root, OnObbStateChangeListener.MOUNTED);

        // The wait succeeds once every queued request has been answered MOUNTED.
        assertTrue(PreferencesManager.waitForOBBs(ctx));
        assertEquals(List.of(roots), ObbSystem.requests);
        assertEquals("/mnt/obb/engine_1_com.jalnozo.forge.obb", VolumeTable.getEngineMountPath());
        assertArrayEquals(new String[] {"/mnt/obb/main_2_com.jalnozo.forge.obb", "/mnt/obb/patch_2_com.jalnozo.forge.obb",
                "/mnt/obb/dlc_1_x.obb", "/mnt/obb/dlc_3_x.obb"}, VolumeTable.getDataMountPaths());
    }

    @Test
    public void keepsOneVolumePerKindAndExtrasInVersionOrder() throws Exception {
        new File(dir, "data.manifest").createNewFile(); // unused: this build has no volume files mode
        VolumeTable.addVolumeFile(ctx, obb("main_3_a.obb"));
        VolumeTable.addVolumeFile(ctx, obb("main_3_b.obb"));   // same version: the later one wins
        VolumeTable.addVolumeFile(ctx, obb("main_2_c.obb"));   // older: ignored
        VolumeTable.addVolumeFile(ctx, obb("dlc_5_a.obb"));
        VolumeTable.addVolumeFile(ctx, obb("dlc_3_a.obb"));
        VolumeTable.addVolumeFile(ctx, obb("dlc_5_b.obb"));    // goes ahead of the older 5
        VolumeTable.addVolumeFile(ctx, obb("readme_1.txt"));   // not an OBB
        // This file is never created, and it is absent from the requests checked below.
        VolumeTable.addVolumeFile(ctx, new File(dir, "patch_1_missing.obb"));

        assertTrue(VolumeTable.mountVolumeFiles(ctx));
        assertEquals(List.of(dir + "/main_3_b.obb", dir + "/dlc_3_a.obb", dir + "/dlc_5_b.obb",
                dir + "/dlc_5_a.obb"), ObbSystem.requests);
        // Only entries under the tag "paths" are counted, so a duplicate reported on every pass
        // would fail.
        int reports = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("paths"))
            if (item.msg.startsWith("ERROR-> found multiple volume files")) reports++;
        assertEquals("the duplicate is reported once", 1, reports);
        assertTrue(new File(dir, "data.manifest").exists());

        VolumeTable.addVolumeFile(ctx, obb("patch_1_late.obb")); // after the list was built: refused
        // The count stays at the four volumes listed before the late add.
        assertEquals(4, VolumeTable.getDataMountPaths().length);
    }

    @Test
    public void waitRequeuesMissingMountsAndGivesUpAfterItsAttempts() throws Exception {
        String main = obb("main_1_x.obb").getPath(), patch = obb("patch_1_x.obb").getPath();
        VolumeTable.addVolumeFile(ctx, new File(main));
        VolumeTable.addVolumeFile(ctx, new File(patch));
        assertFalse(VolumeTable.waitForMounts(0, 0));        // nothing queued yet

        assertTrue(VolumeTable.mountVolumeFiles(ctx));
        ObbSystem.answer(main, OnObbStateChangeListener.MOUNTED);
        ObbSystem.answer(patch, OnObbStateChangeListener.ERROR_COULD_NOT_MOUNT);
        // With one retry, only the failed patch is requested again, and the result stays false
        // because that retry goes unanswered.
        assertFalse(VolumeTable.waitForMounts(1, 0));
        assertEquals(List.of(main, patch, patch), ObbSystem.requests); // only the missing one again

        ObbSystem.answer(patch, OnObbStateChangeListener.ERROR_ALREADY_MOUNTED);
        // An already-mounted answer counts as mounted.
        assertTrue(VolumeTable.waitForMounts(0, 0));
        assertArrayEquals(new String[] {"/mnt/obb/main_1_x.obb", "/mnt/obb/patch_1_x.obb"}, VolumeTable.getDataMountPaths());
        assertNull("no engine volume", VolumeTable.getEngineMountPath());
        ObbSystem.answer(patch, OnObbStateChangeListener.UNMOUNTED);
        // UNMOUNTED turns the result false even though the shadow's set still holds the path, so
        // the result follows the listener's latest state rather than isObbMounted alone.
        assertFalse(VolumeTable.waitForMounts(0, 0));
    }
}
