package jp.co.obbetro.robot.tablettp.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static jp.co.obbetro.robot.tablettp.UsbOperationTest.idle;
import static jp.co.obbetro.robot.tablettp.UsbOperationTest.message;
import static jp.co.obbetro.robot.tablettp.UsbOperationTest.read;
import static jp.co.obbetro.robot.tablettp.UsbOperationTest.waitFor;
import static jp.co.obbetro.robot.tablettp.UsbOperationTest.waitForDialog;
import static jp.co.obbetro.robot.tablettp.UsbOperationTest.write;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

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
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;

import jp.co.obbetro.robot.tablettp.CommonConst;
import jp.co.obbetro.robot.tablettp.CommonUtil;
import jp.co.obbetro.robot.tablettp.MainActivity;
import jp.co.obbetro.robot.tablettp.R;
import jp.co.obbetro.robot.tablettp.stubs.UsbStick;

/** The file screen (drawer item 732) on UT1 and the USB stick stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class FileScreenTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File stick;
    private File ut1;

    @Before
    public void setUp() throws Exception {
        stick = Files.createTempDirectory("stick").toFile();
        CommonUtil.setFileOpeLastUsbRoot(null);
        CommonUtil.setFileOpeUt1LastPath("");
        ut1 = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), CommonConst.UT1_DIR_NAME);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts with the stick in and opens the file screen, picking the stick's root. */
    private void openFileScreen() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        UsbStick.insert(activity, stick);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.back_btn).performClick();  // the UT1 -> USB offer
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.item_file_ope, 0);
        idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(UsbStick.treeUri()));
        idle();
    }

    private FileOperationFragment screen() {
        return (FileOperationFragment) activity.getSupportFragmentManager().findFragmentByTag(CommonConst.FILE_OPERATION_TAG);
    }

    private View view(int id) {
        return screen().requireView().findViewById(id);
    }

    private View page(int number) {
        for (Fragment f : screen().getChildFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("Page") == number && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }

    private void tab(int number) {
        ((TabLayout) view(R.id.tab_layout)).getTabAt(number).select();
        idle();
    }

    private TextView row(int number, String name) {
        View page = page(number);
        RecyclerView list = page == null ? null : page.findViewById(R.id.file_list);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView row = list.getChildAt(i).findViewById(R.id.file_name);
            if (row.getText().toString().equals(name)) return row;
        }
        return null;
    }

    private void click(int number, String name) {
        ((View) row(number, name).getParent()).performClick();
        idle();
    }

    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void pasteOn(int number) throws Exception {
        tab(number);
        view(R.id.del_paste_btn).performClick();
        waitForDialog(activity.getString(R.string.dialog_file_ope_copy_comp));
        ok();
    }

    @Test
    public void copiesBothWaysAndRefusesWhatItMust() throws Exception {
        write(new File(stick, "usb.txt"), "from usb");
        write(new File(ut1, "a.txt"), "alpha");
        write(new File(ut1, "b.txt"), "beta");
        write(new File(ut1, "dir/c.txt"), "gamma");
        write(new File(ut1, "keep.txt"), "keep");
        openFileScreen();
        waitFor(() -> row(0, "keep.txt") != null);
        assertFalse(view(R.id.cp_cancel_btn).isEnabled());   // nothing selected: no copy
        click(0, "a.txt");
        click(0, "b.txt");
        click(0, "dir");
        assertEquals(activity.getString(R.string.filer_selected, 3), text(R.id.total_cnt_bottom));
        assertTrue(view(R.id.cp_cancel_btn).isEnabled());

        view(R.id.cp_cancel_btn).performClick();   // copy from UT1: paste shows, but not here
        idle();
        assertEquals(activity.getString(R.string.filer_btn_paste), text(R.id.del_paste_btn));
        assertFalse(view(R.id.del_paste_btn).isEnabled());
        view(R.id.del_paste_btn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        assertEquals(activity.getString(R.string.dialog_file_ope_err_same_device, "USB"), message(ShadowDialog.getLatestDialog()));
        ok();
        click(0, "keep.txt");
        assertEquals(activity.getString(R.string.dialog_file_ope_err_sel_file), message(ShadowDialog.getLatestDialog()));
        ok();

        pasteOn(1);
        assertEquals("alpha", read(new File(stick, "a.txt")));
        assertEquals("beta", read(new File(stick, "b.txt")));
        assertEquals("gamma", read(new File(stick, "dir/c.txt")));
        assertFalse(new File(stick, "keep.txt").exists());

        waitFor(() -> row(1, "dir") != null);
        view(R.id.select_all_btn).performClick();   // clear the pasted items' selection
        idle();
        click(1, "usb.txt");
        view(R.id.cp_cancel_btn).performClick();
        pasteOn(0);
        assertEquals("from usb", read(new File(ut1, "usb.txt")));
    }

    @Test
    public void aStickBackInWhileTheCopyResultShowsEndsTheCopy() throws Exception {
        write(new File(ut1, "a.txt"), "alpha");
        openFileScreen();
        waitFor(() -> row(0, "a.txt") != null);
        click(0, "a.txt");
        view(R.id.cp_cancel_btn).performClick();
        tab(1);
        view(R.id.del_paste_btn).performClick();
        waitForDialog(activity.getString(R.string.dialog_file_ope_copy_comp));
        UsbStick.remove(activity);
        idle();
        UsbStick.insert(activity, stick);
        idle();
        assertEquals(activity.getString(R.string.filer_btn_del), text(R.id.del_paste_btn));
        assertEquals(activity.getString(R.string.filer_btn_copy), text(R.id.cp_cancel_btn));
    }

    private void menu(int page, int item) {
        page(page).findViewById(R.id.menu).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private void mkdir(int page, String name) {
        menu(page, R.id.item_mkdir);
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(name);
        ok();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private void delete(int page, String... names) throws Exception {
        for (String name : names) click(page, name);
        view(R.id.del_paste_btn).performClick();
        idle();
        assertEquals("Delete " + names.length + " items?", message(ShadowDialog.getLatestDialog()));
        ok();
        waitForDialog(activity.getString(R.string.dialog_file_ope_del_comp));
        ok();
    }

    @Test
    public void deletesMakesFoldersUnmountsAndFollowsTheStick() throws Exception {
        write(new File(stick, "u1.txt"), "1");
        write(new File(stick, "udir/u2.txt"), "2");
        write(new File(ut1, "a.txt"), "alpha");
        write(new File(ut1, "dir/c.txt"), "gamma");
        openFileScreen();
        waitFor(() -> row(0, "a.txt") != null);
        delete(0, "a.txt", "dir");
        assertFalse(new File(ut1, "a.txt").exists() || new File(ut1, "dir").exists());
        mkdir(0, "made");
        assertTrue(new File(ut1, "made").isDirectory());

        tab(1);
        waitFor(() -> row(1, "u1.txt") != null);
        delete(1, "u1.txt", "udir");
        assertFalse(new File(stick, "u1.txt").exists() || new File(stick, "udir").exists());
        mkdir(1, "made");
        assertTrue(new File(stick, "made").isDirectory());

        menu(1, R.id.item_usb_unmount);
        Dialog unmount = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_usb_ope_msg_unmount),
                ((TextView) unmount.findViewById(R.id.main_msg)).getText().toString());
        unmount.findViewById(R.id.permission_link).performClick();
        idle();
        assertEquals(activity.getString(R.string.hint_m998), message(ShadowDialog.getLatestDialog()));
        ok();
        unmount.findViewById(R.id.back_btn).performClick();

        UsbStick.remove(activity);
        idle();
        assertEquals(activity.getString(R.string.dialog_usb_disable), message(ShadowDialog.getLatestDialog()));
        ok();
        assertEquals(View.VISIBLE, page(1).findViewById(R.id.warning_msg).getVisibility());

        UsbStick.insert(activity, stick);   // back in with the file screen open: asks for the root, no UT1 -> USB offer
        idle();
        Dialog setup = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_file_ope_setup_usb_root),
                ((TextView) setup.findViewById(R.id.link_msg)).getText().toString());
        setup.findViewById(R.id.link).performClick();
        idle();
        assertEquals(activity.getString(R.string.hint_732), message(ShadowDialog.getLatestDialog()));
    }
}
