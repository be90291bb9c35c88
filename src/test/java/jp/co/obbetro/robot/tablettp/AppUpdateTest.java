/*
 * Tests the app update against a loopback HttpServer standing in for the controller. The server
 * serves a version text at sysvar.stm and a zip holding a fake APK. connect() points the settings
 * at the server, starts MainActivity and sends one 0x06 byte to UDP port 60011. It then waits for
 * the version request and returns the recommend dialog. The tests click through download, unpack
 * and session commit, feeding installer statuses to AppUpdater by hand, and check the dialogs and
 * which tablettp_ files remain.
 */
package jp.co.obbetro.robot.tablettp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** App update from the controller: MainActivity against a loopback HTTP server playing the controller. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * Fake APK payload; after unpacking it must match byte for byte.
     */
    private static final byte[] APK = "apk bytes".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    /**
     * These three fields are volatile because the server's handler thread and the test thread both
     * touch them.
     */
    private volatile String offered;
    private volatile boolean versionServed;
    private volatile boolean serveZip = true;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void newerVersionIsDownloadedUnpackedAndInstalled() throws Exception {
        AlertDialog recommend = connect("1.47");
        assertTrue(recommend.isShowing());
        recommend.findViewById(R.id.link).performClick();
        idle();
        assertMessage(R.string.hint_731);

        // The host's session commit reports at once and without EXTRA_STATUS: keep that from the
        // manifest's AppUpdater and deliver the statuses the system sends.
        boolean registered = false;
        // Every registered AppUpdater receiver is unregistered; registered proves at least one was
        // there before the manual statuses are sent.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof AppUpdater) {
                w.getContext().unregisterReceiver(w.getBroadcastReceiver());
                registered = true;
            }
        }
        assertTrue(registered);
        recommend.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File files = app.getExternalFilesDir(null);
        // The commit broadcast aimed at AppUpdater is recorded by the shadow even with the
        // receiver gone, which signals that download, unzip and commit have finished.
        waitFor(() -> committed() != null);
        assertTrue(new File(files, "tablettp_1.47.zip").exists());
        assertArrayEquals(APK, Files.readAllBytes(new File(files, "tablettp_1.47/tablettp.apk").toPath()));
        PackageInstaller.SessionInfo session = app.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals(app.getPackageName(), session.getAppPackageName());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Copying committed() keeps its target and adds the status. PENDING_USER_ACTION must start
        // the supplied confirm Intent with FLAG_ACTIVITY_NEW_TASK, which a start from a
        // non-activity context requires.
        new AppUpdater().onReceive(app, new Intent(committed())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertMessage(R.string.dialog_update_app_installing);

        // A failure status must show the error message and delete the zip and the unpacked folder.
        new AppUpdater().onReceive(app, new Intent(committed())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        idle();
        assertMessage(R.string.dialog_update_app_error);
        assertNoUpdateFiles();
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        // An offered version equal to the app's own yields no dialog with the link view, so
        // connect returns null.
        assertNull(connect(BuildConfig.VERSION_NAME));
    }

    @Test
    public void missingZipOrControllerDownShowsErrorAndLeavesNoFiles() throws Exception {
        // Both passes serve no zip (404); the second also stops the server before the click. Each
        // pass tears down and nulls the fields so the next connect starts fresh.
        for (boolean down : new boolean[]{false, true}) {
            serveZip = false;
            AlertDialog recommend = connect("1.47");
            if (down) {
                server.stop(0);
            }
            recommend.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> message(R.string.dialog_update_app_error));
            assertNoUpdateFiles();
            tearDown();
            controller = null;
            server = null;
        }
    }

    @Test
    public void successAndAbortKeepFilesAndDeleteTakesOnlyUpdateFiles() throws Exception {
        File files = app.getExternalFilesDir(null);
        File zip = new File(files, "tablettp_1.47.zip");
        File apk = new File(files, "tablettp_1.47/tablettp.apk");
        File other = new File(files, "UT1/prog.tp");
        for (File f : new File[]{zip, apk, other}) {
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        // Success and user abort must leave the files alone and show no dialog.
        for (int status : new int[]{PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE_ABORTED}) {
            new AppUpdater().onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status));
        }
        idle();
        assertTrue(zip.exists() && apk.exists());
        assertNull(ShadowDialog.getLatestDialog());
        // Only tablettp_ entries go; the UT1 file must survive.
        AppUpdater.deleteUpdateFiles(app);
        assertNoUpdateFiles();
        assertTrue(other.exists());
    }

    @Test
    public void downloaderNamesFileAfterPathAndOverwritesIt() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/md/a.ls", ex -> {
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        server.start();
        Path dir = Files.createTempDirectory("dl");
        // The old file is longer than the new body, so a leftover tail would show if the download
        // did not truncate.
        Files.write(dir.resolve("a.ls"), "longer old content".getBytes());
        AtomicReference<Object> got = new AtomicReference<>();
        HttpFileDownloader.Callback callback = new HttpFileDownloader.Callback() {
            public void onDownloaded(Path file) { got.set(file); }
            public void onFailed(Exception e) { got.set(e); }
        };
        // The ?x=1 query checks that the file is named after the path's last segment, a.ls.
        new HttpFileDownloader().download(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/md/a.ls?x=1"), dir, app, callback);
        waitFor(() -> got.get() != null);
        assertEquals(dir.resolve("a.ls"), got.get());
        assertEquals("ok", new String(Files.readAllBytes(dir.resolve("a.ls"))));
    }

    /** Starts the controller, the app and the ready byte; returns the recommend dialog, or null. */
    private AlertDialog connect(String version) throws Exception {
        offered = version;
        versionServed = false;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // sysvar.stm returns the offered version as text. The zip path answers only while
            // serveZip is true and only for the offered version. Anything else gets 404 with
            // length -1, meaning no body.
            byte[] body = path.equals("/frh/irprog/sysvar.stm") ? offered.getBytes()
                    : serveZip && path.equals("/frh/irprog/android/tablettp_" + offered + ".zip") ? zip() : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
            // Set after close, so waitFor sees it only once the response has gone out.
            versionServed |= path.equals("/frh/irprog/sysvar.stm");
        });
        server.start();
        app.getSharedPreferences(MainActivity.APP_SETTING, Context.MODE_PRIVATE).edit()
                .putString(MainActivity.KEY_CTRL_ADDRESS, "127.0.0.1")
                .putString(MainActivity.KEY_CTRL_PORT, String.valueOf(server.getAddress().getPort())).commit();
        // Clears dialogs from earlier tests so getLatestDialog can only return one from this
        // activity.
        ShadowDialog.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(new byte[]{0x06}, 1, InetAddress.getByName("127.0.0.1"), 60011));
        }
        waitFor(() -> versionServed);
        // Five rounds of 100 ms sleep plus idle give the app time to post the recommend dialog
        // after reading the version.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the recommend dialog has the link view, so any other dialog also returns null.
        return dialog != null && dialog.findViewById(R.id.link) != null ? (AlertDialog) dialog : null;
    }

    private static byte[] zip() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("tablettp.apk"));
            zip.write(APK);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Returns the first recorded broadcast aimed explicitly at AppUpdater, or null before the
     * commit.
     */
    private Intent committed() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(AppUpdater.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    private void assertNoUpdateFiles() {
        // The tablettp_ prefix covers both the zip and the unpacked folder.
        String[] left = app.getExternalFilesDir(null).list((d, name) -> name.startsWith("tablettp_"));
        assertEquals(0, left.length);
    }

    private boolean message(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        // contentEquals compares the String with the dialog's CharSequence without calling
        // toString.
        return text != null && app.getString(id).contentEquals(text.getText());
    }

    private void assertMessage(int id) {
        assertTrue(app.getResources().getResourceEntryName(id), message(id));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10 real seconds. Each pass advances the main looper 100 ms and then
        // sleeps 20 ms, so background threads and posted UI work can both progress.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail("timed out");
    }
}
