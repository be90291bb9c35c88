/*
 * Runs a non-cancellable dialog with two tabs for browsing and moving files between the app's
 * local external-files directory ("UT1") and a USB tree picked through the storage access
 * framework. The dialog also keeps the shared bottom buttons in step with the page fragments kept
 * in pagerMap, and moves them through the modes NORMAL, SELECT, COPY_FROM/COPY_TO and PASTE_AFTER.
 * Delete and paste turn page paths into File objects or tree document ids, pass them to a new
 * FileControlUtil with a result callback, and reset page modes once the result dialog closes.
 * usbRootUri comes from a saved value or from the picker launched by safActResLaunch. The public
 * methods let outside code report USB detach and attach, register pages, and leave the screen.
 */
package jp.co.obbetro.robot.tablettp.filer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import jp.co.obbetro.robot.tablettp.CommonConst;
import jp.co.obbetro.robot.tablettp.CommonUtil;
import jp.co.obbetro.robot.tablettp.FileControlUtil;
import jp.co.obbetro.robot.tablettp.MainActivity;
import jp.co.obbetro.robot.tablettp.ProgressBarProcess;
import jp.co.obbetro.robot.tablettp.ProgressPopupProcess;
import jp.co.obbetro.robot.tablettp.R;

public class FileOperationFragment extends DialogFragment {
    /**
     * Tab labels, which double as the first segment of page paths; index 0 is the local tab and
     * index 1 the USB tab, and the literal positions 0 and 1 used below rely on this order.
     */
    private static final List<String> DEVICE_ITEM = Arrays.asList("UT1", "USB");
    /**
     * Page fragments keyed by tab position. createFragment puts entries in, addPagerInstance only
     * adds if absent and delPagerInstance removes them, so a position can be empty and every
     * lookup checks for null.
     */
    private final SparseArrayCompat<Fragment> pagerMap = new SparseArrayCompat<>(DEVICE_ITEM.size());
    private ViewPager2 viewPager;
    private FilerEventListener parentFilerEventListener;
    private ViewPager2.OnPageChangeCallback pagerChangeEvent;
    /**
     * Non-null from the start of a copy until its callback runs; isCopying reads this.
     */
    private ProgressBarProcess progressBar = null;
    /**
     * Non-null from the start of a delete until its callback runs; isDeleting reads this, so mode
     * changes are blocked during that span.
     */
    private ProgressPopupProcess progressPopup = null;
    /**
     * Root of the chosen USB tree; null means no root is set. It is filled from the saved value or
     * the picker result, cleared by clearUsbRoot or a failed pick, and passed to every
     * FileControlUtil run.
     */
    private Uri usbRootUri = null;
    private AlertDialog connectUsbDialog;
    private AlertDialog setupUsbDialog;
    /**
     * Latest copy result dialog; while it is showing, isCopying still reports true.
     */
    private AlertDialog copyCompDialog;
    private AlertDialog removeUsbDialog;

    public static FileOperationFragment newInstance() {
        return new FileOperationFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back press and outside touches cannot close the dialog, so the way out is
        // exitFileOpeScreen.
        setCancelable(false);
        setShowsDialog(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.file_operation_frame, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //画面サイズを確保
        resizeDialogFragment();

        // Without a saved root, the picker opens at once and safActResLaunch handles the result;
        // otherwise the saved tree Uri is reused with no prompt.
        if (CommonUtil.getFileOpeLastUsbRoot()==null){
            //ファイル操作を開始する時に、ツリードキュメントを表すUri を入手してください。
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            safActResLaunch.launch(intent);
        }else{
            usbRootUri = CommonUtil.getFileOpeLastUsbRoot();
        }

        // Creates the listener before the adapter is attached, so getParentListener never hands
        // pages a null value.
        setParentFilerListener();
        viewPager = view.findViewById(R.id.pager);
        setPagerChangeEvent();
        viewPager.registerOnPageChangeCallback(pagerChangeEvent);
        viewPager.setAdapter(new FileOperationAdapter(this));
        // Swiping is off, so only the tabs change the page, which keeps the selection and copy
        // states of each page in place.
        viewPager.setUserInputEnabled(false);
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> tab.setText(DEVICE_ITEM.get(position))
        ).attach();
        TextView totalCntView = requireView().findViewById(R.id.total_cnt_bottom);
        // The counter starts at zero selected items before any page reports a selection.
        totalCntView.setText(requireContext().getString(R.string.filer_selected, 0));
        setPasteBtnListener();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The resize is deferred by 100 ms on the main thread, so the display metrics and visible
        // frame are read after the new configuration has been applied rather than inside the
        // callback.
        new Handler(Looper.getMainLooper()).postDelayed(this::resizeDialogFragment, 100);
    }

    /**
     * Height is the display height minus the top of the visible frame minus a fixed 210 px, and
     * width fills the parent. For example, a 1200 px display with the frame top at 48 gives 1200 -
     * 48 - 210 = 942 px.
     */
    private void resizeDialogFragment(){
        //画面サイズを確保
        int windowHeight = getResources().getDisplayMetrics().heightPixels;
        Rect rectangle = new Rect();
        Window window = requireActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        // Requires a live dialog; requireNonNull throws if getDialog() is null, so this only runs
        // while the dialog is shown.
        WindowManager.LayoutParams layoutParams = Objects.requireNonNull(getDialog()).getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = windowHeight - statusBarHeight -210;
        getDialog().getWindow().setAttributes(layoutParams);
    }

    private void setPagerChangeEvent(){
        pagerChangeEvent = new ViewPager2.OnPageChangeCallback(){
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Brings the toolbar in line with the newly selected page's mode, because both
                // tabs share one set of buttons.
                FileOperationPageFragment fragment = (FileOperationPageFragment)pagerMap.get(position);
                //ページが生成済みなら、そのモードに合わせる
                if (fragment != null){
                    changeMode(fragment.getMode());
                } else {
                    //貼り付け後に削除されている場合、貼付モード継続（厳密にはモードの明示はない）
                    Button leftBtn = requireView().findViewById(R.id.del_paste_btn);
                    // A paste label means a copy was in progress before this page existed, so
                    // paste stays enabled instead of being reset to NORMAL.
                    if (leftBtn.getText().equals(requireContext().getString(R.string.filer_btn_paste))){
                        requireView().findViewById(R.id.del_paste_btn).setEnabled(true);
                    } else {
                        changeMode(CommonConst.FILE_OPE_MODE.NORMAL);
                    }
                }
                //USBタブの場合、未接続なら接続ダイアログ、ルート未設定なら設定ダイアログを表示
                if (position == 1)
                    if (!CommonUtil.isUsbMount(requireContext())){
                        showConnectUsb();
                    }else if (usbRootUri == null){
                        showSetupUsbRoot(false);
                    }
            }
        };
    }

    private void setParentFilerListener(){
        // Shared callback for the pages, which report mode requests, selection counts and errors
        // to the dialog.
        parentFilerEventListener = new FilerEventListener() {
            @Override
            public void onChangeMode(CommonConst.FILE_OPE_MODE mode) {
                //削除中は、モード変更禁止
                if (isDeleting())
                    return;
                changeMode(mode);
            }
            @Override
            public void onItemSelected(int selectedCnt) {
                TextView totalCntView = requireView().findViewById(R.id.total_cnt_bottom);
                totalCntView.setText(requireContext().getString(R.string.filer_selected, selectedCnt));
            }
            @Override
            public void onError(ERROR_TYPE errType) {
                showErrDialog(errType);
            }
        };
    }

    private void setPasteBtnListener(){
        PasteButton leftBtn = requireView().findViewById(R.id.del_paste_btn);
        // The error is shown only while the button reads paste and is disabled, which per
        // changeMode is the COPY_FROM state on the source tab.
        leftBtn.setFilerEventListener(new FilerEventListener() {
            @Override
            public void onError(ERROR_TYPE err) {
                if (leftBtn.getText().equals(requireContext().getString(R.string.filer_btn_paste))
                        && !leftBtn.isEnabled()){
                    showErrDialog(ERROR_TYPE.SAME_DEVICE);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the callback registered in onViewCreated so the pager no longer calls into this
        // fragment.
        viewPager.unregisterOnPageChangeCallback(pagerChangeEvent);
    }

    /**
     * Sets the three buttons and the counter for a mode. Only NORMAL, SELECT, COPY_FROM and
     * COPY_TO have cases, so other values such as PASTE_AFTER leave the toolbar as it was.
     */
    public void changeMode(CommonConst.FILE_OPE_MODE mode){
        Button rightBtn = requireView().findViewById(R.id.select_all_btn);
        Button leftBtn = requireView().findViewById(R.id.del_paste_btn);
        Button rightBottomBtn = requireView().findViewById(R.id.cp_cancel_btn);
        TextView totalCntView = requireView().findViewById(R.id.total_cnt_bottom);

        switch (mode){
            case NORMAL:
                //「選択された」 0
                totalCntView.setText(requireContext().getString(R.string.filer_selected, 0));
                //「削除」
                leftBtn.setText(R.string.filer_btn_del);
                // NORMAL disables delete and copy instead of replacing their listeners, so the
                // handlers from an earlier mode stay attached but cannot fire.
                leftBtn.setEnabled(false);

                //「コピー」
                rightBottomBtn.setText(R.string.filer_btn_copy);
                rightBottomBtn.setEnabled(false);

                //「全部選択」
                rightBtn.setText(R.string.filer_btn_select_all);
                rightBtn.setVisibility(View.VISIBLE);
                rightBtn.setOnClickListener(v -> onClickItemAll(true));
                break;
            case SELECT:
                FileOperationPageFragment fragment = ((FileOperationPageFragment)pagerMap.get(viewPager.getCurrentItem()));
                // The counter shows the current page's selection count, or 0 if that page has not
                // been created.
                int selectedCnt = (fragment == null) ? 0 : fragment.getSelectedCnt();
                //「選択された」
                totalCntView.setText(requireContext().getString(R.string.filer_selected, selectedCnt));

                //「クリア」
                rightBtn.setText(R.string.filer_btn_clear_all);
                rightBtn.setVisibility(View.VISIBLE);
                rightBtn.setOnClickListener(v -> onClickItemAll(false));

                //「削除」
                leftBtn.setText(R.string.filer_btn_del);
                leftBtn.setEnabled(true);
                leftBtn.setOnClickListener(v -> onClickDel());

                //「コピー」
                rightBottomBtn.setText(R.string.filer_btn_copy);
                rightBottomBtn.setEnabled(true);
                // Starts a copy. The current tab becomes COPY_FROM and every other existing page
                // becomes COPY_TO. For example, from tab 0, tab 0 is the source and tab 1 the
                // target, and switching to tab 1 then calls changeMode(COPY_TO) through
                // onPageSelected, which enables paste.
                rightBottomBtn.setOnClickListener(v -> {
                    for (int tab_pos = 0; tab_pos < pagerMap.size(); tab_pos++){
                        FileOperationPageFragment pageFragment = (FileOperationPageFragment)pagerMap.valueAt(tab_pos);
                        if (pageFragment == null)
                            continue;
                        //選択中のタブ=コピー元（FROM）
                        if (pagerMap.keyAt(tab_pos) == viewPager.getCurrentItem()){
                            pageFragment.changeMode(CommonConst.FILE_OPE_MODE.COPY_FROM);
                        } else {
                            pageFragment.changeMode(CommonConst.FILE_OPE_MODE.COPY_TO);
                        }
                    }
                    changeMode(CommonConst.FILE_OPE_MODE.COPY_FROM);
                });
                break;
            case COPY_FROM:
            case COPY_TO:
                //「実行」ボタン表示
                View runBtnArea = requireView().findViewById(R.id.run_btn_area);
                runBtnArea.setVisibility(View.VISIBLE);
                //「全部選択」ボタンを表示しない
                rightBtn.setVisibility(View.INVISIBLE);

                //戻る
                rightBottomBtn.setText(R.string.dialog_btn_cancel);
                rightBottomBtn.setOnClickListener(v -> {
                    // Cancel is ignored while a copy runs or its result dialog is open, so pages
                    // cannot leave copy mode mid-transfer.
                    if (isCopying())
                        return;
                    for (int tab_pos = 0; tab_pos < pagerMap.size(); tab_pos++){
                        FileOperationPageFragment pageFragment = (FileOperationPageFragment)pagerMap.valueAt(tab_pos);
                        if (pageFragment == null)
                            continue;
                        pageFragment.changeMode(CommonConst.FILE_OPE_MODE.NORMAL);
                    }
                    changeMode(CommonConst.FILE_OPE_MODE.NORMAL);
                });

                //貼り付け
                leftBtn.setText(R.string.filer_btn_paste);
                // Paste is enabled only on the target side. On the source tab it stays disabled,
                // and setPasteBtnListener keys its same-device error on that state.
                leftBtn.setEnabled(mode == CommonConst.FILE_OPE_MODE.COPY_TO);
                leftBtn.setOnClickListener(v -> onClickPaste());
                break;
        }
    }

    /**
     * Select-all and clear only act on a page in NORMAL or SELECT, so they do nothing during copy
     * modes.
     */
    private void onClickItemAll(boolean enableSelectAll) {
        FileOperationPageFragment fragment = (FileOperationPageFragment)pagerMap.get(viewPager.getCurrentItem());
        if (fragment != null){
            if(fragment.getMode() == CommonConst.FILE_OPE_MODE.NORMAL
                    || fragment.getMode() == CommonConst.FILE_OPE_MODE.SELECT)
                fragment.chgItemSelectAll(enableSelectAll);
        }
    }

    private void onClickDel(){
        FileOperationPageFragment fragment = (FileOperationPageFragment)pagerMap.get(viewPager.getCurrentItem());
        if (fragment == null)
            return;
        // The selected count picks the plural form and is also formatted into the message.
        String confirmMsg = getResources().getQuantityString(
                R.plurals.dialog_file_ope_ask_delete,
                fragment.getSelectedCnt(),
                fragment.getSelectedCnt());

        // Reads the system locale, not the app's, to decide whether to adjust the message.
        String languageCode = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        if (languageCode.equals(java.util.Locale.CHINESE.getLanguage())
                && fragment.getSelectedCnt() == 1){
            //in case China only 1 file selected, need some special process
            confirmMsg = confirmMsg.replaceFirst("s.$", ".");
        }
        AlertDialog.Builder confirmDelDialog = new AlertDialog.Builder(requireActivity())
                .setTitle("")
                .setMessage(confirmMsg)
                .setPositiveButton("OK", (dialogInterface, i) -> {
                    //get selected file path from ArrayList<>
                    ArrayMap<String, List<String>> fMap = fragment.getSelectedList();
                    String treeDocId;
                    String usbRootDir;
                    String currPageDir = fragment.getCurrPath();
                    // Local paths are resolved to a File under the app's external files directory.
                    // All other paths are turned into a document id inside the USB tree.
                    if (currPageDir.startsWith(DEVICE_ITEM.get(0))){
                        //delete file if current path is "UT1"
                        usbRootDir = requireContext().getExternalFilesDir(null) + "/";
                        File delTarget = new File(usbRootDir + currPageDir);
                        delFileProc(CommonConst.FILE_CTRL_TYPE.DEL_FILE, delTarget, fMap);
                    }else{
                        int rootLength = 0;
                        //delete file if current path is "USB"
                        if (usbRootUri != null) {
                            treeDocId = DocumentsContract.getTreeDocumentId(usbRootUri);
                            //2DB8-3603:
                            //根目录的File路径为：/storage/2DB8-3603/
                            //根目录的Document路径为：2DB8-3603:
                            if (treeDocId.chars().filter(ch -> ch == ':').count() == 1 && treeDocId.endsWith(":"))
                                //special case if root path is "2DB8-3603:"
                                rootLength = 4;
                            else
                                rootLength = 3;
                        } else {
                            treeDocId = "";
                        }
                        // A path with no "/" is the top of the USB tab and maps to the tree id
                        // itself. With no root, treeDocId is "" and rootLength is 0, so the whole
                        // path is kept.
                        usbRootDir = (currPageDir.contains("/")) ? treeDocId + currPageDir.substring(rootLength) : treeDocId;
                        delFileProc(CommonConst.FILE_CTRL_TYPE.DEL_DOC, usbRootDir, fMap);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialog_btn_cancel), null);
        confirmDelDialog.show();
    }

    //delete file
    private void delFileProc(CommonConst.FILE_CTRL_TYPE delType, Object delTarget, ArrayMap<String, List<String>> fMap){
        // A new FileControlUtil is used for each delete, so its callback and getHasDir refer only
        // to this run.
        FileControlUtil mFileControlUtil = new FileControlUtil(requireActivity());
        String popMessage = getResources().getString(R.string.dialog_file_ope_deleting);
        // Any earlier popup is closed before a new one is shown, so one popup is up and isDeleting
        // stays true from here until the callback.
        if (progressPopup != null){
            progressPopup.cancelPopup();
            progressPopup = null;
        }
        progressPopup = ProgressPopupProcess.newInstance(popMessage);
        progressPopup.show(requireActivity().getSupportFragmentManager(), "DelFile");
        mFileControlUtil.setOnCallBack(new FileControlUtil.CallBackTask() {
            @Override
            public void CallBack(int resultNum) {
                super.CallBack(resultNum);
                if (progressPopup != null){
                    progressPopup.cancelPopup();
                    progressPopup = null;
                }
                String msg = "";
                // Result 1 picks the completion text and 9 the failure text. Any other code leaves
                // the message empty but still shows the dialog.
                switch (resultNum) {
                    case 1: {
                        msg = getResources().getString(R.string.dialog_file_ope_del_comp);
                        break;
                    }
                    case 9: {
                        msg = getResources().getString(R.string.dialog_file_ope_del_fail);
                        break;
                    }
                }
                // OK and cancel both call finishedDel. Cancel is possible only when the result is
                // 1, so on failure only OK closes the dialog.
                new AlertDialog.Builder(requireActivity())
                        .setTitle("")
                        .setMessage(msg)
                        .setPositiveButton("OK", (dialog, which) -> {
                            finishedDel(mFileControlUtil.getHasDir());
                        })
                        .setOnCancelListener(dialog -> finishedDel(mFileControlUtil.getHasDir()))
                        // cancelable only when completed
                        .setCancelable(resultNum == 1)
                        .show();
            }
        });
        // The callback is set before execute, so it is in place before any work starts.
        mFileControlUtil.execute(delType, delTarget, fMap, usbRootUri);
    }

    //all process should reset to initialize state after delete item.
    private void finishedDel(boolean hasDir) {
        for (int i = 0; i < pagerMap.size(); i++){
            FileOperationPageFragment fragment = (FileOperationPageFragment)pagerMap.valueAt(i);
            if (fragment == null)
                continue;
            //current tab used to delete item.
            if (pagerMap.keyAt(i) == viewPager.getCurrentItem()){
                changeMode(CommonConst.FILE_OPE_MODE.NORMAL);
                fragment.changeMode(CommonConst.FILE_OPE_MODE.NORMAL);
                fragment.updFileListAfterDel(hasDir);
            } else if (fragment.getMode() == CommonConst.FILE_OPE_MODE.COPY_FROM
                    || fragment.getMode() == CommonConst.FILE_OPE_MODE.COPY_TO){
                //other tabs leave copy mode
                fragment.changeMode(CommonConst.FILE_OPE_MODE.NORMAL);
            }
        }
    }

    /**
     * Uses the first page found in COPY_FROM as the source. If none exists, fMap stays null and
     * copyFromPath stays "".
     */
    private void onClickPaste(){
        String localRootDir = requireContext().getExternalFilesDir(null) + "/";
        ArrayMap<String, List<String>> fMap = null;
        String copyFromPath = "";

        //コピー元のタブを探す
        for (int tab_pos = 0; tab_pos < pagerMap.size(); tab_pos++){
            FileOperationPageFragment fCopyFrom = (FileOperationPageFragment)pagerMap.valueAt(tab_pos);
            if (fCopyFrom == null)
                continue;
            if (fCopyFrom.getMode() == CommonConst.FILE_OPE_MODE.COPY_FROM){
                fMap = fCopyFrom.getSelectedList();
                copyFromPath = fCopyFrom.getCurrPath();
                break;
            }
        }

        // The current page is the paste target, and nothing happens if that page has not been
        // created.
        FileOperationPageFragment fCopyTo = (FileOperationPageFragment)pagerMap.get(viewPager.getCurrentItem());
        if (fCopyTo == null)
            return;
        String copyToPath = fCopyTo.getCurrPath();

        String treeDocId = "";
        int rootLength = 0;
        if (usbRootUri != null) {
            treeDocId = DocumentsContract.getTreeDocumentId(usbRootUri);
            //special case if root path equals "2DB8-3603:"
            if (treeDocId.chars().filter(ch -> ch == ':').count() == 1 && treeDocId.endsWith(":"))
                rootLength = 4;
            else
                rootLength = 3;
        }
        // Both paths are first turned into USB document ids with the same rule as onClickDel. The
        // switch below replaces whichever side is local with a File.
        Object cpSource = (copyFromPath.contains("/")) ? treeDocId + copyFromPath.substring(rootLength) : treeDocId;
        String copyToDoc = (copyToPath.contains("/")) ? treeDocId + copyToPath.substring(rootLength) : treeDocId;
        Object cpTarget = null;

        CommonConst.FILE_CTRL_TYPE copyType;
        // The type comes from the path prefixes. UT1→USB is FILE_TO_DOC, USB→UT1 is DOC_TO_FILE
        // and UT1→UT1 is FILE_TO_FILE. Every other pair, including an empty source path, falls
        // through to DOC_TO_DOC.
        if (copyFromPath.startsWith(DEVICE_ITEM.get(0)) && copyToPath.startsWith(DEVICE_ITEM.get(1))){
            //1.copy UT1 files to USB location
            copyType = CommonConst.FILE_CTRL_TYPE.CP_FILE_TO_DOC;
        } else if(copyFromPath.startsWith(DEVICE_ITEM.get(1)) && copyToPath.startsWith(DEVICE_ITEM.get(0))){
            //2.copy USB files to UT1 location
            copyType = CommonConst.FILE_CTRL_TYPE.CP_DOC_TO_FILE;
        } else if(copyFromPath.startsWith(DEVICE_ITEM.get(0)) && copyToPath.startsWith(DEVICE_ITEM.get(0))) {
            //3.copy UT1 file to UT1 location
            copyType = CommonConst.FILE_CTRL_TYPE.CP_FILE_TO_FILE;
        }else{
            //copy USB files process.
            copyType = CommonConst.FILE_CTRL_TYPE.CP_DOC_TO_DOC;
        }

        // Local sides become Files under the app directory. A USB source keeps the document id
        // string set above, and a USB target takes copyToDoc.
        switch (copyType){
            case CP_FILE_TO_FILE:
                cpSource = new File(localRootDir + copyFromPath);
                cpTarget = new File(localRootDir + copyToPath);
                break;
            case CP_FILE_TO_DOC:
                cpSource = new File(localRootDir + copyFromPath);
                cpTarget = copyToDoc;
                break;
            case CP_DOC_TO_DOC:
                cpTarget = copyToDoc;
                break;
            case CP_DOC_TO_FILE:
                cpTarget = new File(localRootDir + copyToPath);
                break;
            default:
                cpSource = null;
                break;
        }
        // Note the argument order: target before source.
        startCopyProc(copyType, cpTarget, cpSource, fMap);
    }

    //copy file
    private void startCopyProc(CommonConst.FILE_CTRL_TYPE copyType, Object cpTarget, Object cpSource, ArrayMap<String, List<String>> fMap){
        FileControlUtil mFileControlUtil = new FileControlUtil(requireActivity());
        // Setting progressBar here marks the copy as running for isCopying until the callback
        // clears it.
        progressBar = null;
        String msgCopying = getResources().getString(R.string.dialog_file_ope_copying);
        progressBar = ProgressBarProcess.newInstance(msgCopying, mFileControlUtil);
        progressBar.show(requireActivity().getSupportFragmentManager(), null);

        mFileControlUtil.setOnCallBack(new FileControlUtil.CallBackTask() {
            @Override
            public void CallBack(int resultNum) {
                super.CallBack(resultNum);
                if (progressBar != null){
                    progressBar.cancelPopup();
                    progressBar = null;
                }
                View dView;
                // Result 1 shows the completion dialog, 9 shows a failure dialog with a settings
                // link, and 99 calls finishedCopy with no dialog. For any other code, the progress
                // bar is closed and nothing more happens.
                switch (resultNum){
                    case 1:
                        AlertDialog.Builder adb = new AlertDialog.Builder(requireActivity());
                        adb.setMessage(R.string.dialog_file_ope_copy_comp)
                                .setPositiveButton("OK", (dialogInterface, i) -> finishedCopy(mFileControlUtil.getHasDir(), mFileControlUtil.getCopiedList()))
                                .setOnCancelListener(dialogInterface -> finishedCopy(mFileControlUtil.getHasDir(), mFileControlUtil.getCopiedList()));
                        //save object
                        copyCompDialog = adb.create();

                        copyCompDialog.show();
                        break;
                    case 9:
                        dView = View.inflate(requireActivity(), R.layout.link_dialog, requireView().findViewById(R.id.link_dialog));
                        //set error message
                        TextView msgView = dView.findViewById(R.id.link_msg);
                        TextView infoView = dView.findViewById(R.id.link_msg_info);
                        TextView linkView = dView.findViewById(R.id.link);

                        AlertDialog.Builder msgDialogBuilder = new AlertDialog.Builder(requireActivity(), R.style.DialogCustomTheme);

                        msgView.setText(R.string.dialog_file_ope_copy_fail);
                        linkView.setText(R.string.dialog_link_storage);
                        // The extra failure text depends on the target side: copies into local
                        // storage get the tab text, and copies into USB get the USB text.
                        switch (copyType) {
                            case CP_FILE_TO_FILE:
                            case CP_DOC_TO_FILE:
                                infoView.setText(R.string.dialog_file_copy_err_tab);
                                break;
                            case CP_FILE_TO_DOC:
                            case CP_DOC_TO_DOC:
                                infoView.setText(R.string.dialog_file_copy_err_usb);
                                break;
                        }

                        Intent intent = new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS  );
                        // The link is wired only if some activity resolves the settings intent;
                        // otherwise it is hidden. The try/catch still covers the activity
                        // disappearing between the check and the click.
                        if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                            linkView.setOnClickListener(view -> {
                                try{
                                    startActivity(intent);
                                } catch (ActivityNotFoundException ex) {
                                    Log.e("[ActivityNotFoundException]", String.valueOf(ex));
                                }
                            });
                        }else {
                            linkView.setVisibility(View.GONE);
                        }

                        msgDialogBuilder.setView(dView)
                                .setTitle("")
                                .setPositiveButton("OK", (dialogInterface, i) -> finishedCopy(mFileControlUtil.getHasDir(), mFileControlUtil.getCopiedList()))
                                .setOnCancelListener(dialogInterface -> finishedCopy(mFileControlUtil.getHasDir(), mFileControlUtil.getCopiedList()))
                                .setCancelable(false);

                        copyCompDialog = msgDialogBuilder.create();

                        copyCompDialog.show();

                        break;
                    case 99:
                        finishedCopy(mFileControlUtil.getHasDir(), mFileControlUtil.getCopiedList());
                        break;
                }
            }
        });
        mFileControlUtil.execute(copyType, cpTarget, cpSource, fMap, progressBar, usbRootUri);
    }

    //all process should reset to initialize state after copy item.
    private void finishedCopy(boolean hasDir, List<String> usedCpTargets) {
        for (int tab_pos = 0; tab_pos < pagerMap.size(); tab_pos++){
            FileOperationPageFragment fragment = (FileOperationPageFragment)pagerMap.valueAt(tab_pos);
            if (fragment == null)
                continue;
            //copy-from always has everything unselected
            if (fragment.getMode() == CommonConst.FILE_OPE_MODE.COPY_FROM
                    || (pagerMap.keyAt(tab_pos) == 1 && usbRootUri == null)){
                changeMode(CommonConst.FILE_OPE_MODE.NORMAL);
                fragment.changeMode(CommonConst.FILE_OPE_MODE.NORMAL);
            }else if (fragment.getMode() == CommonConst.FILE_OPE_MODE.COPY_TO){
                //copy-to pager, change to paste-moded
                changeMode(CommonConst.FILE_OPE_MODE.PASTE_AFTER);
                fragment.changeMode(CommonConst.FILE_OPE_MODE.PASTE_AFTER);
                fragment.updFileListAfterCpy(hasDir, usedCpTargets);
            }
        }
    }

    private void showErrDialog(FilerEventListener.ERROR_TYPE errType) {
        String errMsg = "";
        switch (errType) {
            case SELECT_FILE: {
                errMsg = requireContext().getString(R.string.dialog_file_ope_err_sel_file);
                break;
            }
            case MOVE_DIR: {
                errMsg = requireContext().getString(R.string.dialog_file_ope_err_move_dir);
                break;
            }
            case SAME_DEVICE: {
                // The message names the other tab's device. On tab 0 it inserts "USB", and on tab
                // 1 "UT1".
                String sourceDevice = (viewPager.getCurrentItem() == 0) ? DEVICE_ITEM.get(1) : DEVICE_ITEM.get(0);
                errMsg = requireContext().getString(R.string.dialog_file_ope_err_same_device, sourceDevice);
                break;
            }
        }
        new AlertDialog.Builder(requireActivity())
                .setTitle("")
                .setMessage(errMsg)
                .setPositiveButton("OK", null)
                .setCancelable(false) //prevent cancel event
                .show();
    }

    private void showConnectUsb() {
        // Builds a new connect dialog only when none is showing, so repeated tab switches or
        // detach events do not stack dialogs.
        if (connectUsbDialog == null || !connectUsbDialog.isShowing()){
            ImageView usbImage = new ImageView(requireActivity());
            usbImage.setImageResource(R.drawable.usb_not_connection);
            connectUsbDialog = (new AlertDialog.Builder(requireActivity()))
                    .setTitle("")
                    .setMessage(R.string.dialog_usb_disable)
                    .setView(usbImage)
                    .setPositiveButton("OK", null)
                    .setCancelable(false) //prevent cancel event, only press OK
                    .create();
            connectUsbDialog.show();
        }
    }

    public void showSetupUsbRoot(boolean isErr){
        // Same single-instance guard as the connect dialog. With isErr, the error text is placed
        // before the setup instructions.
        if (setupUsbDialog == null || !setupUsbDialog.isShowing()) {
            View dView = View.inflate(requireActivity(), R.layout.link_dialog, requireView().findViewById(R.id.link_dialog));
            TextView msgView = dView.findViewById(R.id.link_msg);
            SpannableStringBuilder sb = new SpannableStringBuilder();
            if (isErr)
                sb.append(getResources().getText(R.string.dialog_file_ope_setup_usb_err));
            sb.append(getResources().getText(R.string.dialog_file_ope_setup_usb_root));
            msgView.setText(sb);
            TextView infoView = dView.findViewById(R.id.link_msg_info);
            infoView.setVisibility(View.GONE);
            TextView linkView = dView.findViewById(R.id.link);
            linkView.setText(getResources().getText(R.string.dialog_link_usb_permission));
            linkView.setOnClickListener(ev -> {
                ((MainActivity)requireActivity()).showHintDialog(CommonConst.OPEN_DOCUMENT_TREE_REQUEST_FILE_OPE);
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.DialogCustomTheme);
            builder.setView(dView)
                    .setTitle("")
                    .setPositiveButton("OK", (dialogInterface, i) -> {
                        //the Uri to a tree document representing the user-selected directory.
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // OK opens the picker again, and its result goes through safActResLaunch.
                        // Cancel leaves usbRootUri as it is.
                        safActResLaunch.launch(intent);
                    })
                    .setNegativeButton(getResources().getString(R.string.dialog_btn_cancel), null)
                    //prevent cancel event, only press OK
                    .setCancelable(false)
            ;
            setupUsbDialog = builder.create();
            setupUsbDialog.show();
        }
    }

    /**
     * Handles loss of the USB root. It clears the Uri, closes the unmount dialog, prompts to
     * connect if the USB tab is visible and resets the USB page. Copy modes end unless a copy is
     * running. A USB page in SELECT or PASTE_AFTER drops to NORMAL, and the toolbar follows only
     * if that tab is visible.
     */
    public void clearUsbRoot(){
        //usb is disconnected or not root, then reset.
        usbRootUri = null;
        if (removeUsbDialog != null && removeUsbDialog.isShowing()){
            removeUsbDialog.dismiss();
        }
        //if USB page is showing, then show connect usb dialog.
        if (viewPager.getCurrentItem() == 1)
            showConnectUsb();
        FileOperationPageFragment fragment;
        fragment = (FileOperationPageFragment)pagerMap.get(1);
        //USB page: reset to undetected state
        if (fragment != null)
            fragment.undetectedUsbPager();
        for (int tab_pos = 0; tab_pos < pagerMap.size(); tab_pos++){
            fragment = (FileOperationPageFragment)pagerMap.valueAt(tab_pos);
            if (fragment == null)
                continue;
            // copy mode is cancelled unless copying
            if (fragment.getMode() == CommonConst.FILE_OPE_MODE.COPY_FROM
                    || fragment.getMode() == CommonConst.FILE_OPE_MODE.COPY_TO){
                if (!isCopying()){
                    changeMode(CommonConst.FILE_OPE_MODE.NORMAL);
                    fragment.changeMode(CommonConst.FILE_OPE_MODE.NORMAL);
                }
                // if current mode is SELECT for usb view then change
            } else if (fragment.getMode() == CommonConst.FILE_OPE_MODE.SELECT
                    || fragment.getMode() == CommonConst.FILE_OPE_MODE.PASTE_AFTER){
                if (pagerMap.keyAt(tab_pos) == 1){
                    fragment.changeMode(CommonConst.FILE_OPE_MODE.NORMAL);
                    if (viewPager.getCurrentItem() == 1){
                        changeMode(CommonConst.FILE_OPE_MODE.NORMAL);
                    }
                }
            }
        }
    }

    /**
     * Handles a newly attached USB. It closes the connect prompt and, on the USB tab, cancels any
     * open copy result dialog, which finishes that copy through its cancel listener. It then asks
     * for the root again.
     */
    public void detectedUsb(){
        //connected with usb, so disconnected dialog should disabled
        if (connectUsbDialog != null && connectUsbDialog.isShowing()){
            connectUsbDialog.dismiss();
        }
        //if USB page is showing, ask for the usb root again.
        if (viewPager.getCurrentItem()==1){
            // A copy result dialog still open on the USB tab is cancelled before asking for the
            // root again, which ends the copy as its OK does.
            if (copyCompDialog != null && copyCompDialog.isShowing()){
                copyCompDialog.cancel();
            }
            showSetupUsbRoot(false);
        }
    }

    public void addPagerInstance(Fragment fragment, int position){
        // putIfAbsent keeps an entry already placed by createFragment.
        pagerMap.putIfAbsent(position, fragment);
    }

    public void delPagerInstance(int position){
        pagerMap.remove(position);
    }

    public Uri getUsbUri(){
        return usbRootUri;
    }

    public FilerEventListener getParentListener() {
        return parentFilerEventListener;
    }

    public String getDeviceName(int tabId) {
        return DEVICE_ITEM.get(tabId);
    }

    public int getCurrentPage(){
        return viewPager.getCurrentItem();
    }

    public boolean isDeleting() {
        return progressPopup != null;
    }

    public boolean isCopying() {
        // Counts both a running copy and an open result dialog as copying, so pages stay in copy
        // mode until that dialog is closed.
        if (progressBar != null || (copyCompDialog != null && copyCompDialog.isShowing())){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a new unmount dialog on each call and overwrites removeUsbDialog, which clearUsbRoot
     * later dismisses. The unused parts of the shared layout are hidden after show.
     */
    public void showRemoveUsbDialog(){
        //モーダルダイアログを表示
        View dView = View.inflate(requireContext(), R.layout.usb_operation_detail_dialog, requireView().findViewById(R.id.usbOperationDetail));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(dView);
        removeUsbDialog = builder.create();
        removeUsbDialog.show();

        TextView mainMsg = dView.findViewById(R.id.main_msg);
        TextView permissionLink = dView.findViewById(R.id.permission_link);

        mainMsg.setText(R.string.dialog_usb_ope_msg_unmount);
        permissionLink.setText(R.string.dialog_link_usb_unmount);
        //hide other contents
        dView.findViewById(R.id.ask_msg).setVisibility(View.GONE);
        dView.findViewById(R.id.detail_image).setVisibility(View.GONE);
        dView.findViewById(R.id.select_btn).setVisibility(View.GONE);
        dView.findViewById(R.id.dir_title).setVisibility(View.GONE);
        dView.findViewById(R.id.dir_name).setVisibility(View.GONE);

        permissionLink.setOnClickListener(ev -> {
            ((MainActivity)requireActivity()).showHintDialog(CommonConst.OPEN_DOCUMENT_TREE_REQUEST_UNMOUNT);
        });

        Button runBtn = dView.findViewById(R.id.run_btn);
        runBtn.setEnabled(true);
        runBtn.setOnClickListener(bv -> {
            removeUsbDialog.dismiss();
            Intent intent = new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
            // The dialog is already dismissed at this point. If no settings activity resolves, the
            // run button is only hidden instead of opening anything.
            if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.e("[ActivityNotFoundException]", String.valueOf(ex));
                }
            } else {
                bv.setVisibility(View.INVISIBLE);
            }
        });

        Button backBtn = dView.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(bv -> {
            removeUsbDialog.dismiss();
        });
    }

    /**
     * Leaves the screen. Only when page 0 exists are its current path and any chosen USB root
     * saved for the next opening. After the dismiss, if USB is still mounted, the activity is
     * asked to start the next operation.
     */
    public void exitFileOpeScreen(){
        FileOperationPageFragment fragment = (FileOperationPageFragment)pagerMap.get(0);
        if (fragment != null){
            //set default saved path
            CommonUtil.setFileOpeUt1LastPath(fragment.getCurrPath());
            if (usbRootUri != null){
                //set default saved uri
                CommonUtil.setFileOpeLastUsbRoot(usbRootUri);
            }
        }
        //次の操作
        dismissAllowingStateLoss();

        if (CommonUtil.isUsbMount(requireContext())){
            ((MainActivity)requireActivity()).showOperation(CommonConst.OPEN_DOCUMENT_TREE_REQUEST_UT1_TO_USB);
        }
    }

    /**
     *ressultRegister for open SAF screen.
     */
    private final ActivityResultLauncher<Intent> safActResLaunch = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Accepts the pick only when it succeeds and the Uri is external storage. In that
                // case it closes the setup dialog and tells the USB page it was detected. A
                // cancelled or non-external pick clears the root and shows the setup dialog with
                // its error text.
                if(result.getResultCode() == Activity.RESULT_OK ) {
                    // requireNonNull throws if a successful result carries no data Intent.
                    usbRootUri = Objects.requireNonNull(result.getData()).getData();
                    //USBのURIなら、保存して、画面も変更する
                    if (CommonUtil.isExternalStorage(usbRootUri)) {
                        if (setupUsbDialog!=null && setupUsbDialog.isShowing()) {
                            setupUsbDialog.dismiss();
                        }
                        FileOperationPageFragment fragment = (FileOperationPageFragment)pagerMap.get(1);
                        if (fragment != null)
                            fragment.detectedUsbPager();
                        return;
                    }
                }
                usbRootUri = null;

                showSetupUsbRoot(true);
            });

    /**
     * Creates one page per DEVICE_ITEM entry and records each page in pagerMap by position.
     */
    private class FileOperationAdapter extends FragmentStateAdapter {

        public FileOperationAdapter(Fragment fragment){
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Fragment fragment = new FileOperationPageFragment();
            // put replaces any older instance at this position, so lookups reach the newly created
            // page.
            pagerMap.put(position, fragment);

            Bundle bundle = new Bundle();
            bundle.putInt("Page", position);
            // Only the local tab starts at the saved last path; the USB tab gets no path argument.
            if (position == 0){
                //set default value when open screen
                bundle.putString("Path", CommonUtil.getFileOpeUt1LastPath());
            }

            CharSequence btnTitle = ((Button)requireView().findViewById(R.id.del_paste_btn)).getText();
            // A page created while the toolbar shows paste starts as COPY_TO, so a copy begun on
            // one tab can land on a tab created later. Otherwise the mode string is empty.
            bundle.putString("Mode", (btnTitle.equals(requireContext().getString(R.string.filer_btn_paste))) ? CommonConst.FILE_OPE_MODE.COPY_TO.name() : "");

            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getItemCount(){
            return DEVICE_ITEM.size();
        }
    }
}
