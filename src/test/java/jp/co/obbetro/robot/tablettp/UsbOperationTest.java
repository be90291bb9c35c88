/*
 * Tests the USB operations in MainActivity's drawer with a stick folder attached: copying from the
 * UT1 folder to the stick and back, exporting backup, operation log and logs, the replace-or-skip
 * prompt, the remaining-time display and cancelling. Each test writes its source files, starts the
 * activity and inserts the stick. run then opens an operation dialog, answers the folder picker
 * with the stick's tree URI, presses run and returns the progress count label. Its static helpers
 * for idling the main looper, polling, file I/O and matching dialogs are imported by the software
 * update tests as well.
 */
package jp.co.obbetro.robot.tablettp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.obbetro.robot.tablettp.stubs.UsbStick;

/** The USB operations of MainActivity (drawer group_usb) against the USB stick stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UsbOperationTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * files is the app's external files folder; ut1 is the UT1 folder inside it, the tablet side
     * of the copies.
     */
    private File files;
    private File ut1;
    private File stick;

    @Before
    public void setUp() throws Exception {
        files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ut1 = new File(files, CommonConst.UT1_DIR_NAME);
        stick = Files.createTempDirectory("stick").toFile();
        // Resets the last USB root held by CommonUtil before each test, so no value from an
        // earlier test is present.
        CommonUtil.setFileOpeLastUsbRoot(null);
    }

    @After
    public void tearDown() {
        // Guarded because controller is set only once a test builds the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Runs every task already due on the main looper without moving its clock; delayed tasks need
     * idleFor instead.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 10 s of real time, idling the main looper each round so work
        // posted back from background threads runs; the condition is checked before the deadline,
        // and a timeout fails with "timed out" instead of hanging.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    public static void write(File file, String text) throws Exception {
        // Makes parent folders so nested paths like dir/sub/c.bin can be written directly.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    public static String read(File file) throws Exception {
        // Uses the default charset, as write does, so text round-trips.
        return new String(Files.readAllBytes(file.toPath()));
    }

    public static String message(Dialog dialog) {
        TextView text = dialog.findViewById(android.R.id.message);
        // Returns an empty string rather than null when the dialog has no message view, so callers
        // can compare with equals.
        return text == null ? "" : text.getText().toString();
    }

    /** The stick goes in with the activity running; its UT1 -> USB offer is the latest dialog. */
    private void startWithStick() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        UsbStick.insert(activity, stick);
        // Lets the attach handling run so the toast, menu items and offer dialog are in place.
        idle();
    }

    private Menu menu() {
        return ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
    }

    /** Opens the operation from the drawer (or takes the dialog already open), picks the stick and runs. */
    private TextView run(int drawerItem) {
        // 0 means the dialog is already open, namely the UT1 -> USB offer shown on insert.
        if (drawerItem != 0) {
            menu().performIdentifierAction(drawerItem, 0);
            idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Run stays disabled until a folder is chosen.
        assertFalse(dialog.findViewById(R.id.run_btn).isEnabled());
        dialog.findViewById(R.id.select_btn).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(UsbStick.treeUri()));
        idle();
        // The dialog shows the chosen URI's path as the target folder.
        assertEquals(UsbStick.treeUri().getPath(), ((TextView) dialog.findViewById(R.id.dir_name)).getText().toString());
        dialog.findViewById(R.id.run_btn).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        // The progress dialog is the last fragment added; its progressState label shows counts
        // such as "3 / 3".
        return ((ProgressBarProcess) shown.get(shown.size() - 1)).getDialog().findViewById(R.id.progressState);
    }

    public static void waitForDialog(String text) throws InterruptedException {
        // Only the latest dialog counts, and only while it is showing with exactly this message.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && text.equals(message(ShadowDialog.getLatestDialog())));
    }

    private void waitForResult() throws InterruptedException {
        waitForDialog(activity.getString(R.string.dialog_file_ope_copy_comp));
    }

    /** Answers the replace prompt once it is up. */
    static void answer(boolean replace, boolean all) throws InterruptedException {
        // The replace prompt is told apart by its checkBox view; waiting lets the copy thread
        // reach the conflict.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.checkBox) != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) prompt.findViewById(R.id.checkBox)).setChecked(all);
        // Positive replaces, negative skips.
        prompt.getButton(replace ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    @Test
    public void attachShowsUsbItemsAndOffersUt1ToUsb_detachHidesThem() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        assertFalse(menu().findItem(R.id.item_usb_ut1_to_usb).isVisible());
        UsbStick.insert(activity, stick);
        idle();
        // Inserting shows a toast, reveals the USB items and opens the UT1 -> USB offer with its
        // message and permission link.
        assertEquals(activity.getString(R.string.notify_usb_enable), ShadowToast.getTextOfLatestToast());
        assertTrue(menu().findItem(R.id.item_usb_ut1_to_usb).isVisible());
        assertTrue(menu().findItem(R.id.item_file_ope).isVisible());
        assertEquals(activity.getString(R.string.dialog_usb_op_721),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.main_msg)).getText().toString());
        assertEquals(activity.getString(R.string.dialog_link_usb_permission),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.permission_link)).getText().toString());

        // Removal hides the USB items again.
        UsbStick.remove(activity);
        idle();
        assertFalse(menu().findItem(R.id.item_usb_ut1_to_usb).isVisible());
        assertFalse(menu().findItem(R.id.item_file_ope).isVisible());
    }

    @Test
    public void ut1ToUsbCopiesTheTreeAndCounts() throws Exception {
        write(new File(ut1, "a.txt"), "alpha");
        write(new File(ut1, "dir/b.dat"), "beta");
        write(new File(ut1, "dir/sub/c.bin"), "gamma");
        startWithStick();
        TextView count = run(0);
        waitForResult();
        // Three files give "3 / 3": files copied over files to copy, with dir and dir/sub not
        // counted.
        assertEquals("3 / 3", count.getText().toString());
        assertEquals("alpha", read(new File(stick, "a.txt")));
        assertEquals("beta", read(new File(stick, "dir/b.dat")));
        assertEquals("gamma", read(new File(stick, "dir/sub/c.bin")));
    }

    @Test
    public void usbToUt1CopiesTheTree() throws Exception {
        write(new File(stick, "x.txt"), "ex");
        write(new File(stick, "d/y.txt"), "why");
        startWithStick();
        run(R.id.item_usb_to_ut1);
        waitForResult();
        assertEquals("ex", read(new File(ut1, "x.txt")));
        assertEquals("why", read(new File(ut1, "d/y.txt")));
    }

    @Test
    public void existingNamesAskReplaceOrSkip_skipsLeaveTheTotal() throws Exception {
        write(new File(ut1, "dir/x.txt"), "x");
        write(new File(ut1, "dir/y.txt"), "y");
        // An existing dir on the stick makes the folder itself a conflict, asked before the files.
        new File(stick, "dir").mkdirs();
        for (String name : new String[]{"a.txt", "b.txt", "c.txt"}) {
            write(new File(ut1, name), "new " + name);
            write(new File(stick, name), "old");
        }
        startWithStick();
        TextView count = run(0);
        answer(false, false);   // dir: skip this one (its 2 files leave the total)
        answer(true, false);    // a.txt: replace this one
        answer(false, true);    // b.txt: skip, and all similar items: c.txt is skipped unasked
        waitForResult();
        assertFalse(new File(stick, "dir/x.txt").exists());
        assertEquals("new a.txt", read(new File(stick, "a.txt")));
        assertEquals("old", read(new File(stick, "b.txt")));
        assertEquals("old", read(new File(stick, "c.txt")));
        // Five files, minus dir's two skipped with their folder, minus b.txt and c.txt skipped,
        // leave one, and a.txt is that one copied.
        assertEquals("1 / 1", count.getText().toString());
    }

    @Test
    public void remainingTimeRoundsUpToMinutesAndCarriesIntoHours() throws Exception {
        // 1000 plus 359000 characters make 360000 bytes in all; only a.txt is copied before bb.txt
        // asks.
        write(new File(ut1, "a.txt"), new String(new char[1000]));
        write(new File(ut1, "bb.txt"), new String(new char[359000]));
        write(new File(stick, "bb.txt"), "old");
        startWithStick();
        run(0);
        // The open prompt holds the copy at 1000 bytes while the looper clock advances, fixing the
        // rate the estimate uses.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.checkBox) != null);  // a.txt copied, bb.txt asks
        ProgressBarProcess progress = (ProgressBarProcess) activity.getSupportFragmentManager().findFragmentByTag("USBExport");
        TextView remain = progress.getDialog().findViewById(R.id.remainingTime);
        String label = activity.getString(R.string.splash_msg_remain_time) + " ";
        // 10 s for 1000 of 360000 bytes: 3590 s left = 59 min 50 s, shown as 1 h 0 min
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        // The hour format takes hours and minutes as strings.
        assertEquals(label + activity.getString(R.string.dialog_copy_remain_time_hour, "1", "0"), remain.getText().toString());
        // 15 s: 5385 s left = 1 h 29 min 45 s, shown as 1 h 30 min
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals(label + activity.getString(R.string.dialog_copy_remain_time_hour, "1", "30"), remain.getText().toString());
        // Replacing lets the copy run on to its result dialog before the test ends.
        answer(true, false);
        waitForResult();
    }

    @Test
    public void cancelStopsTheCopy() throws Exception {
        write(new File(ut1, "a.txt"), "new");
        write(new File(ut1, "bb.txt"), "new");
        write(new File(stick, "a.txt"), "old");
        startWithStick();
        run(0);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.checkBox) != null);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ProgressBarProcess progress = (ProgressBarProcess) activity.getSupportFragmentManager().findFragmentByTag("USBExport");
        ((android.app.AlertDialog) progress.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("USBExport") == null);
        assertFalse(new File(stick, "bb.txt").exists());
        assertEquals(prompt, ShadowDialog.getLatestDialog());   // no result dialog after a cancel (99)
    }

    @Test
    public void backupOperationLogAndLogsGoToTheStick() throws Exception {
        // The constants are joined to the folder path by string concatenation, not as child names.
        write(new File(files + CommonConst.SOFTWARE_BACKUP_DIR_PATH, "rom/backup.img"), "image");
        write(new File(files + CommonConst.OPRT_LOG_DIR_NAME, "oprt.log"), "operation");
        write(new File(files + CommonConst.LOG_DIR_NAME, "app.dat"), "log");
        // The log export must copy app.dat and leave note.txt behind.
        write(new File(files + CommonConst.LOG_DIR_NAME, "note.txt"), "not a log");
        startWithStick();
        // Each operation waits for its result dialog before the next starts, so the copies never
        // overlap and each run finds a fresh dialog.
        run(R.id.item_usb_backup);
        waitForResult();
        run(R.id.item_usb_oprt_log);
        waitForResult();
        run(R.id.item_usb_log);
        waitForResult();
        // The backup keeps its rom subfolder on the stick, while the operation log and the logs
        // land at its root.
        assertEquals("image", read(new File(stick, "rom/backup.img")));
        assertEquals("operation", read(new File(stick, "oprt.log")));
        assertEquals("log", read(new File(stick, "app.dat")));
        assertFalse(new File(stick, "note.txt").exists());
    }
}
