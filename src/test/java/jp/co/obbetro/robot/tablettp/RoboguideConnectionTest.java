/*
 * Drives MainActivity's simulator search and connection through Robolectric, with real threads,
 * sockets and dialogs. The flow tests skip themselves through assumeTrue unless RG_NETNS is set
 * and eth0 holds 10.200.0.2. Each flow opens the search from the drawer, waits on Robolectric's
 * list of shown dialogs for the connection list or a message, picks a row or a typed address,
 * confirms, and checks the WebView's last URL; signalSims pauses and resumes the simulator
 * processes to force the not-found path. The last two tests are plain unit checks of MinMaxFilter
 * and the subnet-mask helpers in CommonUtil.
 */
package jp.co.obbetro.robot.tablettp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

/**
 * Simulator connection through MainActivity. The flow tests run only inside stubs/netns.sh
 * (app eth0 10.200.0.2/24, stand-ins RG-ALPHA 10.200.0.9 and RG-BETA 10.200.0.12): the search
 * broadcasts on eth0, which must never be the machine's own network.
 */
@RunWith(RobolectricTestRunner.class)
public class RoboguideConnectionTest {
    private static final String PAGE = "/frh/irprog/irprog.stm";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void startInNetns() {
        assumeTrue("run through stubs/netns.sh", System.getenv("RG_NETNS") != null
                && "10.200.0.2".equals(CommonUtil.getIPAddress("eth0")));
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.APP_SETTING, 0).edit()
                .putString(MainActivity.KEY_CTRL_ADDRESS, "127.0.0.1")
                .putString(MainActivity.KEY_CTRL_PORT, "8080").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs work the activity posted during setup before the test touches the drawer.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // The controller is null when startInNetns skipped the test before building the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void searchFromDrawer() {
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.item_roboguide, 0);
        assertSearching();
    }

    private void assertSearching() {
        shadowOf(Looper.getMainLooper()).idle();
        // The searching popup is found by its fragment tag, and its text must be the searching
        // message.
        ProgressPopupProcess popup = (ProgressPopupProcess) activity.getSupportFragmentManager()
                .findFragmentByTag("FindCtrlIP");
        assertNotNull("searching popup", popup);
        assertEquals(activity.getString(R.string.dialog_searching_device),
                ((TextView) popup.getDialog().findViewById(R.id.pbTextView)).getText().toString());
    }

    /** The newest showing dialog that matches, waiting up to 15 s for the search thread. */
    private static Dialog await(Predicate<Dialog> match) throws InterruptedException {
        // 150 rounds of 100 ms sleep give about 15 s. Scanning newest first returns the latest
        // matching dialog, since older dialogs stay in the shown list.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int j = shown.size() - 1; j >= 0; j--) {
                if (shown.get(j).isShowing() && match.test(shown.get(j))) {
                    return shown.get(j);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("dialog not shown");
    }

    private static boolean isConnDialog(Dialog d, int rows) {
        // Dialogs without the list are not connection dialogs; the row count tells the found case
        // (2) from the not-found case (0).
        ListView list = d.findViewById(R.id.ipListView);
        return list != null && list.getAdapter().getCount() == rows;
    }

    private static String message(Dialog d) {
        TextView msg = d.findViewById(android.R.id.message);
        return msg == null ? "" : msg.getText().toString();
    }

    private static String rowText(ListView list, int pos) {
        View row = list.getAdapter().getView(pos, null, list);
        return ((TextView) row.findViewById(R.id.ip)).getText() + " " + ((TextView) row.findViewById(R.id.hostname)).getText();
    }

    /**
     * Depth-first search of the view tree for a Button with exactly this text; returns
     * performClick's result on the first match, false when none matches.
     */
    private static boolean clickText(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return v.performClick();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (clickText(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Picks a row of the list, OK, then OK on "Connect to <ip>?"; returns the WebView's shadow. */
    private ShadowWebView connectToRow(AlertDialog conn, int pos, String ip) throws InterruptedException {
        ((ListView) conn.findViewById(R.id.ipListView)).performItemClick(null, pos, pos);
        return confirm(conn, ip);
    }

    private ShadowWebView confirm(AlertDialog conn, String ip) throws InterruptedException {
        // OK must already be enabled by the row pick or the typed address. The confirmation
        // message is rebuilt as prefix, space, address, suffix so await finds that exact dialog.
        Button ok = conn.getButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ok.isEnabled());
        ok.performClick();
        String question = activity.getString(R.string.dialog_connect_controller_pre) + " " + ip
                + activity.getString(R.string.dialog_connect_controller_suf);
        ((AlertDialog) await(d -> message(d).equals(question))).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webView));
        assertEquals("http://" + ip + PAGE, web.getLastLoadedUrl());
        return web;
    }

    /**
     * Advances 4.9 s of looper time, checks that the poor-connection message is not yet shown,
     * then crosses 5 s with 200 ms more and waits for that dialog.
     */
    private Dialog poorDialogAfter5s() throws InterruptedException {
        String poor = activity.getString(R.string.dialog_disconnect_roboguide);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNotEquals(poor, message(ShadowDialog.getLatestDialog()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return await(d -> message(d).equals(poor));
    }

    private static void signalSims(String signal) throws Exception {
        // RG_SIM_PIDS is a whitespace-separated list of process ids, each signalled through the
        // kill command and awaited.
        for (String pid : System.getenv("RG_SIM_PIDS").trim().split("\\s+")) {
            new ProcessBuilder("kill", signal, pid).inheritIO().start().waitFor();
        }
    }

    @Test
    public void searchListsBothSimulatorsAndConnects() throws Exception {
        startInNetns();
        searchFromDrawer();
        // Both simulators must answer for two rows; OK stays disabled until a row is picked.
        AlertDialog conn = (AlertDialog) await(d -> isConnDialog(d, 2));
        ListView list = conn.findViewById(R.id.ipListView);
        assertEquals("10.200.0.9 RG-ALPHA", rowText(list, 0));
        assertEquals("10.200.0.12 RG-BETA", rowText(list, 1));
        assertEquals("10.200.0.2", ((TextView) conn.findViewById(R.id.tabletIp)).getText().toString());
        assertEquals("255.255.255.0", ((TextView) conn.findViewById(R.id.tabletMask)).getText().toString());
        assertFalse(conn.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        ShadowWebView web = connectToRow(conn, 1, "10.200.0.12");
        // Reporting the page as finished by hand makes it count as loaded, so 6 s later no
        // poor-connection dialog may appear.
        web.getWebViewClient().onPageFinished(activity.findViewById(R.id.webView), web.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNotEquals(activity.getString(R.string.dialog_disconnect_roboguide), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void notFoundTypedAddressThenPoorConnection() throws Exception {
        startInNetns();
        // Stopped simulators cannot answer the search; the finally block resumes them even if the
        // wait fails, so later tests still find them.
        signalSims("-STOP");
        Dialog notice;
        try {
            searchFromDrawer();
            notice = await(d -> message(d).equals(activity.getString(R.string.dialog_connection_not_found)));
        } finally {
            signalSims("-CONT");
        }
        // The empty connection list is shown alongside the not-found notice, which is then
        // dismissed.
        AlertDialog conn = (AlertDialog) await(d -> isConnDialog(d, 0));
        ((AlertDialog) notice).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // typed address: each octet stays in 0..255, OK only with all four filled
        conn.findViewById(R.id.radioButtonInput).performClick();
        Button ok = conn.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(ok.isEnabled());
        EditText[] octet = {conn.findViewById(R.id.ctrlAddress1), conn.findViewById(R.id.ctrlAddress2),
                conn.findViewById(R.id.ctrlAddress3), conn.findViewById(R.id.ctrlAddress4)};
        octet[0].setText("10");
        octet[1].setText("200");
        octet[2].setText("0");
        assertFalse(ok.isEnabled());
        // Typed one character at a time, "256" is refused at the last digit, leaving "25", since
        // the filter judges the resulting text.
        octet[3].append("2");
        octet[3].append("5");
        octet[3].append("6");
        assertEquals("25", octet[3].getText().toString());
        assertTrue(ok.isEnabled());
        octet[1].setText("");
        assertFalse(ok.isEnabled());
        octet[1].setText("200");

        // the page never loads: after 5 s "simulator setting" searches again
        confirm(conn, "10.200.0.25");
        // "Simulator setting" on the poor-connection dialog must start a new search with the
        // searching popup.
        assertTrue(clickText(poorDialogAfter5s().getWindow().getDecorView(), activity.getString(R.string.dialog_btn_roboguide_setting)));
        assertSearching();
        conn = (AlertDialog) await(d -> isConnDialog(d, 2));

        // again no page: "connect controller" goes back to the controller's page with its notice
        connectToRow(conn, 0, "10.200.0.9");
        assertTrue(clickText(poorDialogAfter5s().getWindow().getDecorView(), activity.getString(R.string.dialog_btn_conn_controller)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:8080" + PAGE, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.dialog_switch_conn_controller), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void octetFilterJudgesTheTextAfterTheEdit() {
        // Edits go straight through MinMaxFilter: "07" is refused, keeping "0"; inserting 3 before
        // 25 would give 325, over 255, so it is refused; replacing with "19" and deleting down to
        // "9" stay in range and are kept.
        SpannableStringBuilder octet = new SpannableStringBuilder();
        octet.setFilters(new InputFilter[]{new MinMaxFilter("0", "255")});
        octet.append("0").append("7");
        assertEquals("0", octet.toString());
        octet.clear();
        octet.append("25").insert(0, "3");
        assertEquals("25", octet.toString());
        octet.replace(0, 2, "19");
        assertEquals("19", octet.toString());
        octet.delete(0, 1);
        assertEquals("9", octet.toString());
    }

    @Test
    public void subnetMaskFromPrefixAndInterface() {
        assertEquals("0.0.0.0", CommonUtil.convertSubnetCIDR2IPv4(0));
        assertEquals("128.0.0.0", CommonUtil.convertSubnetCIDR2IPv4(1));
        assertEquals("255.255.255.0", CommonUtil.convertSubnetCIDR2IPv4(24));
        assertEquals("255.255.255.255", CommonUtil.convertSubnetCIDR2IPv4(32));
        assertEquals(CommonConst.NO_MASK_STRING, CommonUtil.convertSubnetCIDR2IPv4(-1));
        assertEquals(CommonConst.NO_MASK_STRING, CommonUtil.convertSubnetCIDR2IPv4(33));
        assertEquals("255.0.0.0", CommonUtil.getSubNetMask("127.0.0.1"));
        assertEquals(CommonConst.NO_MASK_STRING, CommonUtil.getSubNetMask("192.0.2.1"));
    }
}
