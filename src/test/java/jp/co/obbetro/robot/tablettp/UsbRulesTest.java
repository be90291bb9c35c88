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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
    private ActivityController<MainActivity> controller;

    @Test
    public void externalStorageIsATreeOnAVolumeId() {
        assertTrue(CommonUtil.isExternalStorage(Uri.parse("content://com.android.externalstorage.documents/tree/986A-0003%3Adir")));
        assertFalse(CommonUtil.isExternalStorage(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload")));
        assertFalse(CommonUtil.isExternalStorage(Uri.parse("content://com.android.externalstorage.documents/tree/12G4-5678%3A")));
    }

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
        devices.remove("stick");
        devices.put("stick", UsbStick.device());
        assertTrue(CommonUtil.hasUsbMassStorage(devices));
    }

    /** Copies folder d into its own d/sub, locally and on the stick: the new copy is not copied into. */
    @Test
    public void copyIntoItselfStopsAtTheNewCopy() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            File local = Files.createTempDirectory("local").toFile();
            File stick = Files.createTempDirectory("stick").toFile();
            for (File root : new File[]{local, stick}) {
                new File(root, "d/sub").mkdirs();
                Files.write(new File(root, "d/x.txt").toPath(), "x".getBytes());
            }
            Uri tree = UsbStick.mount(controller.get(), stick);
            int[] results = new int[2];
            copy(0, results).execute(CommonConst.FILE_CTRL_TYPE.CP_FILE_TO_FILE, new File(local, "d/sub"), local, dirs("d"), null, null);
            copy(1, results).execute(CommonConst.FILE_CTRL_TYPE.CP_DOC_TO_DOC, UsbStick.ROOT_DOC_ID + "d/sub",
                    UsbStick.ROOT_DOC_ID, dirs("d"), null, tree);
            UsbOperationTest.waitFor(() -> results[0] != 0 && results[1] != 0);
            assertEquals(Arrays.asList(CommonConst.FILE_CTRL_RESULT_SUCCESS, CommonConst.FILE_CTRL_RESULT_SUCCESS),
                    Arrays.asList(results[0], results[1]));
            for (File root : new File[]{local, stick}) {
                assertTrue(new File(root, "d/sub/d/x.txt").exists());
                assertTrue(new File(root, "d/sub/d/sub").isDirectory());
                assertFalse(new File(root, "d/sub/d/sub/d").exists());
            }
        } finally {
            controller.pause().stop().destroy();
        }
    }

    private FileControlUtil copy(int index, int[] results) {
        FileControlUtil util = new FileControlUtil(controller.get());
        util.setOnCallBack(new FileControlUtil.CallBackTask() {
            @Override
            public void CallBack(int result) {
                results[index] = result;
            }
        });
        return util;
    }

    private static ArrayMap<String, List<String>> dirs(String name) {
        ArrayMap<String, List<String>> map = new ArrayMap<>();
        map.put("Directory", Collections.singletonList(name));
        map.put("File", Collections.emptyList());
        return map;
    }
}
