package jp.co.obbetro.robot.tablettp.manual;

import static jp.co.obbetro.robot.tablettp.UsbOperationTest.idle;
import static jp.co.obbetro.robot.tablettp.UsbOperationTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.obbetro.robot.tablettp.CommonUtil;
import jp.co.obbetro.robot.tablettp.CustomSpinner;
import jp.co.obbetro.robot.tablettp.MainActivity;
import jp.co.obbetro.robot.tablettp.ProgressPopupProcess;
import jp.co.obbetro.robot.tablettp.R;
import jp.co.obbetro.robot.tablettp.stubs.UsbStick;

/** The manual list opened from MainActivity's drawer, over CSV lists and PDFs in the manual folder. */
@RunWith(RobolectricTestRunner.class)
public class ManualListTest {
    private static final String R30 = ManualConst.MANUAL_LIST_NAME;
    private static final String R50 = ManualConst.MANUAL_LIST_NAME_R50IA;
    private final Context app = RuntimeEnvironment.getApplication();
    private final String dir = ManualUtil.getInternalManualPath(app);
    private HttpServer http;
    private String version = "9.40#35";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ManualListFragment list;

    @Before
    public void setUp() throws Exception {
        ManualUtil.setUseManual(dir);   // a static: back to manual_list.csv (the folder is empty)
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            byte[] body = (ex.getRequestURI().getPath().endsWith("version.stm") ? version
                    : "! order\nH1-ORD-J518 Arc\nH1-ORD-R632 KAREL\n").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        app.getSharedPreferences("appSetting", Context.MODE_PRIVATE).edit().putString("controllerAddress", "127.0.0.1")
                .putString("controllerPort", String.valueOf(http.getAddress().getPort())).commit();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        http.stop(0);
    }

    private void csv(String name, String... rows) throws Exception {
        write(new File(dir + name), "Name,Lang,Group,RelatedId,File\n" + String.join("\n", rows) + "\n");
    }

    private void pdf(String... names) throws Exception {
        for (String name : names) {
            write(new File(dir + name), "%PDF-1.4\n%%EOF\n");
        }
    }

    /** Three PDFs and the R-30iB Plus list; gone.pdf is listed but missing. */
    private void manuals() throws Exception {
        csv(R30, "\"Operator, basic\",EN,SW,J518,sw_en.pdf", "Maintenance,EN,HW,,hw_en.pdf",
                "Operator JA,JA,SW,X100 R632,sw_ja.pdf", "Missing,EN,MECH,,gone.pdf");
        pdf("sw_en.pdf", "hw_en.pdf", "sw_ja.pdf");
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(activity).clearNextStartedActivities();   // the start's permission requests
    }

    /** Idles the main looper (its clock too) until done, up to 10 s. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The controller's ready byte: the app then reads its version and order info over HTTP. */
    private void ready() throws Exception {
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(new byte[]{6}, 1, InetAddress.getLoopbackAddress(), 60011));
        }
        waitFor(() -> CommonUtil.getCtrlOrderInfo() != null && CommonUtil.getControllerVersion() != 0);
    }

    private Menu menu() {
        return ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
    }

    private void open() {
        menu().performIdentifierAction(R.id.item_manual, 0);
        idle();
        list = (ManualListFragment) activity.getSupportFragmentManager().findFragmentByTag(ManualConst.MANUAL_LIST_TAG);
    }

    private void tab(int position) {
        ((TabLayout) list.requireView().findViewById(R.id.tabs)).getTabAt(position).select();
        idle();
    }

    private void select(int spinner, int position) {
        ((Spinner) list.requireView().findViewById(spinner)).setSelection(position);
        idle();
    }

    private TableLayout table(int page) {
        idle();
        return list.getChildFragmentManager().findFragmentByTag("f" + page).requireView().findViewById(R.id.tableLayoutBody);
    }

    /** The rows of a page as "manual name|file name". */
    private List<String> rows(int page) {
        TableLayout t = table(page);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < t.getChildCount(); i++) {
            out.add(((TextView) t.getChildAt(i).findViewById(R.id.rowManualName)).getText() + "|"
                    + ((TextView) t.getChildAt(i).findViewById(R.id.rowFileName)).getText());
        }
        return out;
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void listShowsLanguageAndGroupRows_switchingChangesThem() throws Exception {
        manuals();
        start();
        open();
        assertEquals(0xFF, ((ColorDrawable) list.requireView().getBackground()).getAlpha());   // hides the pendant page
        boolean[] pendantTouched = {false};   // a touch on the header's empty right end
        activity.findViewById(R.id.drawer_layout).setOnTouchListener((v, e) -> pendantTouched[0] = true);
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1200, 20, 0));
        assertFalse(pendantTouched[0]);   // nor takes its touches
        tab(1);   // English, ALL by default
        assertEquals(Arrays.asList("Operator, basic|sw_en.pdf", "Maintenance|hw_en.pdf", "Missing|gone.pdf"), rows(1));
        select(R.id.spinnerGroup, 3);   // Controller (HW)
        assertEquals(Arrays.asList("Maintenance|hw_en.pdf"), rows(1));
        select(R.id.spinnerLang, 1);    // Japanese keeps the group: no Japanese HW manual
        assertEquals(Arrays.asList(), rows(1));
        select(R.id.spinnerGroup, 2);   // Software
        assertEquals(Arrays.asList("Operator JA|sw_ja.pdf"), rows(1));
        list.requireView().findViewById(R.id.buttonExit).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ManualConst.MANUAL_LIST_TAG));
    }

    @Test
    public void orderTabListsManualsWhoseRelatedIdIsOrdered() throws Exception {
        manuals();
        start();
        ready();
        open();
        assertEquals(Arrays.asList("Operator, basic|sw_en.pdf"), rows(0));   // J518 ordered; other rows have no id
        select(R.id.spinnerLang, 1);
        assertEquals(Arrays.asList("Operator JA|sw_ja.pdf"), rows(0));       // second id R632 ordered
    }

    @Test
    public void tapOpensPdfThroughProvider_andHistoryKeepsItOverRestart() throws Exception {
        manuals();
        start();
        open();
        tab(1);
        table(1).getChildAt(1).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://jp.co.obbetro.robot.tablettp.provider/manual/hw_en.pdf", view.getData().toString());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        controller.pause().stop().destroy();
        start();
        open();
        tab(1);
        select(R.id.spinnerGroup, 0);   // History
        assertEquals(Arrays.asList("Maintenance|hw_en.pdf"), rows(1));
    }

    @Test
    public void missingPdfShowsToastAndAddsNoHistory() throws Exception {
        manuals();
        start();
        open();
        tab(1);
        table(1).getChildAt(2).performClick();
        assertEquals(activity.getString(R.string.manual_none), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        select(R.id.spinnerGroup, 0);
        assertEquals(Arrays.asList(), rows(1));
    }

    @Test
    public void withBothListsUnlistedPdfsGo_andVersion10UsesR50iAList() throws Exception {
        manuals();
        csv(R50, "Operator R-50iA,EN,SW,,r50_en.pdf");
        pdf("r50_en.pdf", "old.pdf");
        version = "10.10#5";
        start();
        ready();
        open();
        waitFor(() -> !new File(dir + "old.pdf").exists());
        assertTrue(new File(dir + "sw_ja.pdf").exists() && new File(dir + "r50_en.pdf").exists());
        tab(1);
        assertEquals(Arrays.asList("Operator R-50iA|r50_en.pdf"), rows(1));
    }

    @Test
    public void manualImportCopiesStickFolder_andOpenListRefreshes() throws Exception {
        File stick = Files.createTempDirectory("stick").toFile();
        write(new File(stick, R30), "Name,Lang,Group,RelatedId,File\nImported,EN,HW,,imp.pdf\n");
        write(new File(stick, R50), "Name,Lang,Group,RelatedId,File\n");   // updateList refreshes only with it
        write(new File(stick, "imp.pdf"), "%PDF-1.4\n");
        start();
        UsbStick.insert(activity, stick);
        idle();
        open();
        tab(1);
        assertEquals(Arrays.asList(), rows(1));
        menu().performIdentifierAction(R.id.item_usb_manual, 0);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.select_btn).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(UsbStick.treeUri()));
        idle();
        dialog.findViewById(R.id.run_btn).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("updateManualList") != null);
        assertTrue(new File(dir + "imp.pdf").exists());
        assertEquals(Arrays.asList("Imported|imp.pdf"), rows(1));
    }

    @Test
    public void splitLineWithCommaKeepsQuotedCommasAndEmptyCells() {
        assertArrayEquals(new String[]{"a", "b,c", "say \"hi\"", "", ""},
                ManualUtil.splitLineWithComma(" a ,\"b,c\",\"say \"\"hi\"\"\",,"));
    }

    private String useManualFor(double version) {
        CommonUtil.setControllerVersionInfo(app, new ArrayList<>(Arrays.asList(version, 0.0)));
        ManualUtil.setUseManual(dir);
        return ManualUtil.getUseManual();
    }

    @Test
    public void useManualIsR50iAOnlyFor10xWithItsList() throws Exception {
        assertEquals(R30, useManualFor(10.0));   // no R-50iA list
        csv(R50);
        assertEquals(R30, useManualFor(9.99));
        assertEquals(R50, useManualFor(10.0));
        assertEquals(R30, useManualFor(11.0));
    }

    @Test
    public void historyMovesToFrontKeepsTenAndIsPerManual() throws Exception {
        csv(R50);
        start();
        open();
        for (int i = 0; i < 11; i++) {
            list.addHistoryData("M" + i, i + ".pdf");
        }
        list.addHistoryData("again", "5.pdf");
        assertEquals(Arrays.asList("5.pdf", "10.pdf", "9.pdf", "8.pdf", "7.pdf", "6.pdf", "4.pdf", "3.pdf", "2.pdf", "1.pdf"),
                list.getHistIndexList());
        assertEquals(10, list.getHistDataMap().size());
        assertEquals("again", list.getHistDataMap().get("5.pdf"));
        assertFalse(list.getHistDataMap().containsKey("0.pdf"));
        useManualFor(10.0);
        assertEquals(Arrays.asList(), list.getHistIndexList());   // the R-50iA list has its own history
    }

    @Test
    public void replacedHistoryFileIsShownInTheOpenHistoryList() throws Exception {
        manuals();
        csv(R50);   // with both lists the cleanup thread renames gone history files
        app.getSharedPreferences("manual", Context.MODE_PRIVATE).edit().putInt("GROUP_INDEX", 0)
                .putString("HISTORY_MAP", "{\"map\":{\"hw_old.pdf\":\"Maintenance\"},\"mapIndex\":[\"hw_old.pdf\"]}").commit();
        File gate = new File(dir + "gate.csv");   // holds the cleanup thread until the history list is open
        assertEquals(0, new ProcessBuilder("mkfifo", gate.getPath()).start().waitFor());
        start();
        open();
        tab(1);
        assertEquals(Arrays.asList("Maintenance|hw_old.pdf"), rows(1));
        try (FileOutputStream out = new FileOutputStream(gate)) {
            out.write("Name,Lang,Group,RelatedId,File\n".getBytes());
        }
        waitFor(() -> rows(1).equals(Arrays.asList("Maintenance|hw_en.pdf")));
    }

    @Test
    public void reselectWithoutListenerAndPopupUnderATakenTagAreQuiet() {
        start();
        CustomSpinner spinner = new CustomSpinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, R.layout.spinner_item, Arrays.asList("a", "b")));
        spinner.setSelection(0);
        spinner.setSelection(0, false);
        ProgressPopupProcess first = ProgressPopupProcess.newInstance("first");
        ProgressPopupProcess second = ProgressPopupProcess.newInstance("second");
        first.show(activity.getSupportFragmentManager(), "popup");
        idle();
        second.show(activity.getSupportFragmentManager(), "popup");
        second.cancelPopup();
        idle();
        assertTrue(first.getDialog().isShowing());
    }
}
