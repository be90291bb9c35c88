/*
 * Checks under Robolectric the rules behind the USB jobs. It covers which document-tree URIs count
 * as external storage, how mass storage is found among attached devices, and whether a password
 * archive reports being written. It also covers how FileControlUtil copy and delete runs end:
 * copying a folder into itself, cancelling at a prompt, a source folder vanishing, and a failed
 * delete on the stick. Each job reports through a callback into one slot of an int array, and the
 * test polls with UsbOperationTest.waitFor until that slot is non-zero, so zero means no result
 * yet. Overwrite prompts are found through ShadowDialog and answered with UsbOperationTest.answer.
 */
package jp.co.obbetro.robot.tablettp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.net.Uri;

import androidx.collection.ArrayMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.co.obbetro.robot.tablettp.stubs.UsbStick;

/** The rules the USB jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UsbRulesTest {
    /**
     * The activity that every FileControlUtil here is built on; copy() creates it on first use so
     * that later jobs in the same test share it.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // copyIntoItselfStopsAtTheNewCopy destroys the activity in its own finally block, so the
        // isDestroyed check keeps it from being destroyed twice.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void externalStorageIsATreeOnAVolumeId() {
        // Only the first URI is accepted: its tree names a volume id, while the second names the
        // primary volume and the third has an id containing a letter outside A to F.
        assertTrue(CommonUtil.isExternalStorage(Uri.parse("content://com.android.externalstorage.documents/tree/986A-0003%3Adir")));
        assertFalse(CommonUtil.isExternalStorage(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload")));
        assertFalse(CommonUtil.isExternalStorage(Uri.parse("content://com.android.externalstorage.documents/tree/12G4-5678%3A")));
    }

    /**
     * One configuration with one interface, so mass storage can be signalled either by the device
     * class or by the interface class alone; the serial reader always returns "s".
     */
    private static UsbDevice device(String name, int deviceClass, int interfaceClass) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "if", interfaceClass, 6, 80)});
        return new UsbDevice.Builder(name, 1, 2, deviceClass, 0, 0, "m", "p", "1", new UsbConfiguration[]{configuration},
                "s", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "s";
            }
        });
    }

    @Test
    public void massStorageByDeviceClassOrByInterface() {
        HashMap<String, UsbDevice> devices = new HashMap<>();
        assertFalse(CommonUtil.hasUsbMassStorage(devices));
        devices.put("hid", device("hid", UsbConstants.USB_CLASS_PER_INTERFACE, UsbConstants.USB_CLASS_HID));
        assertFalse(CommonUtil.hasUsbMassStorage(devices));
        devices.put("stick", device("stick", UsbConstants.USB_CLASS_PER_INTERFACE, UsbConstants.USB_CLASS_MASS_STORAGE));
        assertTrue(CommonUtil.hasUsbMassStorage(devices));
        // The first stick is removed before UsbStick.device() is added, so the last assertion
        // rests on that device alone.
        devices.remove("stick");
        devices.put("stick", UsbStick.device());
        assertTrue(CommonUtil.hasUsbMassStorage(devices));
    }

    /** Copies folder d into its own d/sub, locally and on the stick: the new copy is not copied into. */
    @Test
    public void copyIntoItselfStopsAtTheNewCopy() throws Exception {
        // Built here rather than in copy() so the stick can be mounted on the activity before
        // either job starts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            File local = Files.createTempDirectory("local").toFile();
            File stick = Files.createTempDirectory("stick").toFile();
            // The same tree, d with a file x.txt and an empty folder sub, is made on both sides so
            // the local and document copies can be compared.
            for (File root : new File[]{local, stick}) {
                new File(root, "d/sub").mkdirs();
                Files.write(new File(root, "d/x.txt").toPath(), "x".getBytes());
            }
            Uri tree = UsbStick.mount(controller.get(), stick);
            int[] results = new int[2];
            // The destination comes first, then the source root and the selection, so folder d of
            // local is copied into d/sub.
            copy(0, results).execute(CommonConst.FILE_CTRL_TYPE.CP_FILE_TO_FILE, new File(local, "d/sub"), local, dirs("d"), null, null);
            copy(1, results).execute(CommonConst.FILE_CTRL_TYPE.CP_DOC_TO_DOC, UsbStick.ROOT_DOC_ID + "d/sub",
                    UsbStick.ROOT_DOC_ID, dirs("d"), null, tree);
            // The two jobs may end in any order, so the test waits until both slots are set.
            UsbOperationTest.waitFor(() -> results[0] != 0 && results[1] != 0);
            assertEquals(Arrays.asList(CommonConst.FILE_CTRL_RESULT_SUCCESS, CommonConst.FILE_CTRL_RESULT_SUCCESS),
                    Arrays.asList(results[0], results[1]));
            for (File root : new File[]{local, stick}) {
                assertTrue(new File(root, "d/sub/d/x.txt").exists());
                assertTrue(new File(root, "d/sub/d/sub").isDirectory());
                // If the fresh copy of d were copied again, this third level of d would exist.
                assertFalse(new File(root, "d/sub/d/sub/d").exists());
            }
        } finally {
            // Destroying here even on failure matters because tearDown skips an activity that is
            // already destroyed.
            controller.pause().stop().destroy();
        }
    }

    /** A password archive of a folder's files says whether it was written. */
    @Test
    public void passwordArchiveReportsWhetherItWasWritten() throws Exception {
        File dir = Files.createTempDirectory("logs").toFile();
        Files.write(new File(dir, "a.log").toPath(), "a".getBytes());
        // The first target is in a new writable folder; the second lies under the regular file
        // a.log, so the archive cannot be created and false is expected.
        assertTrue(CommonUtil.createPasswordFile(dir, Files.createTempDirectory("zip") + "/logs.zip", "pw"));
        assertFalse(CommonUtil.createPasswordFile(dir, dir + "/a.log/logs.zip", "pw"));
    }

    /** Folders d and e are on both sides; the run is cancelled at d's prompt, then d is skipped. */
    @Test
    public void cancelAtAPromptEndsTheRunWithoutAskingAgain() throws Exception {
        File src = Files.createTempDirectory("src").toFile();
        File dest = Files.createTempDirectory("dest").toFile();
        // Both folders exist on both sides with different contents, so each one raises an
        // overwrite prompt.
        for (String name : new String[]{"d", "e"}) {
            UsbOperationTest.write(new File(src, name + "/x.txt"), "new");
            UsbOperationTest.write(new File(dest, name + "/x.txt"), "old");
        }
        int[] results = new int[1];
        FileControlUtil util = copy(0, results);
        util.execute(CommonConst.FILE_CTRL_TYPE.CP_FILE_TO_FILE, dest, src, dirs("d", "e"), null, null);
        waitForPrompt();
        // The cancel arrives while d's prompt is up; answering that prompt afterwards must end the
        // run rather than move on to e.
        util.cancel();
        UsbOperationTest.answer(false, false);
        assertEquals(CommonConst.FILE_CTRL_RESULT_CANCEL, result(results));
        // e still holding "old" shows that the run never reached e after the cancel.
        assertEquals("old", UsbOperationTest.read(new File(dest, "e/x.txt")));
    }

    /** d/sub is on both sides; the source d/sub is removed while its prompt is up. */
    @Test
    public void aFolderGoneDuringTheCopyFailsIt() throws Exception {
        File src = Files.createTempDirectory("src").toFile();
        File dest = Files.createTempDirectory("dest").toFile();
        UsbOperationTest.write(new File(src, "d/sub/x.txt"), "x");
        new File(dest, "d/sub").mkdirs();
        int[] results = new int[1];
        copy(0, results).execute(CommonConst.FILE_CTRL_TYPE.CP_FILE_TO_FILE, dest, src, dirs("d"), null, null);
        waitForPrompt();
        // Each of d and its sub folder raises its own prompt, and sub's prompt appears only after
        // d's is answered.
        UsbOperationTest.answer(true, false);   // d
        waitForPrompt();
        // The assertion makes sure the source folder is really gone before its prompt is answered.
        assertTrue(FileUtil.deleteRecursive(new File(src, "d/sub")));
        UsbOperationTest.answer(true, false);   // sub
        assertEquals(CommonConst.FILE_CTRL_RESULT_FAILED, result(results));
    }

    /** Of two stick files to delete the first is already gone: the run fails. */
    @Test
    public void aFailedDeleteOnTheStickIsNotHiddenByALaterOne() throws Exception {
        File stick = Files.createTempDirectory("stick").toFile();
        // Only b.txt exists on the stick; gone.txt, listed first, is missing.
        UsbOperationTest.write(new File(stick, "b.txt"), "b");
        ArrayMap<String, List<String>> map = new ArrayMap<>();
        map.put("File", Arrays.asList("gone.txt", "b.txt"));
        int[] results = new int[1];
        // Calling copy() first also creates the activity, which the next line needs for
        // controller.get().
        FileControlUtil util = copy(0, results);
        util.execute(CommonConst.FILE_CTRL_TYPE.DEL_DOC, UsbStick.ROOT_DOC_ID, map, UsbStick.mount(controller.get(), stick));
        assertEquals(CommonConst.FILE_CTRL_RESULT_FAILED, result(results));
    }

    private static int result(int[] results) throws InterruptedException {
        // Blocks until the callback has written a non-zero result.
        UsbOperationTest.waitFor(() -> results[0] != 0);
        return results[0];
    }

    private static void waitForPrompt() throws InterruptedException {
        // Only a dialog that is showing and holds R.id.checkBox counts as a prompt, so other
        // dialogs do not end the wait.
        UsbOperationTest.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.checkBox) != null);
    }

    /** A FileControlUtil of a running MainActivity that puts its result at results[index]. */
    private FileControlUtil copy(int index, int[] results) {
        // Created only once, so every job in a test runs on the same activity.
        if (controller == null) {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
        }
        FileControlUtil util = new FileControlUtil(controller.get());
        util.setOnCallBack(new FileControlUtil.CallBackTask() {
            @Override
            public void CallBack(int result) {
                results[index] = result;
            }
        });
        return util;
    }

    /**
     * A selection in the form execute takes: the named folders under "Directory" and no files
     * under "File".
     */
    private static ArrayMap<String, List<String>> dirs(String... names) {
        ArrayMap<String, List<String>> map = new ArrayMap<>();
        map.put("Directory", Arrays.asList(names));
        map.put("File", Collections.emptyList());
        return map;
    }
}
