/*
 * Robolectric tests of the app-setting dialog's switches and of the crash and debug logs. start()
 * rebuilds MainActivity, and settingSwitch() opens the setting item and reads a switch from the
 * newest dialog. The auto start-up tests follow one Intent from the switch to AutoLaunchService.
 * They then count MainActivity launches after simulated unlocks. tearDown must run after each
 * test: it destroys the activity and puts back the default uncaught-exception handler that one
 * test replaces.
 */
package jp.co.obbetro.robot.tablettp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.obbetro.robot.tablettp.logging.Logging;

@RunWith(RobolectricTestRunner.class)
public class AppSettingTest {
    /**
     * Regex for the log stamp: four-digit year, two-digit month, day and time fields, then
     * milliseconds, shaped yyyy-MM-dd HH:mm:ss.SSS.
     */
    private static final String TS = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Captured when the test instance is built, before any test body swaps the default handler, so
     * tearDown can restore it.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /**
     * Destroys any previous activity first, so only one MainActivity is alive; the final idle runs
     * work the activity posted during setup.
     */
    private MainActivity start() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer item and returns the dialog's switch. */
    private SwitchCompat settingSwitch(int id) {
        NavigationView nav = controller.get().findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(R.id.item_app_setting, 0);
        idle();
        // Relies on the menu action having just shown the setting dialog, which makes it the
        // latest dialog.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private SharedPreferences setting() {
        return app.getSharedPreferences("appSetting", Context.MODE_PRIVATE);
    }

    private boolean keepScreenOn() {
        return (controller.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Idles first so posted launches are queued, then drains the whole queue; a later call
     * therefore counts only launches made since this one. Only intents aimed at MainActivity
     * count.
     */
    private int mainActivityStarts() {
        idle();
        int n = 0;
        for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; ) {
            n += new ComponentName(app, MainActivity.class).equals(i.getComponent()) ? 1 : 0;
        }
        return n;
    }

    private void assertAutoLaunch(Intent service) {
        assertEquals(new ComponentName(app, AutoLaunchService.class), service.getComponent());
    }

    /** Runs the started AutoLaunchService with the app in the background. */
    private ServiceController<AutoLaunchService> startInBackground(Intent started) {
        // The service is created and given the Intent by hand with startId 1, as the framework
        // would after startService.
        ServiceController<AutoLaunchService> service = Robolectric.buildService(AutoLaunchService.class, started).create();
        service.get().onStartCommand(started, 0, 1);
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // IMPORTANCE_CACHED makes the app look like it is in the background to code that reads the
        // running processes.
        proc.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(proc));
        // Drains activities started so far, so the caller's next count sees only launches caused
        // by the unlock.
        mainActivityStarts();
        return service;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void autoStartUpWithPermissionRunsServiceThatLaunchesApp() {
        // The overlay permission is granted up front, so turning the switch on should start the
        // service without any prompt.
        ShadowSettings.setCanDrawOverlays(true);
        start();
        SwitchCompat sw = settingSwitch(R.id.appAutoStartUpSwitch);
        sw.setChecked(true);
        idle();
        assertTrue(sw.isChecked());
        assertTrue(setting().getBoolean("startUpSwitch", false));
        Intent started = shadowApp.getNextStartedService();
        assertAutoLaunch(started);
        ServiceController<AutoLaunchService> service = startInBackground(started);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // ACTION_USER_PRESENT is what the system sends on unlock; exactly one MainActivity launch
        // is expected.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(1, mainActivityStarts());
        // The launched MainActivity starts the service again; the next unlock still launches once.
        start();
        Intent again = shadowApp.getNextStartedService();
        assertAutoLaunch(again);
        // startId 2 makes this a second start of the same running service instance.
        service.get().onStartCommand(again, 0, 2);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(1, mainActivityStarts());

        // Turning the switch off must save false and stop the service; once it is destroyed, an
        // unlock launches nothing.
        settingSwitch(R.id.appAutoStartUpSwitch).setChecked(false);
        idle();
        assertFalse(setting().getBoolean("startUpSwitch", true));
        assertAutoLaunch(shadowApp.getNextStoppedService());
        service.destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(0, mainActivityStarts());
    }

    @Test
    public void autoStartUpWithoutPermissionCancelTurnsSwitchOff() {
        // Without overlay permission, turning the switch on shows the floating-permission prompt.
        // Cancelling it must flip the switch back, save false and start no service.
        ShadowSettings.setCanDrawOverlays(false);
        start();
        SwitchCompat sw = settingSwitch(R.id.appAutoStartUpSwitch);
        sw.setChecked(true);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_floating_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(sw.isChecked());
        assertFalse(setting().getBoolean("startUpSwitch", true));
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void autoStartUpStartsOnceThePermissionIsGranted() {
        ShadowSettings.setCanDrawOverlays(false);
        start();
        settingSwitch(R.id.appAutoStartUpSwitch).setChecked(true);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Intent back = shadowApp.getNextStartedActivity();
        while (!new ComponentName(app, MainActivity.class).equals(back.getComponent())) {
            back = shadowApp.getNextStartedActivity();   // after the settings screen
        }
        // No service may start before MainActivity receives the return Intent.
        assertNull(shadowApp.getNextStartedService());
        controller.newIntent(back);   // singleTask: the CLEAR_TOP|SINGLE_TOP intent comes back here
        assertAutoLaunch(shadowApp.getNextStartedService());
    }

    @Test
    public void autoStartUpOnAndroid8NeedsNoOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        start();
        int sdk = Build.VERSION.SDK_INT;
        // Build.VERSION.SDK_INT is forced to 27 to take the pre-overlay-check path; the finally
        // block restores it because the static field outlives the test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            settingSwitch(R.id.appAutoStartUpSwitch).setChecked(true);
            idle();
            Intent started = shadowApp.getNextStartedService();
            assertAutoLaunch(started);
            startInBackground(started);
            app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            assertEquals(1, mainActivityStarts());
            assertTrue(settingSwitch(R.id.appAutoStartUpSwitch).isChecked());   // shown on when reopened
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void keepScreenOnWhileChargingSurvivesRestart() {
        // The sticky charging broadcast is sent before start(), so the activity already sees
        // charging when it is created.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        start();
        assertTrue(keepScreenOn());
        // No idle is needed: the window flag must change as soon as the switch does, and start()
        // then checks that the choice survives a restart.
        settingSwitch(R.id.appKeepScreenSwitch).setChecked(false);
        assertFalse(keepScreenOn());
        start();
        assertFalse(keepScreenOn());
        settingSwitch(R.id.appKeepScreenSwitch).setChecked(true);
        assertTrue(keepScreenOn());
        start();
        assertTrue(keepScreenOn());
    }

    @Test
    public void uncaughtExceptionIsLoggedOnceAndHandedOn() throws Exception {
        List<Throwable> handed = new ArrayList<>();
        // The test handler stands in for the previous default, so it can be checked that the app
        // passes the exception on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
        start();
        // Starting twice checks that a restart does not chain a second logging handler: the
        // exception is handed on once and "boom" appears once in the log.
        start(); // a restart of the activity
        IllegalStateException boom = new IllegalStateException("boom");
        Thread worker = new Thread(() -> {
            throw boom;
        });
        worker.start();
        worker.join();
        assertEquals(Collections.singletonList(boom), handed);
        String log = read(new File(app.getExternalFilesDir(null), "log/tablettp_stackTrace.txt"));
        // (?s) lets .* cross the stack-trace lines; \R matches any line break, so the log must
        // start with a stamp line, then the exception line, then frames.
        assertTrue(log, log.matches("(?s)" + TS + "\\R" + "java.lang.IllegalStateException: boom\\R\\tat .*"));
        assertEquals(log, log.indexOf("boom"), log.lastIndexOf("boom"));
    }

    @Test
    public void putTextFileRules() throws Exception {
        // The handler is constructed with the application before the static putText calls are
        // made.
        new CustomUncaughtExceptionHandler(app);
        CustomUncaughtExceptionHandler.putText("[UDP SEND] a", "tablettp_udp_debug.txt");
        CustomUncaughtExceptionHandler.putText("[UDP RECEIVE] b", "tablettp_udp_debug.txt");
        CustomUncaughtExceptionHandler.putText("c", "tablettp_debug.txt");
        CustomUncaughtExceptionHandler.putText("d", "tablettp_debug.txt");
        CustomUncaughtExceptionHandler.putText("e", "");
        File log = new File(app.getExternalFilesDir(null), "log");
        // Expected layout: the UDP SEND line carries no stamp line, while the UDP RECEIVE line and
        // each plain line are preceded by one. An empty file name lands in noname.txt.
        assertTrue(read(new File(log, "tablettp_udp_debug.txt")).matches("\\[UDP SEND] a\\R" + TS + "\\R\\[UDP RECEIVE] b\\R"));
        assertTrue(read(new File(log, "tablettp_debug.txt")).matches(TS + "\\Rc\\R" + TS + "\\Rd\\R"));
        assertTrue(read(new File(log, "noname.txt")).matches(TS + "\\Re\\R"));
    }

    @Test
    public void loggingCreatesNestedFolders() throws Exception {
        Logging logging = new Logging(app, "/a/b/c.log");
        logging.writeLog("hello");
        File file = new File(app.getExternalFilesDir(null), "log/a/b/c.log");
        // Logging uses its own stamp, with a colon between date and time, on the same line as the
        // message. The leading slash in the path still resolves under the log folder.
        assertTrue(read(file).matches("\\d{4}-\\d\\d-\\d\\d:\\d\\d:\\d\\d:\\d\\d\\.\\d{3} hello\\R"));
    }
}
