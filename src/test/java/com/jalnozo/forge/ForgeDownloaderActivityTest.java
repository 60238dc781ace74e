/*
 * Robolectric tests of ForgeDownloaderActivity's start-up paths: fetching, signature-checking and
 * caching the manifest, picking files by language, the EULA and gamepad prompts, the offline
 * fallback, the licence refusal and the verify job. setUp reads a PKCS12 key from a Base64
 * resource and installs its certificate as the package's signature. It starts one HttpServer per
 * class on downloader_url's port, which answers from the served map and records every requested
 * path in requests. Each test writes .obb files into the external files dir, serves a manifest
 * signed over chosen text, builds the activity, and polls with await until a status text, dialog
 * or started activity appears.
 */
package com.jalnozo.forge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.hardware.input.InputManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;
import com.jalnozo.lightspeed.downloader.ExtraExpansionFile;
import com.jalnozo.lightspeed.downloader.LightspeedDownloaderActivity;
import com.jalnozo.lightspeed.downloader.LightspeedDownloaderService;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The downloader against a manifest served on the loopback address at downloader_url,
 * signed with a key whose certificate the installed package carries (as an installer sets it).
 */
@RunWith(RobolectricTestRunner.class)
public class ForgeDownloaderActivityTest {
    /**
     * The server is asked for this name, and for the same name plus ".sig" for its signature.
     */
    private static final String MANIFEST = "com.jalnozo.forge.1.0.json";

    private Application app;
    private static HttpServer server;
    /**
     * These are static and concurrent because the server's handler thread reads served and appends
     * to requests while the test thread changes them.
     */
    private static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private PrivateKey key;
    private File data;
    private ServiceController<LightspeedDownloaderService> service;
    private ForgeDownloaderActivity verifying;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("manifest-signer.p12.b64")) {
            // The resource is Base64 text. The MIME decoder skips line breaks in it. The store and
            // the key both use the password "manifest".
            store.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(in.readAllBytes())),
                    "manifest".toCharArray());
        }
        key = (PrivateKey) store.getKey("manifest", "manifest".toCharArray());
        // The package's signatures are replaced with this key's certificate, so a manifest signed
        // with key matches the signing certificate the activity reads.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(store.getCertificate("manifest").getEncoded())};

        // The server is bound once, on the port taken from downloader_url, so that URL must carry
        // a port. Only the map contents and request log are reset for each test.
        if (server == null) startServer(Uri.parse(app.getString(R.string.downloader_url)).getPort());
        served.clear();
        requests.clear();

        // These static flags and caches would otherwise carry a previous test's launch and mounted
        // volumes into this one.
        LightspeedDownloaderActivity.gameLaunched = false;
        VolumeTable.cleanup();
        // Each test is a new process for the app: no storage path cached from the last one.
        PreferencesManager.externalStorage = null;
        data = app.getExternalFilesDir(null);
        newService();
    }

    /** One server for the class: the downloader's pooled connections would hold a re-bound port. */
    private static void startServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            // The path without its leading "/" is the lookup key: "/com.jalnozo.forge.1.0.json"
            // becomes MANIFEST.
            String name = exchange.getRequestURI().getPath().substring(1);
            requests.add(name);
            byte[] body = served.get(name);
            // An unknown name gets a 404, and a length of -1 tells HttpServer that no body
            // follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** A fresh download service that the activity's client stub binds, as the system would. */
    private void newService() {
        service = Robolectric.buildService(LightspeedDownloaderService.class).create();
        // The service's binder is registered for its component, so the activity's bindService call
        // receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LightspeedDownloaderService.class), service.get().onBind(null));
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        // For a byte, %02x prints the unsigned value, for example -1 as "ff". The result therefore
        // matches SecurityHelper's b & 0xff output.
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String entry(String obb, String md5, int size, String more) {
        // The more text is put in front unchanged, so it must end with a comma. For example,
        // "\"LANG\":\"fr\"," gives {"LANG":"fr","OBB":"fr_1.obb",...,"SIZE":2}.
        return "{" + more + "\"OBB\":\"" + obb + "\",\"URL\":\"http://127.0.0.1/" + obb + "\",\"MD5\":\""
                + md5 + "\",\"SIZE\":" + size + "}";
    }

    /** main_1.obb = "MAIN", patch_1.obb = patch, and a French-only file. */
    private String manifest(String patch) throws Exception {
        // Each SIZE equals its content's length ("MAIN" is 4, "FR" is 2, and the patch text's own
        // length). Only the main entry carries LANGS and SHOWEULA.
        return "[" + entry("main_1.obb", md5("MAIN"), 4, "\"LANGS\":[\"en\",\"fr\"],\"SHOWEULA\":1,") + ","
                + entry("patch_1.obb", md5(patch), patch.length(), "") + ","
                + entry("fr_1.obb", md5("FR"), 2, "\"LANG\":\"fr\",") + "]";
    }

    /** Serves the manifest with a signature over signedText. */
    private void serve(String json, String signedText) throws Exception {
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        // Signing signedText rather than json lets a test pass json for a valid signature, or
        // slightly different text for one that fails. Both sides use getBytes in the default
        // charset.
        signer.update(signedText.getBytes());
        served.put(MANIFEST, json.getBytes());
        served.put(MANIFEST + ".sig", signer.sign());
    }

    private File write(String name, String content) throws Exception {
        File f = new File(data, name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private void addGamepad() {
        shadowOf((InputManager) app.getSystemService(Context.INPUT_SERVICE)).addInputDevice(
                new InputDevice.Builder().setId(7).setName("pad")
                        .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
    }

    private void setOnline(NetworkInfo info) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /**
     * gameLaunched is cleared before each build because several tests start the activity more than
     * once.
     */
    private ForgeDownloaderActivity run(Intent intent) {
        LightspeedDownloaderActivity.gameLaunched = false;
        return Robolectric.buildActivity(ForgeDownloaderActivity.class, intent).setup().get();
    }

    private ForgeDownloaderActivity run() {
        return run(new Intent(app, ForgeDownloaderActivity.class));
    }

    /** Runs the main looper while the activity's threads work, until the condition holds. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 1000 rounds with 10 ms sleeps in between, so it gives up after
        // about ten seconds. Idling each round runs work that background threads posted to the
        // main thread.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    private void awaitStatus(ForgeDownloaderActivity a, int text) throws InterruptedException {
        String expected = app.getString(text);
        await(expected, () -> {
            TextView status = a.findViewById(R.id.statusText);
            return status != null && status.getText().toString().equals(expected);
        });
    }

    private void awaitGameStarted() throws InterruptedException {
        await("NvidiaGPGS", () -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(NvidiaGPGS.class.getName());
        });
        // The matched start is taken off the queue, so a later awaitGameStarted waits for a new
        // one.
        shadowOf(app).getNextStartedActivity();
    }

    private static String message(Dialog d) {
        return d instanceof AlertDialog
                ? shadowOf((AlertDialog) d).getMessage().toString() : null;
    }

    private void awaitDialog(String text) throws InterruptedException {
        await(text, () -> text.equals(message(ShadowDialog.getLatestDialog())));
    }

    private String raw(int id) throws Exception {
        try (InputStream in = app.getResources().openRawResource(id)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static List<String> names(ForgeDownloaderActivity a) {
        List<String> names = new ArrayList<>();
        for (ExtraExpansionFile f : a.getExtraExpansionFiles()) names.add(f.getFileName());
        return names;
    }

    @Test
    @Config(shadows = VolumeTableTest.ObbSystem.class)
    public void goodManifestIsCachedAndParsedThenEulaControllerPromptAndGameStart() throws Exception {
        // All three files are already on disk with the right contents.
        File main = write("main_1.obb", "MAIN");
        File patch = write("patch_1.obb", "PTCH");
        File french = write("fr_1.obb", "FR");
        String json = manifest("PTCH");
        serve(json, json);

        ForgeDownloaderActivity a = run();
        awaitDialog(raw(R.raw.eula));
        assertTrue(EULADialogFragment.isDialogOpen());
        // The good manifest is cached under this key, together with its MD5 under the second key.
        assertEquals(json, ForgeDownloaderActivity.readDownloaderData(app, "downloaderDataJSONdata"));
        assertEquals(md5(json), ForgeDownloaderActivity.readDownloaderData(app, "downloaderDataJSON.MD5"));
        // Under the test's default locale, the French-only entry is left out of the list and its
        // file is removed.
        assertEquals(Arrays.asList("main_1.obb", "patch_1.obb"), names(a));
        assertFalse("the French-only file is deleted", french.exists());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the EULA closes it and leads to the controller prompt.
        String prompt = app.getString(R.string.ControllerRequired);
        awaitDialog(prompt);
        assertFalse(EULADialogFragment.isDialogOpen());
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();

        // Continue without a gamepad asks again; with one the game starts.
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The prompt shown again is a new dialog object, so the test waits for the latest one to
        // differ from first.
        await("a second prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != first);
        assertEquals(prompt, message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(app).peekNextStartedActivity());
        addGamepad();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitGameStarted();
        // Mounting must request main first and then patch from the ObbSystem shadow, in that
        // order.
        assertTrue(VolumeTable.mountVolumeFiles(app));
        List<File> volumes = new ArrayList<>();
        for (String path : VolumeTableTest.ObbSystem.requests) volumes.add(new File(path).getCanonicalFile());
        assertEquals(Arrays.asList(main.getCanonicalFile(), patch.getCanonicalFile()), volumes);
    }

    @Test
    public void eulaShowsOnceAndAChangedManifestResetsTheDownloadDatabase() throws Exception {
        write("main_1.obb", "MAIN");
        write("patch_1.obb", "PTCH");
        addGamepad();
        String json = manifest("PTCH");
        serve(json, json);
        run();
        awaitDialog(raw(R.raw.eula));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitGameStarted();
        Dialog eula = ShadowDialog.getLatestDialog();
        // main_1.obb is marked verified, so the test can see whether the changed manifest resets
        // the database.
        DownloadsDB.getDB(app).setFileVerified("main_1.obb", true);

        // Only the patch entry's MD5 changes, so the cached text differs from the new one.
        String changed = manifest("PTCH").replace(md5("PTCH"), md5("ptch"));
        serve(changed, changed);
        run();
        awaitGameStarted();
        // The latest dialog is still the first EULA, so no second EULA was shown.
        assertSame("no second EULA", eula, ShadowDialog.getLatestDialog());
        assertEquals(changed, ForgeDownloaderActivity.readDownloaderData(app, "downloaderDataJSONdata"));
        assertFalse(DownloadsDB.getDB(app).getFileVerified("main_1.obb"));
    }

    @Test
    public void badSignatureOrUnreadableManifestIsRefused() throws Exception {
        String json = manifest("PTCH");
        // The signature covers json plus a space, so it does not match the served bytes.
        serve(json, json + " ");
        ForgeDownloaderActivity a = run();
        awaitStatus(a, R.string.downloader_nojson);
        // A refused manifest leaves an empty string cached.
        assertEquals("", ForgeDownloaderActivity.readDownloaderData(app, "downloaderDataJSONdata"));
        // Retries fetch the manifest again each time, so the request log grows to at least 20
        // entries.
        assertTrue("fetched again on each retry", requests.size() >= 20);

        serve("not json", "not json");                     // signed, but not a manifest
        awaitStatus(run(), R.string.downloader_nojson);
    }

    @Test
    public void offlineOrServerDownRunsUseTheCachedManifestOnlyWhenEveryFileIsThere() throws Exception {
        // The default network is saved so it can be restored after the first offline run.
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        setOnline(null);
        // Offline with nothing cached, the activity shows NoInternet.
        awaitStatus(run(), R.string.NoInternet);

        write("main_1.obb", "MAIN");
        File patch = write("patch_1.obb", "PTCH");
        addGamepad();
        String json = manifest("PTCH");
        serve(json, json);
        setOnline(network);
        run();
        awaitDialog(raw(R.raw.eula));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitGameStarted();
        served.clear();                                    // the server fails: the cached copy serves
        run();
        awaitGameStarted();
        // The request count is taken here, so the offline runs below can be shown to make no
        // requests.
        int fetched = requests.size();

        setOnline(null);
        run();
        awaitGameStarted();
        // With the patch file gone, the cached manifest no longer has every file present, so being
        // offline means NoInternet again.
        patch.delete();
        awaitStatus(run(), R.string.NoInternet);
        assertEquals("nothing fetched offline", fetched, requests.size());
    }

    @Test
    public void missingFilesOnlineGoToTheLicenceCheckWhichRefuses() throws Exception {
        String json = manifest("PTCH");
        serve(json, json);
        ForgeDownloaderActivity a = run();
        // No .obb files exist, so the online run goes to the licence check. It fails, and only the
        // manifest and its signature were requested.
        awaitStatus(a, R.string.license_check_failed);
        assertEquals(Arrays.asList(MANIFEST, MANIFEST + ".sig"), requests);
        assertNull("no download service", startedDownloadService());
    }

    @Test
    public void noDownloaderMarkerStartsTheGameAtOnce() throws Exception {
        // With this marker file present, the game starts without any request to the server.
        write(".nodownloader", "");
        addGamepad();
        run();
        awaitGameStarted();
        assertTrue(requests.isEmpty());
    }

    /** The start of the download service (binding the service is recorded as well), or null. */
    private Intent startedDownloadService() {
        // Binding is recorded as a service start too, so only the intent carrying
        // EXTRA_PENDING_INTENT counts as the download service start.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (i.hasExtra(DownloaderClientMarshaller.EXTRA_PENDING_INTENT)) return i;
        return null;
    }

    /** Starts a verify job as the options menu does; the service start is returned for the test to play. */
    private Intent verifyJob() throws Exception {
        // The "job" extra selects the verify command instead of the normal start-up path.
        Intent job = new Intent(app, ForgeDownloaderActivity.class)
                .putExtra("job", ForgeDownloaderActivity.GPGS_COMMAND_VERIFY);
        verifying = run(job);
        Intent[] start = new Intent[1];
        // The one-element array lets the lambda keep the intent it found.
        await("the download service", () -> (start[0] = startedDownloadService()) != null);
        assertEquals(LightspeedDownloaderService.class.getName(), start[0].getComponent().getClassName());
        return start[0];
    }

    private void finishVerify(Intent start, int result) throws Exception {
        ForgeDownloaderActivity a = verifying;
        // The recorded start intent is delivered to the service with flags 0 and start id 1, and
        // the activity then finishes once it has a result.
        service.withIntent(start).startCommand(0, 1);
        await("the verify result", a::isFinishing);
        assertEquals(result, shadowOf(a).getResultCode());

        // The options menu entry reports the result (its Quit button is not pressed).
        NvidiaGPGS menu = Robolectric.buildActivity(NvidiaGPGS.class).get();
        // The result is passed to the menu as its activity result, which shows the pass or fail
        // message.
        menu.onActivityResult(0x70000001, result, null);
        assertEquals(app.getString(result == ForgeDownloaderActivity.GPGS_COMMAND_RESULT_VERIFY_PASSED
                        ? R.string.downloader_verify_passed : R.string.downloader_verify_failed),
                message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void verifyJobPassesThenFailsAndDeletesTheCorruptFile() throws Exception {
        write("main_1.obb", "MAIN");
        File patch = write("patch_1.obb", "PTCH");
        String json = manifest("PTCH");
        serve(json, json);
        Intent start = verifyJob();
        ForgeDownloaderActivity a = verifying;
        // The dashboard waits for the service; its EULA and Credits buttons show the texts.
        for (int[] button : new int[][] {{R.id.customButton1, R.raw.eula}, {R.id.customButton2, R.raw.credits}}) {
            // Each dashboard button must be visible. Clicking it shows its raw text, and OK closes
            // the dialog before the next button.
            View b = a.findViewById(button[0]);
            assertEquals(View.VISIBLE, b.getVisibility());
            b.performClick();
            awaitDialog(raw(button[1]));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        finishVerify(start, ForgeDownloaderActivity.GPGS_COMMAND_RESULT_VERIFY_PASSED);
        // A passing verify marks the patch as verified in the download database.
        assertTrue(DownloadsDB.getDB(app).getFileVerified("patch_1.obb"));

        // "ptch" has the same length as "PTCH" but a different MD5. A new service is needed
        // because the earlier verify run has finished.
        write("patch_1.obb", "ptch");
        newService();
        finishVerify(verifyJob(), ForgeDownloaderActivity.GPGS_COMMAND_RESULT_VERIFY_FAILED);
        // A failed verify deletes the file whose checksum did not match.
        assertFalse("the corrupt file is deleted", patch.exists());
    }
}
