/*
 * Checks three building blocks of the software update on their own, each test building its input
 * in a fresh temp directory or app folder. The unzip tests write small archives with
 * ZipOutputStream and assert which files appear under the target. The log test fills the
 * update_log folder with eleven files before constructing MultipleLogging, then checks the new
 * log's name and which files remain. The FTP test moves IrprogFTPServer through the main looper's
 * clock and probes the port from outside with a real client through ftpUp.
 */
package jp.co.obbetro.robot.tablettp;

import static jp.co.obbetro.robot.tablettp.UsbOperationTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.obbetro.robot.tablettp.logging.MultipleLogging;

/** The rules the software update rests on: ZipUtil.unzip, the update log files, the FTP server. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateRulesTest {

    @Test
    public void unzipRejectsAnEntryOutsideTheTarget() throws Exception {
        // The archive and both targets sit in one temp directory, so out and out2 are siblings;
        // out2 is created first so an entry escaping out would have an existing folder to land in
        // and be seen.
        Path tmp = Files.createTempDirectory("unzip");
        Files.createDirectories(tmp.resolve("out2"));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmp.resolve("rom.zip").toFile()))) {
            // The harmless entry comes first, so the test also pins down that entries before the
            // rejected one are already extracted when unzip throws, as checked below.
            for (String name : new String[]{"a.txt", "../out2/evil.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
            }
        }
        try {
            ZipUtil.unzip(tmp.resolve("rom.zip"), tmp.resolve("out"));
            fail();
        } catch (IOException e) {
            // The message carries the offending entry name exactly as stored in the archive.
            assertEquals("Entry is outside of the target dir: ../out2/evil.txt", e.getMessage());
        }
        assertEquals("a.txt", read(tmp.resolve("out/a.txt").toFile()));
        assertFalse(Files.exists(tmp.resolve("out2/evil.txt")));   // out2 only shares out's name as a prefix
    }

    @Test
    public void unzipMakesTheFoldersOfItsEntries() throws Exception {
        Path tmp = Files.createTempDirectory("unzip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tmp.resolve("app.zip").toFile()))) {
            // d/ arrives as its own folder entry before its file, while e/b.txt has no folder
            // entry, so unzip has to create e itself.
            for (String name : new String[]{"d/", "d/a.txt", "e/b.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                // Folder entries get no bytes; each file entry holds its own name, so an extracted
                // file's content tells where it came from.
                zip.write(name.endsWith("/") ? new byte[0] : name.getBytes());
            }
        }
        ZipUtil.unzip(tmp.resolve("app.zip"), tmp.resolve("out"));
        assertEquals("d/a.txt", read(tmp.resolve("out/d/a.txt").toFile()));
        assertEquals("e/b.txt", read(tmp.resolve("out/e/b.txt").toFile()));
    }

    @Test
    public void updateLogIsNamedByTabletMinuteAndTheNewestTenStay() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getExternalFilesDir(null), "log/update_log");
        dir.mkdirs();
        // Eleven files with modification times one second apart, old0 the oldest; with the new log
        // that makes twelve, and the list below keeps only the ten newest, so old0 and old1 go.
        for (int i = 0; i < 11; i++) {
            File old = new File(dir, "old" + i + ".log");
            assertTrue(old.createNewFile() && old.setLastModified(1_600_000_000_000L + i * 1000L));
        }
        // The argument begins with /update_log, yet the file is expected in log/update_log under
        // the external files folder, with a stamp added before .log.
        File log = new MultipleLogging(app, "/update_log/tablettp_update.log").getLogFile();
        assertEquals(dir, log.getParentFile());
        // The pattern wants twelve digits beginning with 20 between the base name and .log.
        assertTrue(log.getName(), log.getName().matches("tablettp_update_20\\d{10}\\.log"));
        // dir.list gives no order, hence the sort; lexical order puts old10 before old2.
        String[] left = dir.list();
        Arrays.sort(left);
        assertEquals(Arrays.asList("old10.log", "old2.log", "old3.log", "old4.log", "old5.log", "old6.log",
                "old7.log", "old8.log", "old9.log", log.getName()), Arrays.asList(left));
    }

    /**
     * Returns false when nothing accepts a connection on 2121, otherwise whether an anonymous
     * login succeeds; after a login attempt the connection is dropped.
     */
    private static boolean ftpUp() throws IOException {
        FTPClient ftp = new FTPClient();
        try {
            ftp.connect("127.0.0.1", 2121);
        } catch (ConnectException e) {
            return false;
        }
        boolean in = ftp.login("anonymous", "anonymous");
        ftp.disconnect();
        return in;
    }

    @Test
    public void ftpServerStartsHalfASecondLater_aSecondControlOrDestroyStopsIt() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        String home = activity.getExternalFilesDir(null) + "/updateRom";
        new File(home).mkdirs();
        IrprogFTPServer server = new IrprogFTPServer();
        server.initializeFTPServer(activity, activity, "", "", home);
        // Nothing runs yet because the start is posted to the main looper with a delay; idleFor
        // advances Robolectric's clock by 500 ms to run it.
        assertFalse(server.isFtpServerRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(server.isFtpServerRunning() && ftpUp());
        // Stopping must take effect at once, both in the flag and on the port.
        server.stopFTPServer("", "");
        assertFalse(server.isFtpServerRunning() || ftpUp());
        server.destroyFTPServer();

        server = new IrprogFTPServer();
        server.initializeFTPServer(activity, activity, "", "", home);
        // Destroying before the looper reaches the posted start has to cancel it; idling 600 ms,
        // past the 500 ms delay, then shows no server came up.
        server.destroyFTPServer();   // before the delayed start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(ftpUp());
    }
}
