/*
 * Builds a settings dialog with two switches whose states persist as booleans in the "appSetting"
 * shared preferences. The start-up switch starts or stops AutoLaunchService. If overlay drawing is
 * not permitted on API above 28, turning that switch on first shows a prompt that opens the system
 * overlay-permission screen and starts watching the overlay app-op; when the user returns, the
 * result callback turns the switch back off if permission is still missing. The keep-screen switch
 * adds or clears FLAG_KEEP_SCREEN_ON on the host activity's window, adding it only while the
 * battery is charging or full. onDestroy dismisses the prompt and stops the app-op watch.
 */
package jp.co.obbetro.robot.tablettp;

import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

public class AppSetting extends DialogFragment {

    /**
     * Kept as a field so the prompt's cancel button and the activity-result callback can turn it
     * off after onCreateDialog has returned.
     */
    private SwitchCompat appStartUpSw;
    /**
     * Held so that a repeated toggle or onDestroy can dismiss a prompt that is still showing.
     */
    private AlertDialog floatSettingDialog;
    /**
     * Set only when the user chooses to open the overlay setting; null means no watcher is
     * registered, which onDestroy checks before unregistering.
     */
    private AppOpsManager appOpsManager;

    /**
     * Runs when the overlay app-op changes; for this app's own package it brings MainActivity
     * forward, where CLEAR_TOP with SINGLE_TOP clears activities above an existing instance and
     * reuses it, so the user is taken back from the system settings screen.
     */
    private final AppOpsManager.OnOpChangedListener onOpChangedListener = (op, packageName) -> {
        if(requireContext().getPackageName().equals(packageName)) {
            Intent intent = new Intent(requireContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            requireContext().startActivity(intent);
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        @SuppressLint("InflateParams")
        View settingView = requireActivity().getLayoutInflater().inflate(R.layout.tp_app_settings_dialog, null);

        appStartUpSw = settingView.findViewById(R.id.appAutoStartUpSwitch);
        // The saved flag alone does not turn the switch on: overlay drawing must also be allowed,
        // which is assumed on API 28 and lower. For example, a saved true with the permission
        // revoked on API 30 shows the switch off.
        if(CommonUtil.getAppSettingFlg(requireContext(), "startUpSwitch", false)) {
            appStartUpSw.setChecked(Settings.canDrawOverlays(requireContext()) || Build.VERSION.SDK_INT <= 28);
        }else {
            appStartUpSw.setChecked(false);
        }
        // The flag is saved before the permission check, so it reads true while the prompt is
        // open; cancel or a failed grant writes false again.
        appStartUpSw.setOnCheckedChangeListener((buttonView, isChecked) -> {

            saveAppSettingFlg("startUpSwitch", isChecked);
            if(isChecked) {
                // 権限設定チェック
                if(!(Settings.canDrawOverlays(requireContext()) || Build.VERSION.SDK_INT <=  28)) {
                    // A prompt from an earlier toggle may still be open; dismissing it keeps only
                    // one on screen.
                    if (floatSettingDialog != null && floatSettingDialog.isShowing()) {
                        floatSettingDialog.dismiss();
                    }
                    floatSettingDialog = new AlertDialog.Builder(requireContext())
                            .setMessage(R.string.dialog_floating_msg)
                            .setNegativeButton(R.string.dialog_btn_cancel, (dialogInterface, which) -> {
                                // Turning the switch off re-enters this listener with isChecked
                                // false, which saves false and stops the service.
                                appStartUpSw.setChecked(false);
                                saveAppSettingFlg("startUpSwitch", false);
                            })
                            .setPositiveButton(R.string.dialog_btn_setup, (dialogInterface, which) -> {
                                Uri uri = Uri.parse("package:" + requireContext().getPackageName());
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
                                // The launcher's callback runs when the user comes back from the
                                // settings screen; the app-op watcher registered next also brings
                                // MainActivity forward as soon as the grant changes.
                                settingResultLauncher.launch(intent);
                                appOpsManager = (AppOpsManager) requireContext().getSystemService(Context.APP_OPS_SERVICE);
                                appOpsManager.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, requireContext().getPackageName(), onOpChangedListener);
                            })
                            .setCancelable(false)
                            .create();
                    floatSettingDialog.show();
                }else {
                    // Permission is present or not needed, so the service starts at once.
                    startForegroundService();
                }
            }else {
                stopForegroundService();
            }
        });

        // Defaults to on when no flag has been saved yet.
        SwitchCompat swAppKeepScreen = settingView.findViewById(R.id.appKeepScreenSwitch);
        swAppKeepScreen.setChecked(CommonUtil.getAppSettingFlg(requireContext(), "keepScreenSwitch", true));
        swAppKeepScreen.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                // Registering a null receiver for the sticky battery broadcast only returns the
                // last battery intent, without subscribing. When the status is discharging, the
                // switch is still saved as on, but the window flag is not added now.
                Intent batteryStatus = requireContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int chargeStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

                if(chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING || chargeStatus == BatteryManager.BATTERY_STATUS_FULL) {
                    requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }else {
                requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            saveAppSettingFlg("keepScreenSwitch", isChecked);

        });

        // The close button's handler is empty; AlertDialog closes itself on any button press.
        return new AlertDialog.Builder(requireActivity())
                .setView(settingView)
                .setPositiveButton(R.string.dialog_update_app_button_close, (dialog, which) -> {

                })
                .create();
    }

    /**
     * Writes a single boolean with apply, which commits in the background; the keys used here are
     * startUpSwitch and keepScreenSwitch.
     */
    private void saveAppSettingFlg(String key, boolean value) {
        SharedPreferences pref = requireContext().getSharedPreferences("appSetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(floatSettingDialog != null && floatSettingDialog.isShowing()) {
            floatSettingDialog.dismiss();
        }
        if(appOpsManager != null) {
            appOpsManager.stopWatchingMode(onOpChangedListener);
        }
    }

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment is created. The result code is ignored; only the current overlay permission
     * decides. appOpsManager has already been set by the prompt's setup button, which is what
     * launched this.
     */
    private final ActivityResultLauncher<Intent> settingResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if(!Settings.canDrawOverlays(requireContext())) {
            // 権限設定失敗したら、スイッチをOFFしておく。
            appStartUpSw.setChecked(false);
            saveAppSettingFlg("startUpSwitch", false);
        }
        appOpsManager.stopWatchingMode(onOpChangedListener);
    });

    /**
     * ForegroundServiceを開始する。
     */
    private void startForegroundService() {
        // startForegroundService needs API 26 or higher, and the started service must call
        // startForeground soon afterwards, which AutoLaunchService.onStartCommand does.
        Intent intent = new Intent(requireContext(), AutoLaunchService.class);
        requireActivity().startForegroundService(intent);
    }

    private void stopForegroundService() {
        Intent intent = new Intent(requireContext(), AutoLaunchService.class);
        requireActivity().stopService(intent);
    }
}
