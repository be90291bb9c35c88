/*
 * Runs the ROM update end to end through MainActivity. A zip on the mounted stick folder is chosen
 * through the drawer and the document picker, unpacked into the app's updateRom folder under a
 * progress dialog, and served over FTP on port 2121, and the HTTP request that follows is
 * recorded. The test plays the controller on loopback: a local HttpServer records every path and
 * answers 404, and a UDP socket on 60004 sends the ready byte to the app's port 60011 and waits
 * for its answer. setUp writes the HTTP server's address into the app's shared preferences and
 * resets CommonUtil.updateLogging before the activity is built.
 */
package jp.co.obbetro.robot.tablettp;

import static jp.co.obbetro.robot.tablettp.UsbOperationTest.idle;
import static jp.co.obbetro.robot.tablettp.UsbOperationTest.read;
import static jp.co.obbetro.robot.tablettp.UsbOperationTest.waitFor;
import static jp.co.obbetro.robot.tablettp.UsbOperationTest.waitForDialog;
import static jp.co.obbetro.robot.tablettp.UsbOperationTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.obbetro.robot.tablettp.stubs.UsbStick;

/** Software update from a ROM zip on the USB stick stand-in; the test plays the controller on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateTest {
    /**
     * Two folder entries and three files; the folders count as progress steps but produce no
     * files, which is why there are five steps after 2 % but only three files in the tree check.
     */
    private static final String[] ROM = {"boot/", "boot/boot.img", "boot/ver.txt", "data/", "data/param.dat"};
    /**
     * Paths the app requested, in arrival order, appended by the HttpServer's handler and read by
     * the test through waitFor.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer http;
    private DatagramSocket ctrl;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File stick;
    private File rom;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; it is read back below and stored as
        // controllerPort.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            requests.add(ex.getRequestURI().getPath());
            // Every request gets 404 with no body (length -1); only the recorded path matters to
            // the tests.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        http.start();
        // The 10 s timeout makes receive in ready fail instead of hanging if the app never
        // answers.
        ctrl = new DatagramSocket(new InetSocketAddress("127.0.0.1", 60004));
        ctrl.setSoTimeout(10000);
        // commit writes synchronously, so the settings are in place before the activity is built a
        // few lines down.
        RuntimeEnvironment.getApplication().getSharedPreferences("appSetting", Context.MODE_PRIVATE).edit()
                .putString("controllerAddress", "127.0.0.1")
                .putString("controllerPort", String.valueOf(http.getAddress().getPort())).commit();
        CommonUtil.updateLogging = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        stick = Files.createTempDirectory("stick").toFile();
        UsbStick.mount(activity, stick);
        rom = new File(activity.getExternalFilesDir(null), "updateRom");
        // A leftover file in updateRom shows the folder gets cleared: the success test finds only
        // the new ROM's files, and the failure test finds an empty folder.
        write(new File(rom, "old/stale.bin"), "an earlier ROM");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        ctrl.close();
        // stop(0) stops the server without waiting for open exchanges.
        http.stop(0);
    }

    private void send(byte... b) throws Exception {
        ctrl.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 60011));
    }

    /** Ready byte; once the app has answered, 600 ms of the main looper start its FTP server. */
    private void ready() throws Exception {
        send((byte) 0x06);
        // Blocks until the app answers or the timeout passes; the buffer only takes the reply,
        // whose content is not checked.
        ctrl.receive(new DatagramPacket(new byte[64], 64));
        // 600 ms covers the 500 ms delay before the server starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Picks the stick's file name from the drawer's ROM update; returns the progress dialog. */
    private Dialog pick(String name) {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.item_rom_update, 0);
        // The drawer item starts a picker for a result; the test checks that it asks for a zip,
        // then answers it with the stick document as a user's choice would.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("application/zip", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(UsbStick.documentUri(name)));
        // The result handler adds the ProgressBarProcess fragment by a transaction; running
        // pending transactions makes it findable by the UnzipRom tag at once.
        activity.getSupportFragmentManager().executePendingTransactions();
        ProgressBarProcess dialog = (ProgressBarProcess) activity.getSupportFragmentManager().findFragmentByTag("UnzipRom");
        return dialog.getDialog();
    }

    private FTPClient ftp() throws Exception {
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", 2121);
        assertTrue(ftp.login("anonymous", "anonymous"));
        // Binary mode, so the retrieved bytes match the file contents exactly.
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        return ftp;
    }

    @Test
    public void romZipIsUnpackedServedAndLogged() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(stick, "rom.zip")))) {
            for (String name : ROM) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.endsWith("/") ? new byte[0] : ("content of " + name).getBytes());
            }
        }
        ready();
        Dialog dialog = pick("rom.zip");
        TextView state = dialog.findViewById(R.id.progressState);
        List<String> shown = new ArrayList<>();
        // Records each text the progress label takes, in order, so the whole sequence of
        // percentages can be compared.
        state.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        // The softupdate.stm request serves as the end marker; waitFor keeps idling the main
        // looper until it arrives, and the progress and dialog checks below must already hold by
        // then.
        waitFor(() -> requests.contains("/frh/irprog/softupdate.stm"));
        // 1 and 2 %, then 5 entries (the 2 folders counted) mapped onto 2..100
        assertEquals(Arrays.asList("1 %", "2 %", "21 %", "41 %", "60 %", "80 %", "100 %"), shown);
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progressBarHorizontal)).getProgress());
        assertFalse(dialog.isShowing());
        // Files.walk is closed by try-with-resources; only regular files are compared, sorted, so
        // the folders don't appear and the absence of old/stale.bin shows the earlier ROM is gone.
        try (Stream<Path> files = Files.walk(rom.toPath())) {
            assertEquals(Arrays.asList("boot/boot.img", "boot/ver.txt", "data/param.dat"), files.filter(Files::isRegularFile)
                    .map(f -> rom.toPath().relativize(f).toString()).sorted().collect(Collectors.toList()));
        }

        FTPClient ftp = ftp();
        for (String name : new String[]{"boot/boot.img", "boot/ver.txt", "data/param.dat"}) {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            // Paths are relative to the FTP home, which must be updateRom itself for these names
            // to resolve.
            assertTrue(ftp.retrieveFile(name, got));
            assertEquals("content of " + name, got.toString());
        }
        ftp.logout();   // its reply follows the RETR lines being logged
        ftp.disconnect();
        // Exactly one update log, so the unzip run and the FTP transfers were written to the same
        // file.
        File[] logs = new File(activity.getExternalFilesDir(null), "log/update_log").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName(), logs[0].getName().matches("tablettp_update_\\d{12}\\.log"));
        String log = read(logs[0]);
        // Each retrieval is logged as TP<-CONT FTP RETR name, ReplyCode: n; 226 is the FTP reply
        // for a completed transfer.
        assertTrue(log, log.contains("TP<-CONT FTP RETR boot/boot.img, ReplyCode: 226")
                && log.contains("TP<-CONT FTP RETR data/param.dat, ReplyCode: 226"));
    }

    @Test
    public void notAZipOrADamagedZipLeavesNothingAndShowsTheFailure() throws Exception {
        // Plain text under a .zip name cannot be read as an archive at all.
        write(new File(stick, "rom.zip"), "not a zip");
        pick("rom.zip");
        waitForDialog(activity.getString(R.string.dialog_rom_unzip_failed));
        // After the failure the progress fragment is gone, updateRom is empty including the stale
        // file, no copy of the zip remains in the external files folder, and no HTTP request was
        // made.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("UnzipRom"));
        assertEquals(0, rom.list().length);
        assertFalse(new File(activity.getExternalFilesDir(null), "rom.zip").exists());
        assertTrue(requests.isEmpty());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the OK button posted, so the next pick starts from a settled activity.
        idle();
        // usable: the drawer opens the picker and the unzip dialog again; a zip whose first entry
        // header is damaged (its directory at the end is whole) fails the same way
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("boot/boot.img"));
            zip.write("boot".getBytes());
        }
        byte[] damaged = bytes.toByteArray();
        // Byte 3 belongs to the signature that opens the first local entry header; changing it
        // breaks that header while the central directory at the end stays intact.
        damaged[3] = 0;
        Files.write(new File(stick, "rom.zip").toPath(), damaged);
        pick("rom.zip");
        waitForDialog(activity.getString(R.string.dialog_rom_unzip_failed));
        // Same outcome as plain text: no zip copy left behind and no HTTP request.
        assertFalse(new File(activity.getExternalFilesDir(null), "rom.zip").exists());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void ftpServerWithoutPayloadServesTheAppFtpFolder() throws Exception {
        write(new File(activity.getExternalFilesDir(null), "ftp/hello.txt"), "hello");
        IrprogFTPServer server = new IrprogFTPServer();
        // The four-argument overload names no folder; the test shows the server then serves the
        // ftp folder under external files.
        server.initializeFTPServer(activity, activity, "", "");
        // 600 ms passes the delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        FTPClient ftp = ftp();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        boolean retrieved = ftp.retrieveFile("hello.txt", got);
        ftp.disconnect();
        // Destroyed before the assertions, so a failing assertion cannot leave port 2121 bound for
        // the next test.
        server.destroyFTPServer();
        assertTrue(retrieved);
        assertEquals("hello", got.toString());
    }
}
