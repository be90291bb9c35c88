package jp.co.obbetro.robot.tablettp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import jp.co.obbetro.robot.tablettp.stubs.UsbStick;

/**
 * Starts the app under Robolectric (the host) for the README's run: points the controller settings
 * at the controller stand-in on this machine, builds MainActivity, plays the user's steps and idles
 * the main looper for a bounded time, printing what the screen shows as it changes, then writes one
 * screenshot. As the WebView engine would, it fetches each page the WebView is asked to load and
 * reports the page finished when the fetch succeeds. Excluded from the default test run; run with -Dtest=AppLauncher.
 * <p>
 * -Dlaunch.httpPort   the stand-in's HTTP port (8080)
 * -Dlaunch.seconds    how long to run after the steps, in real seconds (20)
 * -Dlaunch.speed      how many times faster than real time the main looper's clock runs (1)
 * -Dlaunch.steps      the user's and the host's steps, comma separated: keys:F1F2 (hold F1+F2),
 *                     release, wait:SECONDS, drawer (opens it), menu:ITEM_ID_NAME (a drawer item), button:TEXT (a
 *                     button or list row of the top-most dialog showing), pick:PATH (answers the last document picker
 *                     with PATH, a file or folder put on the USB stick stand-in), usb:FOLDER (plugs
 *                     in the stick over FOLDER), unplug, ut1:FOLDER (copies FOLDER into UT1),
 *                     tap:TEXT (a view of the app's window showing TEXT, e.g. a tab or a manual row),
 *                     select:SPINNER_ID_NAME:POSITION (an entry of a spinner in the app's window)
 * -Dlaunch.screenshot where the PNG goes (target/screenshot.png)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class AppLauncher {
    private final long speed = Long.getLong("launch.speed", 1);
    private String lastScreen = "";
    private String loadedUrl;
    private MainActivity activity;

    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(MainActivity.APP_SETTING, Context.MODE_PRIVATE).edit()
                .putString(MainActivity.KEY_CTRL_ADDRESS, "127.0.0.1")
                .putString(MainActivity.KEY_CTRL_PORT, System.getProperty("launch.httpPort", "8080"))
                .commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        String steps = System.getProperty("launch.steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            print("step " + step);
            doStep(step.trim());
        }
        run(Integer.getInteger("launch.seconds", 20));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("launch.screenshot", "target/screenshot.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("screenshot " + png.getAbsolutePath());
        controller.pause().stop().destroy();
    }

    private void doStep(String step) throws Exception {
        String name = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String value = step.substring(name.length()).replaceFirst("^:", "");
        switch (name) {
            case "keys":
                key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1);
                key(KeyEvent.ACTION_DOWN, "F1F5".equals(value) ? KeyEvent.KEYCODE_F5 : KeyEvent.KEYCODE_F2);
                break;
            case "release":
                key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F1);
                key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F2);
                key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F5);
                break;
            case "wait":
                run(Integer.parseInt(value));
                break;
            case "menu":
                NavigationView navigation = activity.findViewById(R.id.navigation_view);
                int id = activity.getResources().getIdentifier(value, "id", activity.getPackageName());
                navigation.getMenu().performIdentifierAction(id, 0);
                break;
            case "drawer":
                ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout))
                        .openDrawer(androidx.core.view.GravityCompat.START);
                break;
            case "button":
                Dialog dialog = frontDialog();
                View button = dialog == null ? null : findText(dialog.getWindow().getDecorView(), value);
                while (button != null && button.getParent() instanceof View
                        && !(button.getParent() instanceof android.widget.AbsListView) && !button.isClickable()) {
                    button = (View) button.getParent();
                }
                if (button != null && button.getParent() instanceof android.widget.AbsListView) {
                    android.widget.AbsListView list = (android.widget.AbsListView) button.getParent();
                    int position = list.getPositionForView(button);
                    list.performItemClick(button, position, list.getItemIdAtPosition(position));
                } else if (button != null) {
                    button.performClick();
                } else {
                    print("no button " + value);
                }
                break;
            case "pick":
                // the picked file or folder lies on the USB stick stand-in, mounted over its folder
                File picked = new File(value).getAbsoluteFile();
                boolean folder = picked.isDirectory();
                UsbStick.mount(activity, folder ? picked : picked.getParentFile());
                ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
                shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK,
                        new Intent().setData(folder ? UsbStick.treeUri() : UsbStick.documentUri(picked.getName())));
                break;
            case "usb":
                UsbStick.insert(activity, new File(value).getAbsoluteFile());
                break;
            case "unplug":
                UsbStick.remove(activity);
                break;
            case "ut1":
                // as adb push would: the folder's content into the app's UT1 folder
                File ut1 = new File(activity.getExternalFilesDir(null), CommonConst.UT1_DIR_NAME);
                java.nio.file.Path from = new File(value).toPath();
                for (java.nio.file.Path path : (Iterable<java.nio.file.Path>) java.nio.file.Files.walk(from)::iterator) {
                    java.nio.file.Path to = ut1.toPath().resolve(from.relativize(path).toString());
                    if (java.nio.file.Files.isDirectory(path)) {
                        java.nio.file.Files.createDirectories(to);
                    } else {
                        java.nio.file.Files.copy(path, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                print("UT1 is " + ut1);
                break;
            case "tap":
                // TEXT in the app's window, topmost view first; the clickable view around it takes the tap
                ViewGroup content = activity.findViewById(android.R.id.content);
                View tapped = null;
                for (int i = content.getChildCount() - 1; i >= 0 && tapped == null; i--) {
                    tapped = findText(content.getChildAt(i), value);
                }
                while (tapped != null && !tapped.isClickable() && tapped.getParent() instanceof View) {
                    tapped = (View) tapped.getParent();
                }
                if (tapped != null) {
                    tapped.performClick();
                } else {
                    print("no text " + value);
                }
                break;
            case "select":
                // an entry of a spinner in the app's window, as picked from its drop-down
                String[] choice = value.split(":");
                ((android.widget.Spinner) activity.findViewById(activity.getResources()
                        .getIdentifier(choice[0], "id", activity.getPackageName()))).setSelection(Integer.parseInt(choice[1]));
                break;
            default:
                print("unknown step " + step);
        }
        run(1);
    }

    private boolean fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (java.io.IOException e) {
            print("page not loaded: " + url + " (" + e.getMessage() + ")");
            return false;
        }
    }

    private void key(int action, int code) {
        activity.dispatchKeyEvent(new KeyEvent(action, code));
    }

    private View findText(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Idles the main looper for the given real seconds, printing the screen when it changes. */
    private void run(int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100 * speed));
            WebView webView = activity.findViewById(R.id.webView);
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null && !url.equals(loadedUrl)) {
                loadedUrl = url;
                if (fetch(url)) {
                    shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
                }
            }
            String screen = screen();
            if (!screen.equals(lastScreen)) {
                lastScreen = screen;
                print(screen);
            }
        }
    }

    private String screen() {
        StringBuilder s = new StringBuilder("screen:");
        if (activity.findViewById(R.id.splash_screen).getVisibility() == View.VISIBLE) {   // it covers the loading text
            shown(s, "splash", activity.findViewById(R.id.splashMsg));
            View bar = activity.findViewById(R.id.updateBar);
            if (bar.getVisibility() == View.VISIBLE) {
                s.append(" | progress ").append(((android.widget.ProgressBar) bar).getProgress()).append(" %");
            }
            shown(s, "time", activity.findViewById(R.id.remainTime));
        } else {
            shown(s, "loading", activity.findViewById(R.id.loadingText));
        }
        shown(s, "boot", activity.findViewById(R.id.bootScreenText));
        WebView webView = activity.findViewById(R.id.webView);
        s.append(" | page ").append(shadowOf(webView).getLastLoadedUrl());
        Dialog dialog = frontDialog();
        if (dialog != null) {
            s.append(" | dialog [").append(texts(dialog.getWindow().getDecorView(), new StringBuilder())).append("]");
        }
        androidx.fragment.app.Fragment manuals = activity.getSupportFragmentManager().findFragmentByTag("ManualList");
        if (manuals != null && manuals.getView() != null) {
            s.append(" | manuals [").append(texts(manuals.getView(), new StringBuilder())).append("]");
        }
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) {
                print("viewer asked for " + started.getData() + " (" + started.getType() + ", flags 0x"
                        + Integer.toHexString(started.getFlags()) + ")");
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            s.append(" | toast ").append(ShadowToast.getTextOfLatestToast());
        }
        return s.toString();
    }

    /** The top-most dialog that is still showing: a prompt that closed uncovers the one under it. */
    private Dialog frontDialog() {
        java.util.List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private void shown(StringBuilder s, String label, TextView view) {
        if (view.getVisibility() == View.VISIBLE && view.getText().length() > 0) {
            s.append(" | ").append(label).append(" ").append(view.getText().toString().trim().replace("\r\n", " / ").replace("\n", " / "));
        }
    }

    private StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " / " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private void print(String text) {
        System.out.println("[app] " + text);
    }
}
