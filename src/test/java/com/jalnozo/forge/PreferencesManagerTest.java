/*
 * Checks PreferencesManager.initPaths. It sets the static path fields, copies preference files
 * from the APK assets into the preferences folder, and reports paths and settings to the engine.
 * The engine calls are read back as text from the log file named by the engine.log system
 * property. setUp resets the static marker flags through reflection so that each test behaves as a
 * fresh launch. The tests cover a first run, which files are copied again depending on version
 * files and markers, the .nukenvsi and .forceprefsexternal markers, and volume mode, where paths
 * come from a mounted OBB and nothing is copied.
 */
package com.jalnozo.forge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.storage.OnObbStateChangeListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Paths and preferences: PreferencesManager.initPaths with the engine stand-in's libjava_util. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesManagerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private File log, ext, prefs;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.addExternalDir("sdcard"); // the device's shared storage, home of the OBB dir
        log = File.createTempFile("engine", ".log");
        // Each test gets its own empty log, so the contains and order checks see only that test's
        // engine calls.
        System.setProperty("engine.log", log.getPath());
        // The markers' flags live for the process; each test starts as a fresh launch.
        for (String flag : new String[] {"nukePrefs", "nukeNVSI", "isFirstRun"}) {
            java.lang.reflect.Field f = PreferencesManager.class.getDeclaredField(flag);
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
        ext = ctx.getExternalFilesDir(null);
        prefs = new File(ctx.getFilesDir(), "preferences");
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File f, String text) throws Exception {
        // Missing parent folders are created first, for example the external dir before an
        // external config is written there.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String asset(String name) throws Exception {
        // APK assets are the reference that the copied files are compared against.
        return new String(ctx.getAssets().open(name).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void firstRunSetsThePathsAndCopiesThePreferencesFromTheApk() throws Exception {
        PreferencesManager.initPaths(ctx, false);

        assertEquals(prefs.getPath(), PreferencesManager.prefsPath);
        // The save folder is saveData under the external files dir, and initPaths creates it.
        assertEquals(ext + "/saveData", PreferencesManager.pdrivePath);
        assertTrue(new File(PreferencesManager.pdrivePath).isDirectory());
        assertEquals(ctx.getExternalCacheDir().getPath(), PreferencesManager.tmpPath);
        assertEquals(ctx.getObbDir().getPath(), PreferencesManager.obbPath);
        for (String name : new String[] {"config", "user.reg", "system.reg", "registry_version",
                "nv_shaderstate.po", "forge_shadercache.ca", "shader_cache_version"})
            assertEquals(name, asset(name), read(new File(prefs, name)));
        String engine = read(log);
        // The engine receives the config file path and the save folder (as the log path) through
        // setenv.
        assertTrue(engine, engine.contains("setenv(FORGELIB_CONFIG_PATH, " + prefs + "/config, true)"));
        assertTrue(engine, engine.contains("setenv(FORGELIB_LOG_PATH, " + ext + "/saveData, true)"));
    }

    @Test
    public void copiesRegistriesAndShaderCachesOnlyWhenNewerOrForced() throws Exception {
        PreferencesManager.initPaths(ctx, false);
        write(new File(prefs, "config"), "mine");
        write(new File(prefs, "user.reg"), "mine");
        write(new File(prefs, "nv_shaderstate.po"), "mine");

        PreferencesManager.initPaths(ctx, false);         // same versions: only the config is renewed
        assertEquals(asset("config"), read(new File(prefs, "config")));
        assertEquals("mine", read(new File(prefs, "user.reg")));
        assertEquals("mine", read(new File(prefs, "nv_shaderstate.po")));

        write(new File(prefs, "registry_version"), "0");   // the APK's registries are newer
        write(new File(ext, "config"), "override");        // an external config wins over the APK's
        PreferencesManager.initPaths(ctx, false);
        // With registry_version lowered, user.reg is copied again, but the shader state keeps the
        // local copy.
        assertEquals(asset("user.reg"), read(new File(prefs, "user.reg")));
        assertEquals("mine", read(new File(prefs, "nv_shaderstate.po")));
        assertEquals("override", read(new File(prefs, "config")));

        new File(ext, ".nukeprefs").createNewFile();       // forces every copy, once
        PreferencesManager.initPaths(ctx, false);
        assertEquals(asset("nv_shaderstate.po"), read(new File(prefs, "nv_shaderstate.po")));
        // initPaths deletes the marker after use, so the forced copy happens only once.
        assertFalse(new File(ext, ".nukeprefs").exists());
    }

    @Test
    public void markersMovePreferencesOutsideAndClearTheNvsiCache() throws Exception {
        for (String name : new String[] {"boot.img", "snippet.sig", "data.iv"})
            write(new File(ctx.getFilesDir(), name), "cache");
        // The three cache files are removed, while keep.img in the same folder shows that other
        // files stay.
        write(new File(ctx.getFilesDir(), "keep.img"), "other");
        new File(ext, ".nukenvsi").createNewFile();
        new File(ext, ".forceprefsexternal").createNewFile();

        PreferencesManager.initPaths(ctx, false);
        assertFalse(new File(ctx.getFilesDir(), "boot.img").exists());
        assertFalse(new File(ctx.getFilesDir(), "snippet.sig").exists());
        assertFalse(new File(ctx.getFilesDir(), "data.iv").exists());
        assertTrue(new File(ctx.getFilesDir(), "keep.img").exists());
        assertFalse(new File(ext, ".nukenvsi").exists());

        // .forceprefsexternal moves the preferences folder under the external files dir, and the
        // config path passed to the engine follows it.
        assertEquals(ext + "/preferences", PreferencesManager.prefsPath);
        assertEquals(asset("config"), read(new File(ext, "preferences/config")));
        assertTrue(read(log).contains("setenv(FORGELIB_CONFIG_PATH, " + ext + "/preferences/config, true)"));
    }

    @Test
    @Config(shadows = VolumeTableTest.ObbSystem.class)
    public void volumeModeHandsTheDataVolumesAndPathsToTheEngine() throws Exception {
        File main = new File(ext, "main_1_com.jalnozo.forge.obb");
        main.createNewFile();
        VolumeTable.cleanup();
        // The OBB is registered and mounted through VolumeTable; the ObbSystem shadow then reports
        // it mounted, which gives the /mnt/obb path checked below.
        VolumeTable.addVolumeFile(ctx, main);
        VolumeTable.mountVolumeFiles(ctx);
        VolumeTableTest.ObbSystem.answer(main.getPath(), OnObbStateChangeListener.MOUNTED);

        PreferencesManager.initPaths(ctx, true);
        String engine = read(log);
        int at = 0;
        for (String step : new String[] {"setPath(STORAGE_CDRIVE, 0, /mnt/obb/" + main.getName() + ")", "setFirstRun(true)",
                "setenv(FORGELIB_CONFIG_PATH", "setPath(STORAGE_INTERNAL, 0, " + ctx.getFilesDir() + ")",
                "setPath(STORAGE_PREFS, 0, " + prefs + ")", "setPath(STORAGE_GUEST, 0, )",
                "setPath(STORAGE_OBBS, 0, " + ctx.getObbDir() + ")", "setupInternalPaths()"}) {
            // Each step is searched for from where the previous step was found, so the steps must
            // appear in this order.
            int next = engine.indexOf(step, at);
            assertTrue(step + " in order in\n" + engine, next >= 0);
            at = next;
        }
        // In volume mode no config is written to the preferences folder, and the data mount paths
        // end up null.
        assertFalse("nothing is copied from the APK", new File(prefs, "config").exists());
        assertNull(VolumeTable.getDataMountPaths());
    }
}
