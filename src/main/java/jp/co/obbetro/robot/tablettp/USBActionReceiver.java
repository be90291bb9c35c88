/*
 * Tracks whether a USB device is attached and shares that state as a boolean flag. onReceive
 * updates the flag from attach and detach broadcasts that carry a device, then re-broadcasts it
 * under the "UPDATE_ACTION" action with the USB-attached state kind. initUSBConnectionState sets
 * the flag at startup from the devices already present. When it finds USB storage, it switches the
 * activity's UI on the main thread. isUSBAttached returns the current flag.
 */
package jp.co.obbetro.robot.tablettp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

import jp.co.obbetro.robot.tablettp.filer.FileOperationFragment;

/**
 * USBデバイスの接続状態変化を監視するBroadcast Receiver
 */
public class USBActionReceiver extends BroadcastReceiver {
    /**
     * Starts false. initUSBConnectionState can only set it to true, while onReceive sets it both
     * ways.
     */
    private boolean isUSBAttached = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        final Object device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // A broadcast without a device extra ends here, so the flag stays the same and nothing is
        // sent.
        if (device == null) return;

        final String action = intent.getAction();
        Log.d("[USB receiver]", "onReceive:" + action);
        if (action == null) return;

        // Any other action keeps the flag as it is, but the flag is still re-broadcast below.
        if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            isUSBAttached = false;
        } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
            isUSBAttached = true;
        }

        // USB接続状態を通知する
        Intent sendIntent = new Intent();
        sendIntent.putExtra("stateKind", CommonConst.STATEKIND_USB_ATTACHED);
        sendIntent.putExtra("stateValue", isUSBAttached);
        sendIntent.setAction("UPDATE_ACTION");
        context.sendBroadcast(sendIntent);
    }

    /**
     * USB接続状態を判定する。
     * USBデバイスが接続され、取り外し可能なストレージがあれば存在すると考える
     *
     * @param context Activity
     */
    public void initUSBConnectionState(Context context) {
        final String TAG = "[isConnectUSB]";
        Log.d(TAG, "Find USB device and check removable.");

        // Find USB devices
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) return;
        final HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        // If there is no manager or no device, the flag keeps its previous value and no UI change
        // happens.
        if (deviceList == null || deviceList.isEmpty()) {
            Log.w(TAG, "USB device not found.");
            return;
        }

        // Check Removable
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Android 10以前ではUsbMassStorageクラスの情報を使用しない。
            // 外部ストレージのうち取り外し可能なものをUSBメモリと判定する。
            for (File externalFilesDir : context.getExternalFilesDirs(null)) {
                // getExternalFilesDirs()で取得したファイル配列の中から取り外し可能なものを検索
                if (externalFilesDir == null) continue;
                if (Environment.isExternalStorageRemovable(externalFilesDir)) {
                    this.isUSBAttached = true;
                    Log.i(TAG, "USB device found for Android 10 and earlier..");
                    break;
                }
            }
        } else {
            // Android 11以降でのチェック
            this.isUSBAttached = CommonUtil.hasUsbMassStorage(deviceList);
        }

        // Change Look
        if (this.isUSBAttached) {
            // Posting to the main looper lets the toast and fragment work run even when this
            // method is called off the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                // on UI Thread
                Toast.makeText(context, R.string.notify_usb_enable,
                        Toast.LENGTH_SHORT).show();
                // The context passed in must be a MainActivity, or this cast throws
                // ClassCastException when the posted task runs.
                MainActivity activity = (MainActivity) context;
                activity.showUsbRelatedMenu();

                FileOperationFragment fragment = (FileOperationFragment)
                        activity.getSupportFragmentManager()
                                .findFragmentByTag("FileOperation");
                // The document tree request is only opened when no fragment tagged "FileOperation"
                // is showing yet.
                if (fragment == null) {
                    activity.showOperation(CommonConst.OPEN_DOCUMENT_TREE_REQUEST_UT1_TO_USB);
                }
            });
        }
    }

    public boolean isUSBAttached() {
        return isUSBAttached;
    }
}
