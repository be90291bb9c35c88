/*
 * Shows the robot controller's pendant page in a WebView and ties the controller link to the
 * tablet's USB, file, update and voice features. At start it reads cached data and starts
 * UDPCommunication on its own thread, then polls every 500 ms until that object reports the robot
 * started; then it loads the page over HTTP and refreshes version, order and app-version data.
 * UDPCommunication calls back into the public methods to show splash and progress, switch between
 * boot mode and normal connection, and start the FTP and TFTP servers. Drawer items open the
 * manual list, the ROM zip picker, settings, voice windows and a USB copy dialog. That dialog's
 * run button stays disabled until onActivityResult stores the picked folder in operationTreeUri;
 * file copies and ROM unzips report through the single shared progressBarProcess.
 */
package jp.co.obbetro.robot.tablettp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.apache.commons.net.tftp.TFTPServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jp.co.obbetro.robot.tablettp.filer.FileOperationFragment;
import jp.co.obbetro.robot.tablettp.logging.MultipleLogging;
import jp.co.obbetro.robot.tablettp.manual.ManualConst;
import jp.co.obbetro.robot.tablettp.manual.ManualListFragment;
import jp.co.obbetro.robot.tablettp.manual.ManualUtil;
import jp.co.obbetro.robot.tablettp.roboguide.ROBOGUIDEConnection;

/**
 * The teach pendant screen: shows the controller's pendant page and joins the parts that talk to
 * the controller (UDP start-up protocol, FTP/TFTP servers, HTTP reads), the USB stick, the
 * manuals, the simulator connection and voice commands.
 */
public class MainActivity extends AppCompatActivity {

    /** The app's settings file, shared with AppSetting and CommonUtil.getAppSettingFlg. */
    static final String APP_SETTING = "appSetting";
    /**
     * Keys inside the APP_SETTING preferences; onCreate reads them with the defaults
     * CommonConst.ROBOT_CTRL_IP_ADDRESS, port "80" and debug dump off.
     */
    static final String KEY_CTRL_ADDRESS = "controllerAddress";
    static final String KEY_CTRL_PORT = "controllerPort";
    static final String KEY_DEBUG_DUMP = "debugDump";

    /**
     * Paths on the controller's web server; ctrlUrl prefixes each with scheme, address and port,
     * while startConnRG joins the page path to another address without a port.
     */
    private static final String PENDANT_PAGE_PATH = "/frh/irprog/irprog.stm";
    private static final String CTRL_VERSION_PATH = "/frh/irprog/version.stm";
    private static final String ORDER_INFO_PATH = "/MD/ORDERFIL.DAT";
    /**
     * Asks the controller for a system variable; connectController compares the answer with
     * BuildConfig.VERSION_NAME to decide on an app update.
     */
    private static final String APP_VERSION_PATH = "/frh/irprog/sysvar.stm?name=$TABLETTP_VERSION";
    private static final String SOFTWARE_UPDATE_PATH = "/frh/irprog/softupdate.stm";
    /**
     * Port the TFTP server listens on once startTFTPServer has run.
     */
    private static final int TFTP_PORT = 6969;
    /**
     * Delay in milliseconds between checks of udp.isRobotStarted before the first connection.
     */
    private static final int READY_CHECK_INTERVAL = 500;

    /**
     * Read once in onCreate and kept as strings because they are only joined into URLs and handed
     * to AppUpdater.
     */
    private String ctrlAddress;
    private String ctrlPort;

    private WebView webView;
    private TextView loadingText;
    private View splashScreen;
    private TextView splashMsg;
    private ProgressBar updateBar;
    private TextView remainTime;
    private TextView bootScreenText;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    private UDPCommunication udp;
    private IrprogFTPServer ftpServer;
    /**
     * Set true on the first startFTPServer call and never cleared, so the FTP server is started at
     * most once per activity.
     */
    private boolean ftpStarted = false;
    private TFTPServer tftpServer;
    private boolean tftpCommunicated = false;
    private ROBOGUIDEConnection rgConnection;
    /**
     * True while the WebView shows the page from the address given to startConnRG; loadPendantPage
     * clears it, and onPageFinished checks it.
     */
    private boolean rgConnecting = false;
    private VoiceRecognition voiceRecognition;
    /**
     * Whether the page script wants recognition running; restartRecord restarts only while it is
     * true, and a denied microphone permission or stopVoiceRecogn clears it.
     */
    private boolean voiceRecognOn = false;
    private USBActionReceiver usbActionReceiver;
    private BroadcastReceiver usbStateReceiver;
    private BroadcastReceiver scoStateReceiver;
    /**
     * True between onResume and onPause.
     */
    private boolean isForeground = false;
    /**
     * While true, connectController skips loading the pendant page but still runs its three HTTP
     * reads.
     */
    private boolean bootMode = false;
    /**
     * F1, F2 and F5 keys currently held down, kept across key events so combinations can be
     * detected.
     */
    private final Set<Integer> pressedKeys = new HashSet<>();
    /**
     * Runs the ready poll on the main thread; onDestroy removes all its pending callbacks.
     */
    private final Handler readyHandler = new Handler(Looper.getMainLooper());

    /**
     * Shared by file copy and ROM unzip, and null while neither is shown; the updateProgress
     * methods check for null, so late progress reports after a callback are dropped.
     */
    private ProgressBarProcess progressBarProcess;
    private AlertDialog operationDialog;
    private TextView operationDirName;
    private Button operationRunBtn;
    /**
     * Folder picked for the open USB dialog; showOperation resets it and onActivityResult fills
     * it.
     */
    private Uri operationTreeUri;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made each time (it holds the context putText writes under) but installed once per process:
        // a restarted activity must not chain a second handler (each crash would be logged twice).
        CustomUncaughtExceptionHandler crashHandler = new CustomUncaughtExceptionHandler(getApplicationContext());
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomUncaughtExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
        setContentView(R.layout.activity_main);

        SharedPreferences setting = getSharedPreferences(APP_SETTING, Context.MODE_PRIVATE);
        // Missing settings fall back to the default controller address and port "80".
        ctrlAddress = setting.getString(KEY_CTRL_ADDRESS, CommonConst.ROBOT_CTRL_IP_ADDRESS);
        ctrlPort = setting.getString(KEY_CTRL_PORT, "80");
        // Copies the stored debug switch into a static flag that other code reads through
        // CommonUtil.
        CommonUtil.isDebugDump = setting.getBoolean(KEY_DEBUG_DUMP, false);

        // Loads what was stored from earlier runs so the data is available before
        // connectController refreshes it from the controller.
        CommonUtil.loadControllerVersionInfo(this);
        CommonUtil.loadOrderData(this);
        // The UT1 folder is the default local side of USB operations; mkdirs does nothing when it
        // already exists.
        new File(getExternalFilesDir(null), CommonConst.UT1_DIR_NAME).mkdirs();

        webView = findViewById(R.id.webView);
        loadingText = findViewById(R.id.loadingText);
        splashScreen = findViewById(R.id.splash_screen);
        splashMsg = findViewById(R.id.splashMsg);
        updateBar = findViewById(R.id.updateBar);
        remainTime = findViewById(R.id.remainTime);
        bootScreenText = findViewById(R.id.bootScreenText);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        // The drawer is closed before the chosen action runs, so dialogs and fragments open over a
        // closed drawer.
        navigationView.setNavigationItemSelectedListener(item -> {
            drawerLayout.closeDrawers();
            onDrawerItem(item.getItemId());
            return true;
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                loadingText.setText("");
                loadingText.setVisibility(View.GONE);
                // A page that finishes loading while rgConnecting is true makes this activity call
                // rgConnection.cancelPoorRGConn.
                if (rgConnecting) {
                    rgConnection.cancelPoorRGConn();
                }
            }
        });
        // Exposes VoiceApi to the script of every page this WebView loads as the global object
        // tabletVoice.
        webView.addJavascriptInterface(new VoiceApi(), "tabletVoice");

        udp = new UDPCommunication(ctrlAddress, this);
        // UDPCommunication runs on its own thread; onDestroy stops it with stopRunning and
        // destroy.
        new Thread(udp).start();
        ftpServer = new IrprogFTPServer();
        rgConnection = new ROBOGUIDEConnection(this);
        voiceRecognition = new VoiceRecognition(this, webView);

        usbActionReceiver = new USBActionReceiver();
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered here and unregistered in onDestroy; each registerReceiver call in this class
        // needs a matching unregister.
        registerReceiver(usbActionReceiver, usbFilter);
        usbStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only "UPDATE_ACTION" broadcasts whose stateKind is STATEKIND_USB_ATTACHED
                // matter; stateValue true means attached and false means detached.
                if (intent.getIntExtra("stateKind", -1) != CommonConst.STATEKIND_USB_ATTACHED) {
                    return;
                }
                FileOperationFragment fileOpe = (FileOperationFragment) getSupportFragmentManager()
                        .findFragmentByTag(CommonConst.FILE_OPERATION_TAG);
                if (intent.getBooleanExtra("stateValue", false)) {
                    usbActionReceiver.initUSBConnectionState(MainActivity.this);
                    if (fileOpe != null) {
                        fileOpe.detectedUsb();
                    }
                } else {
                    // Detaching hides the USB menu group, which showUsbRelatedMenu makes visible
                    // again.
                    navigationView.getMenu().setGroupVisible(R.id.group_usb, false);
                    if (fileOpe != null) {
                        fileOpe.clearUsbRoot();
                    }
                }
            }
        };
        registerReceiver(usbStateReceiver, new IntentFilter("UPDATE_ACTION"));
        // Checks the USB state once at launch instead of waiting for the first broadcast.
        usbActionReceiver.initUSBConnectionState(this);

        // From Android 12, BLUETOOTH_CONNECT is a runtime permission; until it is granted the SCO
        // receiver is not registered and scoStateReceiver stays null, which onDestroy checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    CommonConst.PERMISSIONS_REQUEST_BLUETOOTH_CONNECT);
        } else {
            registerScoReceiver();
        }

        if (CommonUtil.getAppSettingFlg(this, "keepScreenSwitch", true)) {
            // Registering with a null receiver returns the last sticky battery broadcast without
            // subscribing to new ones.
            Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int chargeStatus = batteryStatus == null ? -1 : batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // The screen is kept on only if the tablet was charging or full at launch; later
            // changes in charging are not checked here.
            if (chargeStatus == BatteryManager.BATTERY_STATUS_CHARGING || chargeStatus == BatteryManager.BATTERY_STATUS_FULL) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        startAutoLaunchService();

        loadingText.setText(R.string.dialog_check_ready);
        // The first check runs at once, then the runnable reposts itself every
        // READY_CHECK_INTERVAL ms; it stops reposting after calling connectController, so the
        // connection happens once.
        readyHandler.post(new Runnable() {
            @Override
            public void run() {
                if (udp.isRobotStarted()) {
                    connectController();
                } else {
                    readyHandler.postDelayed(this, READY_CHECK_INTERVAL);
                }
            }
        });
    }

    /** AppSetting brings this activity back (CLEAR_TOP|SINGLE_TOP) once the overlay permission changed. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Rechecks the start-up service when the activity is brought back after the overlay
        // permission changed.
        startAutoLaunchService();
    }

    private void startAutoLaunchService() {
        // Needs the startUpSwitch setting on (default off) and either the overlay permission or
        // API level 28 or lower.
        if (CommonUtil.getAppSettingFlg(this, "startUpSwitch", false)
                && (Settings.canDrawOverlays(this) || Build.VERSION.SDK_INT <= 28)) {
            startForegroundService(new Intent(this, AutoLaunchService.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    @Override
    protected void onDestroy() {
        // Pending ready checks are removed first so connectController cannot run against a
        // torn-down activity.
        readyHandler.removeCallbacksAndMessages(null);
        udp.stopRunning();
        udp.destroy();
        ftpServer.destroyFTPServer();
        if (tftpServer != null) {
            tftpServer.shutdown();
        }
        unregisterReceiver(usbActionReceiver);
        unregisterReceiver(usbStateReceiver);
        if (scoStateReceiver != null) {
            unregisterReceiver(scoStateReceiver);
        }
        voiceRecognition.stopVoiceRecogn();
        rgConnection.cancelPoorRGConn();
        super.onDestroy();
    }

    public boolean isForeground() {
        return isForeground;
    }

    private String ctrlUrl(String path) {
        return "http://" + ctrlAddress + ":" + ctrlPort + path;
    }

    /** The controller answered the ready byte: read its data and show its pendant page. */
    private void connectController() {
        // In boot mode the pendant page is not loaded; the version, order and app-version reads
        // below run either way.
        if (!bootMode) {
            loadPendantPage();
        }

        HttpAsyncTask versionTask = new HttpAsyncTask();
        versionTask.setOnCallBack(new HttpAsyncTask.CallBackTask() {
            @Override
            public void CallBack(Boolean result) {
                if (!result) {
                    return;
                }
                // The reply holds two numbers separated by "#": for "9.30#12" it stores [9.3,
                // 12.0]. A reply without "#" or with a non-number is logged and the stored version
                // is left unchanged.
                String[] version = versionTask.getResponseStr().trim().split("#");
                try {
                    ArrayList<Double> versionInfo = new ArrayList<>();
                    versionInfo.add(Double.parseDouble(version[0]));
                    versionInfo.add(Double.parseDouble(version[1]));
                    CommonUtil.setControllerVersionInfo(MainActivity.this, versionInfo);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    CommonUtil.writeErrorText(e);
                }
            }
        });
        versionTask.execute(ctrlUrl(CTRL_VERSION_PATH), String.valueOf(CommonConst.HTTP_GET_CTRL_VERSION));

        HttpAsyncTask orderTask = new HttpAsyncTask();
        orderTask.setOnCallBack(new HttpAsyncTask.CallBackTask() {
            @Override
            public void CallBack(Boolean result) {
                if (result) {
                    // Saved first and then reloaded so the in-memory order data matches what was
                    // just written.
                    CommonUtil.saveOrderData(MainActivity.this, orderTask.getResponseStr());
                    CommonUtil.loadOrderData(MainActivity.this);
                }
            }
        });
        orderTask.execute(ctrlUrl(ORDER_INFO_PATH), String.valueOf(CommonConst.HTTP_GET_ORDER_INFO));

        HttpAsyncTask appVersionTask = new HttpAsyncTask();
        appVersionTask.setOnCallBack(new HttpAsyncTask.CallBackTask() {
            @Override
            public void CallBack(Boolean result) {
                // Any non-empty answer that differs from VERSION_NAME starts an update, whether
                // newer or older; an answer "2.1" against "2.0" asks AppUpdater for
                // "tablettp_2.1.zip".
                String appVersion = appVersionTask.getResponseStr().trim();
                if (result && !appVersion.isEmpty() && !appVersion.equals(BuildConfig.VERSION_NAME)) {
                    new AppUpdater(MainActivity.this, ctrlAddress, ctrlPort).update("tablettp_" + appVersion + ".zip");
                }
            }
        });
        appVersionTask.execute(ctrlUrl(APP_VERSION_PATH), String.valueOf(CommonConst.HTTP_GET_SYSTEM_VAL));
    }

    private void loadPendantPage() {
        // Always returns the WebView to the controller address and leaves the simulator connection
        // state, so onPageFinished no longer calls cancelPoorRGConn.
        rgConnecting = false;
        loadingText.setText(R.string.dialog_loading);
        loadingText.setVisibility(View.VISIBLE);
        webView.loadUrl(ctrlUrl(PENDANT_PAGE_PATH));
    }

    //region UDPCommunication
    public void displaySplash(String msg, int val, String time, byte bootMode, byte startMode) {
        splashScreen.setVisibility(View.VISIBLE);
        splashMsg.setText(msg);
        // A negative val means no progress is known, so the bar and remaining time are hidden and
        // only the message shows.
        if (val >= 0) {
            updateProgress(val, time);
        } else {
            updateBar.setVisibility(View.INVISIBLE);
            remainTime.setVisibility(View.INVISIBLE);
        }
    }

    public void updateProgress(int rate, String time) {
        updateBar.setVisibility(View.VISIBLE);
        updateBar.setProgress(rate);
        // A time made only of digits is shown through the minutes format, so "5" becomes the
        // formatted minute text; anything else, such as an empty string, is shown as is.
        String timeText = time.matches("\\d+") ? getString(R.string.dialog_copy_remain_time_min, time) : time;
        remainTime.setText(getString(R.string.splash_msg_remain_time).concat(" ").concat(timeText));
        remainTime.setVisibility(View.VISIBLE);
    }

    public void clearWebViewCache() {
        webView.clearCache(true);
    }

    public void bgConnectController() {
        // Reloads the pendant page without showing the loading text or resetting rgConnecting.
        webView.loadUrl(ctrlUrl(PENDANT_PAGE_PATH));
    }

    public void reconTabletUI() {
        splashScreen.setVisibility(View.GONE);
        updateBar.setVisibility(View.INVISIBLE);
        loadPendantPage();
    }

    public void startNormalConnect() {
        // Undoes startBootMode and displayBoot: clears bootMode, hides the boot text and splash,
        // shows the WebView and reloads the page.
        bootMode = false;
        bootScreenText.setVisibility(View.GONE);
        splashScreen.setVisibility(View.GONE);
        updateBar.setVisibility(View.INVISIBLE);
        webView.setVisibility(View.VISIBLE);
        loadPendantPage();
    }

    public void startBootMode() {
        // Stops any page load and hides loading and splash; the WebView stays visible until
        // displayBoot hides it.
        bootMode = true;
        webView.stopLoading();
        drawerLayout.closeDrawers();
        loadingText.setText("");
        loadingText.setVisibility(View.GONE);
        splashScreen.setVisibility(View.GONE);
    }

    public void displayBoot() {
        webView.setVisibility(View.INVISIBLE);
        bootScreenText.setVisibility(View.VISIBLE);
    }

    public void setBootScreenText(String text) {
        bootScreenText.setText(text);
    }

    public void setTftpCommunicatedFlag(boolean flag) {
        tftpCommunicated = flag;
    }

    public void startFTPServer(String subDir) {
        // ftpStarted blocks repeated calls, so later subDir values are ignored.
        if (ftpStarted) {
            return;
        }
        ftpStarted = true;
        // subDir is joined by string concatenation, so it must begin with a path separator to name
        // a folder under the app's external files directory.
        String home = getExternalFilesDir(null) + subDir;
        new File(home).mkdirs();
        ftpServer.initializeFTPServer(this, this, "", "", home);
    }

    public void startTFTPServer() {
        // A server that already exists is kept; if the constructor throws, tftpServer stays null
        // and a later call tries again.
        if (tftpServer != null) {
            return;
        }
        File home = new File(getExternalFilesDir(null), CommonConst.SOFTWARE_UPDATE_DIR_NAME);
        home.mkdirs();
        try {
            // Serves files for reading only from the software update folder, the same folder
            // unzipRom extracts ROM zips into.
            tftpServer = new TFTPServer(home, home, TFTP_PORT, TFTPServer.ServerMode.GET_ONLY, null, null);
        } catch (IOException e) {
            CommonUtil.writeErrorText(e);
        }
    }
    //endregion

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only F1, F2 and F5 are tracked; every down or up of one of them sends the current
        // combination to the controller, and the event still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_F1 || keyCode == KeyEvent.KEYCODE_F2 || keyCode == KeyEvent.KEYCODE_F5) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                pressedKeys.add(keyCode);
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                pressedKeys.remove(keyCode);
            }
            // F1+F2 is checked first, so holding F1, F2 and F5 together sends BOOT_KEY_F1F2;
            // releasing any key of a pair sends BOOT_KEY_NULL.
            if (pressedKeys.contains(KeyEvent.KEYCODE_F1) && pressedKeys.contains(KeyEvent.KEYCODE_F2)) {
                udp.setKeySwitch(1, CommonConst.BOOT_KEY_F1F2);
            } else if (pressedKeys.contains(KeyEvent.KEYCODE_F1) && pressedKeys.contains(KeyEvent.KEYCODE_F5)) {
                udp.setKeySwitch(1, CommonConst.BOOT_KEY_F1F5);
            } else {
                udp.setKeySwitch(1, CommonConst.BOOT_KEY_NULL);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void onDrawerItem(int itemId) {
        if (itemId == R.id.item_manual) {
            // Added over the whole content with a back stack entry, so Back removes the manual
            // list.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ManualListFragment(), ManualConst.MANUAL_LIST_TAG)
                    .addToBackStack(null)
                    .commit();
        } else if (itemId == R.id.item_roboguide) {
            checkRoboguideConn();
        } else if (itemId == R.id.item_rom_update) {
            // The picked zip returns through onActivityResult with OPEN_DOCUMENT_REQUEST_ROM_ZIP
            // and goes to unzipRom.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/zip");
            startActivityForResult(intent, CommonConst.OPEN_DOCUMENT_REQUEST_ROM_ZIP);
        } else if (itemId == R.id.item_app_setting) {
            new AppSetting().show(getSupportFragmentManager(), "AppSetting");
        } else if (itemId == R.id.item_usb_ut1_to_usb) {
            showOperation(CommonConst.OPEN_DOCUMENT_TREE_REQUEST_UT1_TO_USB);
        } else if (itemId == R.id.item_usb_to_ut1) {
            showOperation(CommonConst.OPEN_DOCUMENT_TREE_REQUEST_USB_TO_UT1);
        } else if (itemId == R.id.item_usb_manual) {
            showOperation(CommonConst.OPEN_DOCUMENT_TREE_REQUEST_MANUAL);
        } else if (itemId == R.id.item_usb_backup) {
            showOperation(CommonConst.OPEN_DOCUMENT_TREE_REQUEST_UPDATE_BACKUP);
        } else if (itemId == R.id.item_usb_oprt_log) {
            showOperation(CommonConst.OPEN_DOCUMENT_TREE_REQUEST_EXPORT_OPRT_LOG);
        } else if (itemId == R.id.item_usb_log) {
            showOperation(CommonConst.OPEN_DOCUMENT_TREE_REQUEST_LOG_TO_USB);
        } else if (itemId == R.id.item_file_ope) {
            showOperation(CommonConst.OPEN_DOCUMENT_TREE_REQUEST_FILE_OPE);
        } else if (itemId == R.id.item_voice_recognition) {
            voiceRecognition.showVoiceRecognWindow();
        } else if (itemId == R.id.item_voice_recognition_test) {
            voiceRecognition.showVoiceRecognTest();
        }
    }

    //region dialogs
    public void showHintDialog(int code) {
        int hint;
        // The update-app and unmount codes have their own hints; every other code, including all
        // USB operation codes, shows the same hint.
        if (code == CommonConst.OPEN_DOCUMENT_TREE_REQUEST_UPDATE_APP) {
            hint = R.string.hint_731;
        } else if (code == CommonConst.OPEN_DOCUMENT_TREE_REQUEST_UNMOUNT) {
            hint = R.string.hint_m998;
        } else {
            hint = R.string.hint_732;
        }
        new AlertDialog.Builder(this, R.style.DialogCustomTheme)
                .setMessage(hint)
                .setPositiveButton("OK", null)
                .show();
    }

    public void showAppUpdateErrorDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_update_app_error)
                .setPositiveButton("OK", null)
                .show();
    }

    public void showAppInstallingDialog() {
        // Not cancelable, so Back or a touch outside does not close it.
        new AlertDialog.Builder(this)
                .setMessage(R.string.dialog_update_app_installing)
                .setCancelable(false)
                .show();
    }
    //endregion

    //region ROBOGUIDE
    public void checkRoboguideConn() {
        rgConnection.searchConnectableIP();
    }

    public void startConnRG(String ip) {
        // Set before loadUrl so onPageFinished sees the simulator connection; the URL has no port,
        // so the HTTP default port is used.
        rgConnecting = true;
        loadingText.setText(R.string.dialog_loading);
        loadingText.setVisibility(View.VISIBLE);
        webView.loadUrl("http://" + ip + PENDANT_PAGE_PATH);
    }

    public void disconnectRG() {
        // Ends the simulator link and returns the WebView to the controller page.
        rgConnection.cancelPoorRGConn();
        loadPendantPage();
    }
    //endregion

    //region USB
    public void showUsbRelatedMenu() {
        navigationView.getMenu().setGroupVisible(R.id.group_usb, true);
    }

    /** Local folder of a USB operation. */
    private File operationFolder(int code) {
        // Manual, backup, operation log and log folders are built by joining strings to the files
        // directory; every other code, including both UT1 directions, uses the UT1 folder.
        File files = getExternalFilesDir(null);
        switch (code) {
            case CommonConst.OPEN_DOCUMENT_TREE_REQUEST_MANUAL:
                return new File(ManualUtil.getInternalManualPath(this));
            case CommonConst.OPEN_DOCUMENT_TREE_REQUEST_UPDATE_BACKUP:
                return new File(files + CommonConst.SOFTWARE_BACKUP_DIR_PATH);
            case CommonConst.OPEN_DOCUMENT_TREE_REQUEST_EXPORT_OPRT_LOG:
                return new File(files + CommonConst.OPRT_LOG_DIR_NAME);
            case CommonConst.OPEN_DOCUMENT_TREE_REQUEST_LOG_TO_USB:
                return new File(files + CommonConst.LOG_DIR_NAME);
            default:
                return new File(files, CommonConst.UT1_DIR_NAME);
        }
    }

    private int operationText(int code) {
        // The default message covers UT1_TO_USB and any code not listed.
        switch (code) {
            case CommonConst.OPEN_DOCUMENT_TREE_REQUEST_USB_TO_UT1:
                return R.string.dialog_usb_op_722;
            case CommonConst.OPEN_DOCUMENT_TREE_REQUEST_MANUAL:
                return R.string.dialog_usb_op_723;
            case CommonConst.OPEN_DOCUMENT_TREE_REQUEST_UPDATE_BACKUP:
                return R.string.dialog_usb_op_724;
            case CommonConst.OPEN_DOCUMENT_TREE_REQUEST_EXPORT_OPRT_LOG:
                return R.string.dialog_usb_op_725;
            case CommonConst.OPEN_DOCUMENT_TREE_REQUEST_LOG_TO_USB:
                return R.string.dialog_usb_op_730;
            default:
                return R.string.dialog_usb_op_721;
        }
    }

    private boolean isCopyToUsb(int code) {
        // Only USB_TO_UT1 and MANUAL copy from USB to the tablet; every other code copies to USB
        // and decides the dialog image and the progress tag.
        return code != CommonConst.OPEN_DOCUMENT_TREE_REQUEST_USB_TO_UT1
                && code != CommonConst.OPEN_DOCUMENT_TREE_REQUEST_MANUAL;
    }

    public void showOperation(int code) {
        // File operation uses its own fragment instead of the dialog, and a second one is not
        // added while one is already shown.
        if (code == CommonConst.OPEN_DOCUMENT_TREE_REQUEST_FILE_OPE) {
            if (getSupportFragmentManager().findFragmentByTag(CommonConst.FILE_OPERATION_TAG) == null) {
                FileOperationFragment.newInstance().show(getSupportFragmentManager(), CommonConst.FILE_OPERATION_TAG);
            }
            return;
        }
        // At most one operation dialog is open; a new request replaces the old one.
        if (operationDialog != null && operationDialog.isShowing()) {
            operationDialog.dismiss();
        }
        // Cleared so a folder picked for an earlier operation cannot run with this one.
        operationTreeUri = null;
        View dView = View.inflate(this, R.layout.usb_operation_detail_dialog, null);
        ((TextView) dView.findViewById(R.id.main_msg)).setText(operationText(code));
        ((ImageView) dView.findViewById(R.id.detail_image)).setImageResource(
                isCopyToUsb(code) ? R.drawable.usb_export_running : R.drawable.usb_import_running);
        operationDirName = dView.findViewById(R.id.dir_name);
        operationDirName.setText(R.string.dialog_usb_not_selected);
        dView.findViewById(R.id.select_btn).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The operation code is used as the request code, but onActivityResult sends any
            // result other than the ROM zip to whichever operation dialog is showing.
            startActivityForResult(intent, code);
        });
        ((TextView) dView.findViewById(R.id.permission_link)).setText(R.string.dialog_link_usb_permission);
        dView.findViewById(R.id.permission_link).setOnClickListener(v -> showHintDialog(code));
        operationRunBtn = dView.findViewById(R.id.run_btn);
        // Run stays disabled until onActivityResult stores a picked folder.
        operationRunBtn.setEnabled(false);
        operationRunBtn.setOnClickListener(v -> {
            // The dialog is closed before the copy starts; code and the current operationTreeUri
            // are passed to runOperation.
            operationDialog.dismiss();
            runOperation(code, operationTreeUri);
        });
        dView.findViewById(R.id.back_btn).setOnClickListener(v -> operationDialog.dismiss());
        operationDialog = new AlertDialog.Builder(this).setView(dView).setCancelable(false).create();
        operationDialog.show();
    }

    private void runOperation(int code, Uri treeUri) {
        File folder = operationFolder(code);
        // Makes sure the local folder exists, so an import has a destination even on first use.
        folder.mkdirs();
        FileControlUtil fileControlUtil = new FileControlUtil(this);
        progressBarProcess = ProgressBarProcess.newInstance(getString(R.string.dialog_file_ope_copying), fileControlUtil);
        progressBarProcess.show(getSupportFragmentManager(), isCopyToUsb(code) ? "USBExport" : "UT1Import");
        fileControlUtil.setOnCallBack(new FileControlUtil.CallBackTask() {
            @Override
            public void CallBack(int result) {
                // The progress popup is closed and released before the result is handled, which
                // makes later progress reports no-ops.
                progressBarProcess.cancelPopup();
                progressBarProcess = null;
                // A cancelled copy ends quietly, without a result dialog.
                if (result == CommonConst.FILE_CTRL_RESULT_CANCEL) {
                    return;
                }
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(result == CommonConst.FILE_CTRL_RESULT_SUCCESS
                                ? R.string.dialog_file_ope_copy_comp : R.string.dialog_file_ope_copy_fail)
                        .setPositiveButton("OK", null)
                        .show();
                ManualListFragment manualList = (ManualListFragment) getSupportFragmentManager()
                        .findFragmentByTag(ManualConst.MANUAL_LIST_TAG);
                // After a manual import, an open manual list is refreshed so the new files appear.
                if (code == CommonConst.OPEN_DOCUMENT_TREE_REQUEST_MANUAL && manualList != null) {
                    manualList.updateList();
                }
            }
        });
        // A manual import is run as a USB-to-UT1 copy, only into the manual folder chosen by
        // operationFolder.
        int copyType = code == CommonConst.OPEN_DOCUMENT_TREE_REQUEST_MANUAL
                ? CommonConst.OPEN_DOCUMENT_TREE_REQUEST_USB_TO_UT1 : code;
        fileControlUtil.execute(copyType, folder, treeUri);
    }

    public void updateProgressFileCopy(int cnt, int total) {
        if (progressBarProcess != null) {
            progressBarProcess.setProgressState(cnt, total);
        }
    }

    public void updateProgressRemainTime(String time) {
        if (progressBarProcess != null) {
            progressBarProcess.setProgressRemainTime(time);
        }
    }
    //endregion

    //region software update
    private void unzipRom(Uri zipUri) {
        // The unzip popup is created without a FileControlUtil, unlike the copy popup.
        progressBarProcess = ProgressBarProcess.newInstance(getString(R.string.dialog_unzip_rom));
        progressBarProcess.show(getSupportFragmentManager(), "UnzipRom");
        ZipUtil zipUtil = new ZipUtil(this);
        zipUtil.setOnCallBack(new ZipUtil.CallBackTask() {
            @Override
            public void CallBack(Boolean result) {
                progressBarProcess.cancelPopup();
                progressBarProcess = null;
                if (!result) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(R.string.dialog_rom_unzip_failed)
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }
                // After a good unzip, update logging is opened under the update log folder and the
                // controller is sent the software update request.
                CommonUtil.updateLogging = new MultipleLogging(MainActivity.this,
                        CommonConst.SOFTWARE_UPDATE_LOG_DIR_NAME + "/tablettp_update.log");
                HttpAsyncTask updateTask = new HttpAsyncTask();
                updateTask.setOnCallBack(new HttpAsyncTask.CallBackTask());
                updateTask.execute(ctrlUrl(SOFTWARE_UPDATE_PATH), String.valueOf(CommonConst.HTTP_SEND_SOFTWARE_UPDATE));
            }
        });
        // Extracts the picked zip into the software update folder served by the TFTP server.
        zipUtil.execute(DocumentFile.fromSingleUri(this, zipUri),
                new File(getExternalFilesDir(null), CommonConst.SOFTWARE_UPDATE_DIR_NAME));
    }

    public void updateProgressUnzip(int rate) {
        if (progressBarProcess != null) {
            progressBarProcess.setUnzipProgressState(rate);
        }
    }
    //endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one returning no data or URI, changes nothing.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        if (requestCode == CommonConst.OPEN_DOCUMENT_REQUEST_ROM_ZIP) {
            unzipRom(data.getData());
        } else if (operationDialog != null && operationDialog.isShowing()) {
            operationTreeUri = data.getData();
            // Shows the URI path, which is not necessarily a readable folder name.
            operationDirName.setText(operationTreeUri.getPath());
            operationRunBtn.setEnabled(true);
        }
    }

    //region voice recognition
    private void registerScoReceiver() {
        scoStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the state extra counts as disconnected.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                voiceRecognition.setIsOnHeadsetSco(state == AudioManager.SCO_AUDIO_STATE_CONNECTED);
            }
        };
        registerReceiver(scoStateReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
    }

    private void startVoiceRecognition() {
        // The flag is set before the permission check, so a pending request still counts as on
        // until it is denied.
        voiceRecognOn = true;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            voiceRecognition.startVoiceRecogn();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                    CommonConst.PERMISSIONS_REQUEST_RECORD_AUDIO);
        }
    }

    public void restartRecord() {
        // Restarts only if the page asked for recognition and has not stopped it since.
        if (voiceRecognOn) {
            startVoiceRecognition();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result counts; an empty array, as in an interrupted request, counts as
        // denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == CommonConst.PERMISSIONS_REQUEST_RECORD_AUDIO) {
            if (granted) {
                voiceRecognition.startVoiceRecogn();
            } else {
                voiceRecognOn = false;
                new AlertDialog.Builder(this)
                        .setMessage(R.string.dialog_record_audio_denied)
                        .setPositiveButton("OK", null)
                        .show();
            }
        } else if (requestCode == CommonConst.PERMISSIONS_REQUEST_BLUETOOTH_CONNECT && granted) {
            // A granted Bluetooth permission registers the SCO receiver that onCreate skipped; a
            // denial leaves it unregistered.
            registerScoReceiver();
        }
    }

    /** Called by the pendant page's script; each call runs on the main thread. */
    private class VoiceApi {
        /**
         * WebView calls bridge methods off the main thread, so each method moves its work there
         * with runOnUiThread.
         */
        @JavascriptInterface
        public void startVoiceRecogn() {
            runOnUiThread(MainActivity.this::startVoiceRecognition);
        }

        @JavascriptInterface
        public void stopVoiceRecogn() {
            runOnUiThread(() -> {
                // The flag is cleared before stopping so restartRecord does not start recognition
                // again.
                voiceRecognOn = false;
                voiceRecognition.stopVoiceRecogn();
            });
        }

        @JavascriptInterface
        public void setlanguage(String language) {
            runOnUiThread(() -> voiceRecognition.setlanguage(language));
        }

        @JavascriptInterface
        public void requestSpeech(String message) {
            runOnUiThread(() -> voiceRecognition.requestSpeech(message));
        }
    }
    //endregion
}
