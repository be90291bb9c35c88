package jp.co.obbetro.robot.tablettp;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;

import jp.co.obbetro.robot.tablettp.logging.MultipleLogging;

/** The test plays the controller on loopback: UDP 60004 (its port) <-> 60011 (the app's), and HTTP. */
@RunWith(RobolectricTestRunner.class)
public class ControllerConnectTest {
    private static final String ZEROS = "0000000000000000000000";
    private HttpServer http;
    private DatagramSocket ctrl;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String pendantUrl;

    @Before
    public void setUp() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = path.equals("/frh/irprog/version.stm") ? "9.40#35\r\n"
                    : path.equals("/MD/ORDERFIL.DAT") ? "!A05B-2600-X999 SKIP\r\nA05B-2600-R834 OPT\r\nA05B-2600-J567 OPT\r\n" : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
            if (body != null) {
                ex.getResponseBody().write(body.getBytes(UTF_8));
            }
            ex.close();
        });
        http.start();
        String port = String.valueOf(http.getAddress().getPort());
        pendantUrl = "http://127.0.0.1:" + port + "/frh/irprog/irprog.stm";
        ctrl = new DatagramSocket(new InetSocketAddress("127.0.0.1", 60004));
        ctrl.setSoTimeout(20);
        RuntimeEnvironment.getApplication().getSharedPreferences("appSetting", Context.MODE_PRIVATE).edit()
                .putString("controllerAddress", "127.0.0.1").putString("controllerPort", port).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        CommonUtil.updateLogging = null;
        controller.pause().stop().destroy();
        ctrl.close();
        http.stop(0);
    }

    private void send(int... bytes) throws Exception {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) bytes[i];
        }
        send(b);
    }

    private void send(byte[] b) throws Exception {
        ctrl.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 60011));
    }

    /** Idles the main looper until the app sends a packet whose hex starts with prefix. */
    private String receive(String prefix) throws Exception {
        byte[] buf = new byte[64];
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                ctrl.receive(p);
            } catch (SocketTimeoutException e) {
                continue;
            }
            String hex = Hex.encodeHexString(Arrays.copyOf(buf, p.getLength()));
            if (hex.startsWith(prefix)) {
                return hex;
            }
        }
        throw new AssertionError("no packet " + prefix);
    }

    /** Idles the main looper (10 ms of its clock a step) until actual gives expected, up to 10 s. */
    private <T> void await(T expected, Supplier<T> actual) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !Objects.equals(expected, actual.get())
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals(expected, actual.get());
    }

    private void idleFor(long ms) throws Exception {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String url() {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private int progress() {
        return ((ProgressBar) activity.findViewById(R.id.updateBar)).getProgress();
    }

    /** The splash remaining-time text for minutes ("calculating" when null). */
    private String remain(Integer min) {
        return activity.getString(R.string.splash_msg_remain_time) + " " + (min == null
                ? activity.getString(R.string.splash_msg_calculating)
                : activity.getString(R.string.dialog_copy_remain_time_min, String.valueOf(min)));
    }

    /** The 14-line boot screen showing rows (the rest empty). */
    private static String screen(String... rows) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 14; i++) {
            b.append(i < rows.length ? rows[i] : "").append("\r\n");
        }
        return b.toString();
    }

    /** F1+F2 held at the ready byte: the answer carries key 06. */
    private void bootKeysAtReady() throws Exception {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
        send(0x06);
        assertEquals("9e6c014606" + ZEROS, receive("9e"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Boot start: 0x09, the app asks the start type (9c), the controller answers 0x0a boot. */
    private void bootStart() throws Exception {
        bootKeysAtReady();
        send(0x09);
        receive("9c");
        send(0x0a, 0x01);
        receive("02");
    }

    /** A boot-screen packet: [0x0b][len][bytes]. */
    private void bootText(String latin1) throws Exception {
        byte[] b = latin1.getBytes(ISO_8859_1);
        ByteBuffer buf = ByteBuffer.allocate(b.length + 2).put((byte) 0x0b).put((byte) b.length).put(b);
        send(buf.array());
    }

    /** 0x07 packet: [1] update flag, [2] mode (1 restore), [3] file total, [4] file number, [8] tick. */
    private byte[] backup(int update, int mode, int total, int file, long ms) {
        return ByteBuffer.allocate(12).put(new byte[]{0x07, (byte) update, (byte) mode, (byte) total, (byte) file})
                .putInt(8, (int) (ms * 24576)).array();
    }

    /** 0x08 packet: [1] start mode, [2] boot mode (8 update, 0 install), [4] progress, [8] tick. */
    private byte[] update(int start, int boot, int progress, long ms) {
        return ByteBuffer.allocate(12).put(new byte[]{0x08, (byte) start, (byte) boot, 0})
                .putShort((short) progress).putInt(8, (int) (ms * 24576)).array();
    }

    @Test
    public void readyByteConnectsAndReadsControllerData() throws Exception {
        assertEquals(activity.getString(R.string.dialog_check_ready), text(R.id.loadingText));
        send(0x06);
        assertEquals("9e6c014600" + ZEROS, receive("9e"));
        await(pendantUrl, this::url);
        assertEquals(activity.getString(R.string.dialog_loading), text(R.id.loadingText));
        await("R834J567", CommonUtil::getCtrlOrderInfo);
        await(35.0, CommonUtil::getControllerPatch);
        assertEquals(9.40, CommonUtil.getControllerVersion(), 0);

        idleFor(600);
        File rom = new File(activity.getExternalFilesDir(null), "updateRom");
        Files.write(new File(rom, "a.bin").toPath(), "abc".getBytes(UTF_8));
        FTPClient ftp = new FTPClient();
        ftp.connect("127.0.0.1", 2121);
        assertTrue(ftp.login("anonymous", "anonymous"));
        assertEquals("3", ftp.getSize("a.bin"));
        ftp.disconnect();
        TFTPClient tftp = new TFTPClient();
        tftp.open();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        tftp.receiveFile("a.bin", TFTP.BINARY_MODE, got, "127.0.0.1", 6969);
        tftp.close();
        assertEquals("abc", got.toString("UTF-8"));
    }

    @Test
    public void bootKeysShowBootScreenUntilBootEnd() throws Exception {
        bootStart();
        bootText("BMON MENU\r\n1. Config\r\n");
        await(screen("BMON MENU", "1. Config"), () -> text(R.id.bootScreenText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bootScreenText).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.webView).getVisibility());
        assertNull(url());

        send(0x0c, 0x03);
        await(pendantUrl, this::url);
        assertEquals(View.GONE, activity.findViewById(R.id.bootScreenText).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webView).getVisibility());
    }

    @Test
    public void bootKeysWithoutBootPacketsTimeOut() throws Exception {
        bootKeysAtReady();
        idleFor(9900);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(url());
        idleFor(1200);
        assertEquals(activity.getString(R.string.toast_boot_time_out), ShadowToast.getTextOfLatestToast());
        assertEquals(pendantUrl, url());
    }

    @Test
    public void progressPacketsShowSplashUntilTimeOut() throws Exception {
        send(backup(0, 1, 10, 0, 1000));
        await(activity.getString(R.string.splash_msg_restore), () -> text(R.id.splashMsg));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_screen).getVisibility());
        assertEquals(remain(null), text(R.id.remainTime));
        // 5 of 10 files in 120 s: 120 s more, shown as 121 s / 5 * 5 rounded up to 3 min
        send(backup(0, 1, 10, 5, 121000));
        await(remain(3), () -> text(R.id.remainTime));
        assertEquals(50, progress());
        idleFor(179000);
        assertEquals(activity.getString(R.string.splash_msg_restore), text(R.id.splashMsg));
        idleFor(1000);
        assertEquals(activity.getString(R.string.splash_err_restore) + "\n"
                + activity.getString(R.string.splash_err_time_out), text(R.id.splashMsg));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.updateBar).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.remainTime).getVisibility());

        send(0x06);
        receive("9e");
        send(backup(0, 0, 4, 0, 1000));
        await(activity.getString(R.string.splash_msg_backup), () -> text(R.id.splashMsg));
        // soft update (cold start), 200 per mille of the second half: 60 %, 40 - 10 min left
        send(update(0x02, 0x08, 200, 1000));
        await(activity.getString(R.string.splash_msg_soft_update), () -> text(R.id.splashMsg));
        assertEquals(60, progress());
        assertEquals(remain(30), text(R.id.remainTime));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remainTime).getVisibility());
        idleFor(299000);
        assertEquals(activity.getString(R.string.splash_msg_soft_update), text(R.id.splashMsg));
        idleFor(1000);
        assertEquals(activity.getString(R.string.splash_err_soft_update) + "\n"
                + activity.getString(R.string.splash_err_time_out_cold), text(R.id.splashMsg));
    }

    @Test
    public void bootScreenAssemblesLinesInA14LineRing() throws Exception {
        bootStart();
        // backspace in a packet, half-width katakana, a line continued by the next packet
        bootText("ab\bc\r\n\u00b1\u00b2");
        await(screen("ac", "\uff71\uff72"), () -> text(R.id.bootScreenText));
        // backspace at a packet's start takes the line's last character; CR alone clears the line
        bootText("\bX\r\nold");
        await(screen("ac", "\uff71X", "old"), () -> text(R.id.bootScreenText));
        bootText("\rnew\r\n");
        await(screen("ac", "\uff71X", "new"), () -> text(R.id.bootScreenText));
        // 0x05 clears the screen; 9b 34 3b keeps 3 header lines; the other 11 rows scroll as a ring
        bootText("\u0005H0\r\nH1\r\nH2\r\n");
        bootText("\u009b4;14r");
        StringBuilder lines = new StringBuilder();
        for (int i = 3; i <= 15; i++) {
            lines.append(String.format("L%02d\r\n", i));
        }
        bootText(lines.toString());
        await(screen("H0", "H1", "H2", "L06", "L07", "L08", "L09", "L10", "L11", "L12", "L13", "L14", "L15"),
                () -> text(R.id.bootScreenText));
    }

    @Test
    public void bootScreenTakesLoneCrAtEndAndLoggedLongLine() throws Exception {
        bootStart();
        bootText("ab\r"); // CR as the packet's last byte
        await(screen("ab"), () -> text(R.id.bootScreenText));
        // with the update log on, a line of 128 or more bytes
        CommonUtil.updateLogging = new MultipleLogging(activity, "/boot.log");
        String longLine = new String(new char[130]).replace('\0', 'L');
        bootText("\r\n" + longLine + "\r\n");
        await(screen("ab", longLine), () -> text(R.id.bootScreenText));
    }

    @Test
    public void receivePortInUseEndsTheReceiveThread() throws Exception {
        Thread second = new Thread(new UDPCommunication("127.0.0.1", activity));
        second.start();
        second.join(2000);
        assertFalse(second.isAlive());
    }

    @Test
    public void progressArithmeticOfBackupAndUpdatePackets() throws Exception {
        // 0x07 in a soft update: half the file ratio; per-file time * files left + 40 min reference
        send(backup(1, 0, 20, 0, 1000));
        await(remain(null), () -> text(R.id.remainTime));
        assertEquals(activity.getString(R.string.splash_msg_soft_update), text(R.id.splashMsg));
        send(backup(1, 0, 20, 2, 151000)); // 151 s / 2 * 18 + 40 min = 62 min 39 s
        await(remain(63), () -> text(R.id.remainTime));
        assertEquals(5, progress());
        // files count from the first packet's file number; under a minute shows 1 min
        send(0x06);
        receive("9e");
        send(backup(0, 0, 10, 3, 100));
        send(backup(0, 0, 10, 5, 240));
        await(remain(1), () -> text(R.id.remainTime));
        assertEquals(50, progress());
        assertEquals(activity.getString(R.string.splash_msg_backup), text(R.id.splashMsg));

        // 0x08 update: 50 % + per mille / 20; below 301 the time is 40 min less 1 min a percent
        send(0x06);
        receive("9e");
        send(update(1, 8, 200, 1000));
        await(remain(30), () -> text(R.id.remainTime));
        assertEquals(60, progress());
        send(update(1, 8, 100, 2000)); // the bar never goes back
        await(remain(35), () -> text(R.id.remainTime));
        assertEquals(60, progress());
        send(update(1, 8, 600, 120000)); // from 301: 120 s / 60 * 40 = 80 s
        await(remain(2), () -> text(R.id.remainTime));
        assertEquals(80, progress());
        // initial start stalled over 60 s: the bar creeps 1 % and the time drops 1 min
        send(0x06);
        receive("9e");
        send(update(0, 8, 200, 1000));
        send(update(0, 8, 200, 62000));
        await(remain(29), () -> text(R.id.remainTime));
        assertEquals(61, progress());
        // install: per mille * 1.139 / 10; from 878 it is done
        send(0x06);
        receive("9e");
        send(update(0, 0, 527, 150000)); // 150 s / 60 * 40 = 100 s
        await(remain(2), () -> text(R.id.remainTime));
        assertEquals(60, progress());
        assertEquals(activity.getString(R.string.splash_msg_soft_install), text(R.id.splashMsg));
        send(update(0, 0, 878, 160000));
        await(100, this::progress);
    }
}
