/*
 * Shows one page of a two-page file browser. Page 0 lists folders under the app's external files
 * directory through java.io.File. Any other page number lists a USB document tree through
 * DocumentsContract, using a tree URI held by the parent FileOperationFragment. Each page has a
 * folder tree and a file list; both adapters share one listener list, so clicks in either come
 * back through the page listener to load a list or expand or collapse a subtree. Listings are
 * built on background threads, which check for interruption and post results with runOnUiThread.
 * The path label stores the current path, and the tree adapter stores the selected path.
 * onViewCreated must set the selected path before onStart builds the initial tree, whose finally
 * block then loads the file list.
 */
package jp.co.obbetro.robot.tablettp.filer;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jp.co.obbetro.robot.tablettp.CommonConst;
import jp.co.obbetro.robot.tablettp.R;

/**
 * One pager page. The parent fragment supplies the device names, the USB URI and the copy and
 * delete state. It also tracks which page is current; canRefreshList reads that before reloading.
 */
public class FileOperationPageFragment extends Fragment {

    /**
     * Read from the "Page" argument; getInt gives 0 when the key is missing. 0 selects the local
     * branch everywhere and any other value the USB branch. The same number keys the parent's page
     * registry and getDeviceName.
     */
    private int pagerNumber = 0; // ページ番号：0 or 1

    /**
     * Created in onViewCreated. Public methods such as changeMode, getMode and chgItemSelectAll
     * dereference the adapters, so callers must wait until the view exists.
     */
    private FileListAdapter  fileListAdapter  = null;
    /**
     * Holds the selected path with "/" separators. The tree loaders read it to decide which entry
     * is flagged as selected.
     */
    private FolderTreeAdapter folderTreeAdapter = null;

    /**
     * Holds the parent's listener first and this page's listener second. The same list object is
     * handed to both adapters.
     */
    private final List<FilerEventListener>            filerEvents   = new ArrayList<>();
    /**
     * One tree-building thread per folder path. An entry is removed when its thread ends or is
     * stopped, so the UI thread and the builders both change it.
     */
    private final Map<String, Thread>                 treeThreadMap = Collections.synchronizedMap(new ArrayMap<>());
    /**
     * Only the USB initial tree is tracked here. initialUsbFolderTree returns early while this
     * thread is alive, so a second request made during a build is dropped. The local initial tree
     * thread is never stored.
     */
    private Thread initialTreeThread; // 初期ツリー生成Thread
    /**
     * The current file-list loader. Each new load calls stopCrtFileListTrd first, which interrupts
     * and joins the previous loader before this field is replaced.
     */
    private Thread fileListThread = null;

    /**
     * True from onViewCreated until the end of the next onStart. An onStart without a fresh view
     * therefore resets the mode to NORMAL unless a copy or delete is running.
     */
    private boolean isOnCreateCalled = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is not attached to the container here; the fragment manager attaches it.
        return inflater.inflate(R.layout.file_operation_contens, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Marks this start as the first one after view creation, so onStart skips its mode reset
        // once.
        isOnCreateCalled = true;

        // 新規に作成されたインスタンスの場合、渡された引数を取得
        String initialMode = "";
        // Empty defaults mean that with no arguments the mode is left as is and page 0 falls back
        // to its device name as the path.
        String initialPath = "";
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Read before anything else because the registry call, the Path lookup and every later
            // branch depend on the page number.
            pagerNumber = bundle.getInt("Page");
            // 向き変更等で復元された場合、Mapに復元したオブジェクトを登録
            if (savedInstanceState != null) {
                ((FileOperationFragment)requireParentFragment()).addPagerInstance(this, pagerNumber);
            }
            // The value must be the name of a FILE_OPE_MODE constant, because changeMode below
            // converts it with valueOf.
            initialMode = bundle.getString("Mode");
            // 左画面の場合、現在選択されているパスを取得
            if (pagerNumber == 0) {
                // Only page 0 restores a remembered folder. The USB page always starts at its
                // device root.
                initialPath = bundle.getString("Path");
            }
        }

        // 親Fragmentからイベントリスナを取得して追加
        FileOperationFragment parent = (FileOperationFragment)requireParentFragment();
        // The parent's listener goes into the list before the page listener. The adapters
        // therefore receive both in that order.
        FilerEventListener parentListener = parent.getParentListener();
        // Added before the adapters are built, so the list they are given already contains the
        // parent's listener.
        filerEvents.add(parentListener);

        // Pager側の受信時イベントリスナを追加
        setPageFilerListener();

        // リストAdapterを生成し、RecyclerViewに紐づけ
        RecyclerView rvFileList = requireView().findViewById(R.id.file_list);
        rvFileList.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The list adapter gets the shared listener list, so a folder click in the list reaches
        // onClickDir below.
        fileListAdapter = new FileListAdapter(requireContext(), filerEvents);
        rvFileList.setAdapter(fileListAdapter);

        // ツリーAdapterを生成し、RecyclerViewに紐づけ
        RecyclerView rvFolderTree = requireView().findViewById(R.id.folder_tree);
        LinearLayoutManager manager = new LinearLayoutManager(requireContext());
        manager.setMeasurementCacheEnabled(false); // Adapterの要素数を変更する度に行うCache行為をさせない設定
        rvFolderTree.setLayoutManager(manager);
        // The tree adapter gets the same listener list. Expand, collapse and select events from
        // the tree reach the page listener through it.
        folderTreeAdapter = new FolderTreeAdapter(requireContext(), filerEvents);
        rvFolderTree.setAdapter(folderTreeAdapter);

        // コピーモードでFragment生成した場合、コピーモードに変更
        if (!initialMode.isEmpty()) {
            // Runs only after both adapters exist, because changeMode updates the list adapter and
            // the tree adapter.
            changeMode(CommonConst.FILE_OPE_MODE.valueOf(initialMode));
        }

        // ポップアップ表示ボタンにリスナ設定
        ImageView menu = view.findViewById(R.id.menu);
        // The popup offers folder creation and USB unmount. Both actions are handled in
        // onClickMenu.
        menu.setOnClickListener(this::onClickMenu);

        // 「閉じる」ボタンにリスナを設定
        ImageView close = view.findViewById(R.id.close_btn);
        // Closing is delegated entirely to the parent, which owns the screen.
        close.setOnClickListener(this::onClickClose);

        // Page 0 always has a path to show. The USB page needs a granted tree URI first.
        if (pagerNumber == 0) {
            // UT1の場合、ファイル一覧及びフォルダツリーを生成
            if (initialPath.isEmpty()) {
                // 左画面はUT1固定のため、初期パスはデバイス名
                initialPath = getCurrDevice();
            }
            // The selected path keeps "/" separators. onStart splits it to rebuild the expanded
            // tree.
            folderTreeAdapter.setSelectedPath(initialPath);
            // The label stores the path with each "/" replaced by the hide string. getCurrPath
            // reverses that replacement.
            setCurrPath(initialPath.replace("/", getResources().getString(R.string.hide)));
        } else {
            // USBの場合、既にUSB切替を行っているかを判定
            // Without a USB tree URI the page shows the not-connected state and returns before any
            // selected path is set. onStart checks the URI again before reading that path.
            if (((FileOperationFragment)requireParentFragment()).getUsbUri() == null) {
                // まだUSB接続が行われていない場合
                undetectedUsbPager(); // USB未接続の表示に変更
                return; // 処理を抜ける
            }
            // USB接続済みの場合は、フォルダが未選択の状態なのでデバイス名を表示
            folderTreeAdapter.setSelectedPath(getCurrDevice());
            // Both the selection and the label start at the device root. The root needs no
            // separator replacement.
            setCurrPath(getCurrDevice());
        }
    }

    @Override
    public void onStart() {
        // Runs on every start, so the tree and file list are rebuilt each time the page becomes
        // visible again.
        super.onStart();

        // Every call into the parent here casts requireParentFragment, so this page must be hosted
        // by a FileOperationFragment.
        FileOperationFragment parent = (FileOperationFragment)requireParentFragment();
        // モード制御
        if (!isOnCreateCalled && !parent.isDeleting() && !parent.isCopying()) {
            // コンフィグ変更等で再生成された場合は、コピー、ファイル削除中を除いてNORMALモードに変更
            parent.changeMode(CommonConst.FILE_OPE_MODE.NORMAL);
            // The parent and this page are both reset, so the list adapter and tree clickability
            // match the parent's mode.
            changeMode(CommonConst.FILE_OPE_MODE.NORMAL);
        }

        // ファイルツリーを展開状態を作成
        if (pagerNumber == 0) {
            // UT1の場合、ファイル一覧及びフォルダツリーを生成
            String initialPath = folderTreeAdapter.getSelectedPath();
            // Splitting on "/" gives one segment per tree level. For example, "dev/a/b" becomes
            // ["dev","a","b"], and the builder expands dev and then a.
            initialUt1FolderTree(initialPath.split("/"));
        } else {
            // USBの場合、既にUSB切替を行っているかを判定
            if (((FileOperationFragment)requireParentFragment()).getUsbUri() != null) {
                // USB接続済みの場合、ファイルツリーを生成
                String initialPath = folderTreeAdapter.getSelectedPath();
                // Without a URI no tree is built, which matches the not-connected state set in
                // onViewCreated.
                initialUsbFolderTree(initialPath.split("/"));
            }
        }

        if (isOnCreateCalled) {
            // Cleared here so that a later onStart without a new view takes the mode-reset branch
            // above.
            isOnCreateCalled = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 自身(Page)が存在しなくなった旨をFragment側に通知
        // Pairs with addPagerInstance, so the parent stops holding this page after it is
        // destroyed.
        ((FileOperationFragment)requireParentFragment()).delPagerInstance(pagerNumber);
    }

    /**********************************/
    /*     FilerEventListener関係      */
    /**********************************/
    private void setPageFilerListener() {
        // The adapters call back through this object. onClickDir shows a folder's contents,
        // onDisplayAddTree loads the children of an expanded node, and onDisplayDelTree cancels a
        // pending child load when a node collapses.
        FilerEventListener filerEvent = new FilerEventListener() {
            // ファイル一覧リスト処理
            @Override
            public void onClickDir(String path) {
                // 表示パス変更
                setCurrPath(path.replace("/", getResources().getString(R.string.hide)));

                // Treeから選択されたディレクトリのファイル一覧を作成
                if (pagerNumber == 0) {
                    // The path arrives with "/" separators and is used as is, relative to the
                    // external files directory.
                    getLocalFileList(path);
                } else {
                    // The USB loader turns the same path into a document ID under the tree URI.
                    getUsbFileList(path);
                }
            }

            // フォルダツリー追加処理
            @Override
            public void onDisplayAddTree(String path, int position) {
                // Treeから選択されたディレクトリの階層を作成
                if (pagerNumber == 0) {
                    // The position is handed through to the tree adapter, which inserts the
                    // children there.
                    getLocalFileTreeList(path, position);
                } else {
                    // Same as the local branch, but the children are read from the USB document
                    // provider.
                    getUsbFileTreeList(path, position);
                }
            }

            // フォルダツリー削除処理
            @Override
            public void onDisplayDelTree(String path) {
                // 作成途中のThreadがあれば停止処理
                stopCrtFolderTreeTrd(path);
            }
        };
        // イベントリスナ登録
        filerEvents.add(filerEvent);
    }

    /**********************************/
    /*          UI処理関係            */
    /**********************************/
    // モード変更（for Activity）
    public void changeMode(CommonConst.FILE_OPE_MODE mode) {
        // The list adapter receives every mode. The tree is disabled only in COPY_FROM and
        // re-enabled only in NORMAL, so any other mode leaves tree clickability unchanged.
        fileListAdapter.changeMode(mode);
        switch (mode) {
            case NORMAL:
                folderTreeAdapter.setDisabledClick(false);
                break;
            case COPY_FROM:
                // コピー中はフォルダツリーのクリックを不可とする
                folderTreeAdapter.setDisabledClick(true);
                break;
            default:
                break;
        }
    }

    // ポップアップメニュー表示
    private void onClickMenu(View view) {
        // PopupMenuのテーマ設定
        ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), R.style.FilerPopupTheme);
        // PopupMenuのオブジェクト設定
        PopupMenu popup = new PopupMenu(ctw, view, Gravity.END);
        // xmlからメニューをロード
        MenuInflater inflater = popup.getMenuInflater();
        // Items are inflated into the popup's own menu before it is shown.
        inflater.inflate(R.menu.filer_popup, popup.getMenu());
        popup.show();

        // The listener is set after show(), which is fine because items can only be picked later
        // on the same thread.
        popup.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.item_mkdir) {
                // フォルダを作成
                onClickMkdir();
            } else if (itemId == R.id.item_usb_unmount) {
                // アンマウントダイアログを表示
                ((FileOperationFragment)requireParentFragment()).showRemoveUsbDialog();
            }
            // Returning true marks every item as handled, including ids matched by neither branch.
            return true;
        });
    }

    // フォルダ作成ボタン押下時の処理
    private void onClickMkdir() {
        // 入力フィールドの作成
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so the 100 px side insets are not scaled by screen density.
        param.setMargins(100,0,100,0);
        EditText input = new EditText(requireContext());
        input.setLayoutParams(param);                   // ここで指定したレイアウト設定を適用
        input.setGravity(Gravity.TOP | Gravity.START);  // 入力文字の表示位置を指定
        // Plain single-line text input. Together with setLines and setMaxLines, this keeps the
        // name on one line.
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME); // 入力内容の種類を指定
        input.setLines(1);                              // 表示行数を設定
        input.setMaxLines(1);                           // 最大行数を設定
        // The keyboard shows a Done action instead of a newline key.
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);// Enterボタンの種類設定
        // The EditText goes into a wrapper layout so that its margins take effect inside the
        // dialog.
        layout.addView(input, param);

        // The OK handler closes over input, so it reads the text at the moment OK is pressed.
        AlertDialog.Builder ad = new AlertDialog.Builder(requireActivity());
        ad.setMessage(R.string.dialog_file_ope_input_dir_name)
                .setView(layout)
                .setPositiveButton("OK", (dialog, which) -> {
                    // OKボタン処理
                    String newDirName = String.valueOf(input.getText()).trim();
                    // Every path through the handler either returns after a successful create or
                    // assigns errMsg before the error dialog.
                    String errMsg;

                    if (pagerNumber == 0) {
                        // UT1の場合の処理
                        File newDir = new File(requireContext().getExternalFilesDir(null) + "/" + getCurrPath() + "/" + newDirName);
                        // File.exists is true for any entry, so an existing file with the same
                        // name is also reported as an existing folder.
                        if (newDir.exists()) {
                            errMsg = getResources().getString(R.string.dialog_file_ope_dir_exist);
                        } else {
                            // mkdir creates only the last segment, and it returns false if the
                            // parent is missing or the name cannot be created.
                            boolean result = newDir.mkdir();
                            if (result) {
                                // The new folder is added directly to the adapters instead of
                                // reloading the listing. Its date comes from the folder just
                                // created.
                                FileData fileData = new FileData(newDirName, convDate(newDir.lastModified()),
                                        requireContext().getString(R.string.folder).toUpperCase(), "", false);
                                fileListAdapter.addDirData(fileData);

                                // The level equals the segment count of the current path. For
                                // example, "dev/a" gives 2, the same level getLocalFileTreeList
                                // assigns to a's children.
                                int level = getCurrPath().split("/").length;
                                // A new folder has no children, so it gets the hide state and an
                                // invisible expand icon.
                                TreeData treeData = new TreeData(level, false,
                                        requireContext().getString(R.string.hide), View.INVISIBLE, newDirName);
                                folderTreeAdapter.addDirData(treeData);
                                // Returning here skips the error dialog at the end of the handler.
                                return; // 処理を抜ける
                            } else {
                                errMsg = getResources().getString(R.string.dialog_file_ope_mkdir_failed);
                            }
                        }
                    } else {
                        // USBの場合の処理
                        Uri usbUri = ((FileOperationFragment)requireParentFragment()).getUsbUri();
                        if (usbUri == null) {
                            // A URI that disappeared while the dialog was open is reported as a
                            // failed create.
                            errMsg = getResources().getString(R.string.dialog_file_ope_mkdir_failed);
                        } else {
                            ContentResolver resolver = requireActivity().getContentResolver();
                            // This is the document ID of the granted tree's root. The folder path
                            // is appended to it below.
                            String docId = DocumentsContract.getTreeDocumentId(usbUri);
                            // ルートノードの場合とその以外の場合のインデックス値を設定
                            int index = docId.chars().filter(c -> c == ':').count() == 1 && docId.endsWith(":") ? 4 : 3;
                            String currPath = getCurrPath();
                            // A path with no "/" is the device root and maps to the root ID
                            // unchanged. Deeper paths append the part after the first index
                            // characters.
                            if (currPath.contains("/")) {
                                docId += currPath.substring(index);
                            }
                            // 作成先URI（ツリーを構成）
                            Uri dirUri = DocumentsContract.buildChildDocumentsUriUsingTree(usbUri, docId);
                            // フォルダの存在確認用URI（フォルダが存在しない場合はFileNotFoundExceptionがスローされる）
                            Uri checkUri = DocumentsContract.buildChildDocumentsUriUsingTree(usbUri, docId + "/" + newDirName);
                            // Existence is decided by whether findDocumentPath throws. Normal
                            // completion means the name is already taken.
                            try {
                                // 既に同名フォルダが存在するかを確認
                                DocumentsContract.findDocumentPath(resolver, checkUri);
                                // try-catchを抜けた先は、フォルダは既に存在している状態となるため、その旨のエラーメッセージ設定
                                errMsg = getResources().getString(R.string.dialog_file_ope_dir_exist);
                            } catch (IllegalArgumentException | FileNotFoundException e) {
                                // FileNotFoundExceptionがスローされた場合（つまりフォルダが存在しない状態）
                                String message = e.getMessage();
                                // Only a failure whose message mentions FileNotFoundException
                                // counts as "name is free". Any other failure message goes to the
                                // mkdir-failed error.
                                if (message != null && message.contains(FileNotFoundException.class.getSimpleName())) {
                                    try {
                                        // 同名フォルダが存在しない場合、フォルダ作成を行う
                                        DocumentsContract.createDocument(resolver, dirUri, "vnd.android.document/directory", newDirName);
                                        // The date is read back from the provider. If the query
                                        // fails it stays 0, so convDate shows the epoch date.
                                        long lastModified = getLastModForUsb(resolver, usbUri, docId + "/" + newDirName);
                                        // フォルダが作成された場合、ファイルリストに作成された旨のデータを追加
                                        FileData fileData = new FileData(newDirName, convDate(lastModified),
                                                requireContext().getString(R.string.folder).toUpperCase(), "", false);
                                        // Mirrors the local branch: the row is added without
                                        // reloading, and a tree node without children is added at
                                        // the current level.
                                        fileListAdapter.addDirData(fileData);

                                        // ツリー部にも追加
                                        int level = getCurrPath().split("/").length;
                                        TreeData treeData = new TreeData(level, false,
                                                requireContext().getString(R.string.hide), View.INVISIBLE, newDirName);
                                        folderTreeAdapter.addDirData(treeData);
                                        return; // 処理を抜ける
                                    } catch (Exception ex) {
                                        // Any failure during create or read-back is logged and
                                        // reported as a failed create.
                                        ex.printStackTrace();
                                        errMsg = getResources().getString(R.string.dialog_file_ope_mkdir_failed);
                                    }
                                } else {
                                    errMsg = getResources().getString(R.string.dialog_file_ope_mkdir_failed);
                                }
                            }
                        }
                    }
                    // 上記処理を正常通過できなかった場合、エラーメッセージ表示
                    new AlertDialog.Builder(requireActivity())
                            .setTitle("")
                            .setMessage(errMsg)
                            .setPositiveButton("OK", null)
                            .setCancelable(false)
                            .show();
                })
                .setNegativeButton(getResources().getString(R.string.dialog_btn_cancel), null);
        // ダイアログ表示
        AlertDialog dialog = ad.create();
        // The dialog must be shown before getButton can return the positive button.
        dialog.show();
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // OK starts disabled, so an empty name cannot be submitted before anything is typed.
        button.setEnabled(false);

        // 入力監視
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // テキストが変化する直前の処理
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // テキストが変化したときの処理
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Enables OK whenever the raw text is non-empty. The name is trimmed only when OK
                // is pressed.
                button.setEnabled(s.length() > 0);
            }
        });
    }

    // フォルダ作成後の更新日時取得
    private long getLastModForUsb(ContentResolver resolver, Uri usbUri, String docId) {
        // Stays 0 when the cursor is null, has no rows, or the query throws
        // IllegalArgumentException.
        long lastModForUsb = 0;
        // A document URI, not a children URI, so the query returns the folder's own row.
        Uri dirUri = DocumentsContract.buildDocumentUriUsingTree(usbUri, docId);
        // フォルダの更新日時を取得
        try (Cursor checkCursor = resolver.query(dirUri, new String[]{DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null)) {
            if (checkCursor != null && checkCursor.moveToFirst()) {
                // Column 0 is COLUMN_LAST_MODIFIED, the only column requested.
                lastModForUsb = checkCursor.getLong(0);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Other exception types are not caught here, so they reach the caller's catch.
        return lastModForUsb;
    }

    // ツリー（左画面）
    // ディレクトリ下のデータを取得
    private void getLocalFileList(String path) {
        // Plain loads pass no failed-copy list, so no row starts checked.
        getLocalFileList(path, null);
    }
    private void getLocalFileList(String path, List<String> copyFailedList) {
        // 作成途中のThreadを停止
        stopCrtFileListTrd();

        // The loader runs off the UI thread. Each UI change is posted with runOnUiThread.
        fileListThread = new Thread(() -> {
            try {
                // Posted first, so the list is cleared before the addAllData post that comes later
                // in the same queue.
                requireActivity().runOnUiThread(() -> fileListAdapter.initViewArea());

                FileData fileData;
                // 選択されているディレクトリを設定
                File dir = new File(requireContext().getExternalFilesDir(null) + "/" + path);
                // A remembered folder may have been deleted or renamed since it was last shown.
                if (!dir.exists()) {
                    // ディレクトリが存在しなかった場合、ルートを表示して処理を中断
                    if (path.contains("/")) {
                        // Below the root, the page falls back to the device root. It lists the
                        // root, resets the label and selection, refreshes the root node and loads
                        // the root's children at position 1.
                        requireActivity().runOnUiThread(() -> {
                            getLocalFileList(getCurrDevice());
                            setCurrPath(getCurrDevice());
                            folderTreeAdapter.setSelectedPath(getCurrDevice());
                            folderTreeAdapter.refreshSelectRoot();
                            getLocalFileTreeList(getCurrDevice(), 1);
                        });
                    } else {
                        // A missing root cannot fall back any further, so only a log entry is
                        // written and the list stays cleared.
                        Log.e("[getLocalFileList]", "UT1 directory does not exist!");
                    }
                    // Returning leaves the view cleared until the posted fallback load, if any,
                    // fills it.
                    return; // 処理を抜ける
                }

                // 表示するファイルリストを取得
                File[] files = dir.listFiles();
                // listFiles gives null when the path is not a directory or cannot be read.
                if (files == null) {
                    Log.e("[getLocalFileList]", " no file list.");
                    return; // 処理を抜ける
                }

                // フォルダ→ファイルの順番で名前順（大文字小文字の差は無視）
                Arrays.sort(files, (file1, file2) -> {
                    if ((file1.isFile() && file2.isFile()) || (file1.isDirectory() && file2.isDirectory())) {
                        return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                    } else {
                        return file1.isDirectory() ? -1 : 1;
                    }
                });

                // Thread.interrupted also clears the flag. These checks between steps let
                // stopCrtFileListTrd end a load early.
                if (Thread.interrupted()) return; // 処理を抜ける

                // ファイル一覧表示
                LinkedList<FileData> dataList = new LinkedList<>();
                // Counts the rows that start checked and is passed to addAllData with them.
                int selectCount = 0;
                for (File file : files) {
                    // スレッド停止が掛かっている場合は処理を抜ける
                    if (Thread.interrupted()) return;
                    // Folders show no size. Files get a unit string from convFileSize.
                    String size = file.isDirectory() ? "" : convFileSize(file.length()); // ファイルサイズ
                    String date = convDate(file.lastModified());
                    String type;
                    if (file.isDirectory()) {
                        type = getResources().getString(R.string.folder).toUpperCase();
                    } else {
                        // The type is the text after the last dot. For example, "a.tar.gz" gives
                        // "gz", ".profile" gives "profile", and a name with no dot gives "".
                        int point = file.getName().lastIndexOf(".");
                        type = point != -1 ? file.getName().substring(point + 1) : "";
                    }
                    // 転送に失敗したファイルはチェック付きで表示
                    boolean isCheck = false;
                    // Matching uses the lower-cased file name, so the failed-copy list only
                    // matches entries written in lower case.
                    if (copyFailedList != null && !copyFailedList.isEmpty() && copyFailedList.contains(file.getName().toLowerCase())) {
                        isCheck = true;
                        selectCount++;
                    }
                    fileData = new FileData(file.getName(), date, type, size, isCheck);
                    dataList.add(fileData);
                }
                // スレッド停止が掛かっている場合は処理を抜ける
                if (Thread.interrupted()) return;
                // 画面に表示
                int finalSelectCount = selectCount;
                // selectCount is copied into an effectively final local so that the lambda can
                // capture it.
                requireActivity().runOnUiThread(() -> fileListAdapter.addAllData(dataList, finalSelectCount));
            } catch (Exception e) {
                // Any error ends the load with a log entry and leaves the list cleared.
                Log.e("[getLocalFileList]", "Thread error. : " + e.getMessage());
            }
        });
        fileListThread.start();
    }

    // ツリー（右画面）
    private void getUsbFileList(String path) {
        // Same as the local overload: no failed-copy list, so no row starts checked.
        getUsbFileList(path, null);
    }
    private void getUsbFileList(String path, List<String> copyFailedList) {
        // 作成途中のThreadが存在する場合は停止
        stopCrtFileListTrd();
        // 新たに生成したThreadは最後に走らせる
        fileListThread = new Thread(() -> {
            try {
                // Cleared first, in the same way as the local loader, so stale rows vanish while
                // the query runs.
                requireActivity().runOnUiThread(() -> fileListAdapter.initViewArea());

                FileOperationFragment parent = (FileOperationFragment)requireParentFragment();
                Uri usbUri = parent.getUsbUri();
                // A missing URI is treated as a lost USB connection, and the parent resets its USB
                // state.
                if (usbUri == null) {
                    // URIが設定されていない場合は処理を抜ける
                    requireActivity().runOnUiThread(() -> parent.clearUsbRoot());
                    return;
                }
                ContentResolver resolver = requireActivity().getContentResolver();
                // Builds the same root ID and cut index as onClickMkdir, so both map a path to the
                // same document.
                String docId = DocumentsContract.getTreeDocumentId(usbUri);
                // ルートノードの場合とその以外の場合のインデックス値を設定
                int index = docId.chars().filter(c -> c == ':').count() == 1 && docId.endsWith(":") ? 4 : 3;

                if (path.contains("/")) {
                    docId += path.substring(index);
                }
                // Lists the children of the folder given by path under the granted tree.
                Uri nextUri = DocumentsContract.buildChildDocumentsUriUsingTree(usbUri, docId);

                // Keys compare case-insensitively. Two names differing only in case keep the first
                // key and the later row's data.
                final Map<String, List<String>> dirMap  = new TreeMap<>(Comparator.comparing(String::toLowerCase)); // 大文字小文字の差を無くして名前順にソートするオプション
                // Files go into a separate map, so that folders can be emitted before files.
                final Map<String, List<String>> fileMap = new TreeMap<>(Comparator.comparing(String::toLowerCase));
                // 取得する列
                final String[] projection = new String[] {
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                        DocumentsContract.Document.COLUMN_SIZE
                };
                try {
                    // The cursor closes at the end of the try-with-resources block, before the
                    // rows are turned into list entries.
                    try (Cursor cursor = resolver.query(nextUri, projection, null, null, null)) {
                        if (cursor == null) {
                            // A null cursor is read as the USB device being detached or unmounted.
                            Log.i("getUsbFileList","USB detach or unmount.");
                            requireActivity().runOnUiThread(() -> parent.clearUsbRoot());
                            return; // 処理を抜ける
                        }
                        // Interruption is checked once per row so that a new load can stop a long
                        // listing.
                        while (cursor.moveToNext()) {
                            if (Thread.interrupted()) return; // 処理を抜ける
                            // The indexes follow the projection order: name, MIME type, last
                            // modified, size.
                            final String fileName = cursor.getString(0);
                            final String type     = cursor.getString(1);
                            final String date     = cursor.getString(2);
                            final String size     = cursor.getString(3);
                            final List<String> data = new ArrayList<>();
                            // Each value list holds the date string first, then the size string,
                            // or "" for a folder.
                            data.add(date);
                            // Only the directory MIME type counts as a folder. Every other type
                            // goes to the file map.
                            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(type)) { // フォルダの場合
                                data.add("");
                                dirMap.put(fileName, data);
                            } else {
                                data.add(size);
                                fileMap.put(fileName, data);
                            }
                        }
                    }

                    // 取得結果をListに変換
                    LinkedList<FileData> dataList = new LinkedList<>();
                    // フォルダを画面側のリストに追加
                    int selectCount = 0;
                    // Entries come out in the maps' case-insensitive name order, with folders
                    // before files.
                    for (Map.Entry<String, List<String>> dirData : dirMap.entrySet()) {
                        if (Thread.interrupted()) return; // 処理を抜ける
                        // Date and size are read as strings and parsed here. A null one, which the
                        // provider gives when it is unknown, shows blank. A non-numeric value throws,
                        // which ends in the outer catch and leaves the list cleared.
                        String date = dirData.getValue().get(0) == null ? "" : convDate(Long.parseLong(dirData.getValue().get(0)));
                        boolean isCheck = false;
                        // Matched on the lower-cased name, in the same way as the local loader.
                        if (copyFailedList != null && !copyFailedList.isEmpty() && copyFailedList.contains(dirData.getKey().toLowerCase())) {
                            isCheck = true;
                            selectCount++;
                        }
                        // Folder rows carry the folder label in upper case as their type and an
                        // empty size.
                        FileData fileData = new FileData(dirData.getKey(), date, getResources().getString(R.string.folder).toUpperCase(), "", isCheck);
                        dataList.add(fileData);
                    }
                    // ファイルを画面側のリストに追加
                    for (Map.Entry<String, List<String>> fileEntry : fileMap.entrySet()) {
                        if (Thread.interrupted()) return; // 処理を抜ける
                        // A null date shows blank. Otherwise the millisecond string is parsed and
                        // formatted.
                        String date = fileEntry.getValue().get(0) == null ? "" : convDate(Long.parseLong(fileEntry.getValue().get(0)));
                        // A null size shows blank. A size of 0 shows "0 B" through convFileSize.
                        String size = fileEntry.getValue().get(1) == null ? "" : convFileSize(Long.parseLong(fileEntry.getValue().get(1)));
                        int point = fileEntry.getKey().lastIndexOf(".");
                        // The type is derived from the name's last dot, as in the local loader.
                        String type = point != -1 ? fileEntry.getKey().substring(point + 1) : "";
                        boolean isCheck = false;
                        if (copyFailedList != null && !copyFailedList.isEmpty() && copyFailedList.contains(fileEntry.getKey().toLowerCase())) {
                            isCheck = true;
                            selectCount++;
                        }
                        FileData data = new FileData(fileEntry.getKey(), date, type, size, isCheck);
                        dataList.add(data);
                    }
                    // スレッド停止が掛かっている場合は処理を抜ける
                    if (Thread.interrupted()) return;
                    // 画面に表示
                    int finalSelectCount = selectCount;
                    // Posted after all rows are built, so the list is replaced in one step.
                    requireActivity().runOnUiThread(() -> fileListAdapter.addAllData(dataList, finalSelectCount));
                } catch (IllegalArgumentException e) {
                    String message = e.getMessage();
                    // A missing-document failure below the root means the remembered folder is
                    // gone from this USB device. Any other failure drops the USB root.
                    if (message != null && message.contains(FileNotFoundException.class.getSimpleName()) && path.contains("/")) {
                        // 以前選択していたツリーのパスが現在選択されているUSBに存在しなかった場合の処理
                        requireActivity().runOnUiThread(() -> {
                            // The label, the file list and the tree selection all move back to the
                            // device root. The root's children are then reloaded at position 1.
                            setCurrPath(getCurrDevice());
                            getUsbFileList(getCurrDevice()); // ルートパスを表示
                            folderTreeAdapter.setSelectedPath(getCurrDevice());
                            folderTreeAdapter.refreshSelectRoot();
                            getUsbFileTreeList(getCurrDevice(), 1); // ルート直下のツリーを表示
                        });
                        return; // 処理を抜ける
                    } else {
                        requireActivity().runOnUiThread(() -> {
                            // URIの設定を解除
                            parent.clearUsbRoot();
                        });
                        return; // 処理を抜ける
                    }
                }
            } catch (Exception e) {
                // Errors outside the query, such as a date or size string that cannot be parsed,
                // are logged, and the list stays cleared.
                Log.e("[getUsbFileList]", "Thread error. : " + e.getMessage());
            }
        });
        // Started only after the field is set, so stopCrtFileListTrd can find this thread.
        fileListThread.start();
    }

    // ファイルサイズの単位を変換
    private String convFileSize(long fileSize) {
        // Zero and negative sizes, including unknown ones, show "0 B".
        if (fileSize <= 0) {
            return "0 B";
        }
        String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // This is the floor of log base 1024. For example, 1536 gives 1.06, so 1 and "KB", and
        // 1023 gives 0 and "B".
        int digitGroup = (int)(Math.log10(fileSize) / Math.log10(1024));
        // The value is scaled down by that power and shown with up to two decimals and grouping.
        // For example, 1536 gives "1.5 KB" and 1023 gives "1,023 B".
        return new DecimalFormat("#,##0.##").format(fileSize / Math.pow(1024, digitGroup))
                + " " + units[digitGroup];
    }

    // 日付を指定フォーマットに変換
    private String convDate(long fileDate) {
        // The input is milliseconds since the epoch, as File.lastModified and the provider's
        // column both give.
        Date date = new Date(fileDate);
        DateFormat dFormat = DateFormat.getDateInstance(DateFormat.MEDIUM); // 年月日
        DateFormat tFormat = DateFormat.getTimeInstance(DateFormat.SHORT);  // HH:mm
        // Both parts use the default locale. Medium date style is followed by short time style.
        return dFormat.format(date) + " " + tFormat.format(date);
    }

    // 閉じるボタン押下
    private void onClickClose(View view) {
        ((FileOperationFragment)requireParentFragment()).exitFileOpeScreen();
    }

    // 初期ツリーの生成処理
    // UT1の展開状態を再現（左画面）
    private void initialUt1FolderTree(String[] initialPath) {
        // This thread is not stored, so neither stop method can interrupt the local initial build.
        new Thread(() -> {
            try {
                // Clearing first means that a failure leaves an empty tree rather than a stale
                // one.
                requireActivity().runOnUiThread(() -> folderTreeAdapter.initViewArea());

                // Only folders are listed, because the tree never shows files.
                FileFilter filter = File::isDirectory;

                LinkedList<TreeData> dataList = new LinkedList<>();
                // The root node starts expanded and is collapsed only when it has no child
                // folders.
                String expand = requireContext().getString(R.string.expand);
                int visibility = View.VISIBLE; // 初期アイコン表示
                // ディレクトリに表示すべき子ディレクトリがあるかを判定
                if (!hasChildDirForLocal(getCurrDevice())) {
                    expand = requireContext().getString(R.string.hide);
                    visibility = View.INVISIBLE; // 子ディレクトリが無い場合、アイコンを非表示
                }
                // 追加するツリーデータの生成
                TreeData treeData = new TreeData(0, folderTreeAdapter.getSelectedPath().equals(getCurrDevice()),
                        expand, visibility, getCurrDevice());
                // The root always sits at index 0. Child levels are inserted after it.
                dataList.add(treeData);

                // Builds "/dev", then "/dev/a", and so on, one segment per loop, appended to the
                // external files directory.
                StringBuilder path = new StringBuilder();
                // point is the next insert index in dataList. storePoint remembers the index just
                // after the entry expanded on the previous level.
                int point = 1;
                int storePoint = -1;
                for (int i = 0; i < initialPath.length; i++) {
                    if (storePoint != -1) {
                        point = storePoint;
                    }
                    path.append("/").append(initialPath[i]); // 初回ループ時は「"/" + initialPath[0]」
                    // Each level is checked for existence before its children are listed.
                    File dirPath = new File(requireContext().getExternalFilesDir(null) + path.toString());
                    if (!dirPath.exists()) {
                        // 初回起動時のUT1パスを維持し、その旨を描画
                        treeData.setSelected(true);
                        requireActivity().runOnUiThread(() -> folderTreeAdapter.addData(treeData));
                        return; // 処理を抜ける
                    }
                    // A null listing is handled like a missing level: only the selected root is
                    // shown.
                    File[] files = dirPath.listFiles(filter);
                    if (files == null) {
                        Log.w("[initialUt1FolderTree]", " no file list.");
                        // 初回起動時のUT1パスを維持し、その旨を描画
                        treeData.setSelected(true);
                        requireActivity().runOnUiThread(() -> folderTreeAdapter.addData(treeData));
                        return; // 処理を抜ける
                    }
                    // Sorted by lower-cased name, so the inserted order is case-insensitive.
                    Arrays.sort(files, Comparator.comparing(file -> file.getName().toLowerCase()));

                    // 次回のパスの設定 最後のループ時は「i+1」は不要
                    String nextPath = i == initialPath.length - 1 ? path.toString() : path + "/" + initialPath[i + 1];
                    for (File file : files) {
                        // isSelected marks the entry whose path ends with the selected path. It stays
                        // false when nothing is selected or when the device root is selected,
                        // because the root entry already carries that flag.
                        boolean isSelected = !folderTreeAdapter.getSelectedPath().isEmpty() && !folderTreeAdapter.getSelectedPath().equals(getCurrDevice()) && file.getAbsolutePath().endsWith(folderTreeAdapter.getSelectedPath());
                        // Each child is listed once more only to decide whether its expand icon is
                        // shown.
                        File[] nextDirList = file.listFiles(filter);
                        visibility = nextDirList != null && nextDirList.length > 0 ? View.VISIBLE : View.INVISIBLE;
                        // Worked trace for ["dev","a"] with children a, b under dev and c under a:
                        // a is inserted at 1 as expanded, b at 2, and then c at 2, which gives
                        // dev, a, c, b.
                        if (file.getAbsolutePath().endsWith(nextPath)) {
                            // 選択中パス上のディレクトリを追加
                            dataList.add(point, new TreeData(i + 1, isSelected, requireContext().getString(R.string.expand), visibility, file.getName()));
                            // The next level's children are placed right after this entry and
                            // before its later siblings.
                            storePoint = point + 1; // 次の階層の追加位置（選択中ディレクトリの直後）を保持
                        } else {
                            dataList.add(point, new TreeData(i + 1, isSelected, requireContext().getString(R.string.hide), visibility, file.getName()));
                        }
                        // Each insert moves the next sibling one index further down.
                        point++;
                    }
                }
                // 生成したツリーを画面に反映
                requireActivity().runOnUiThread(() -> folderTreeAdapter.addAllData(dataList));
            } catch (Exception e) {
                Log.e("[getUsbFileList]", "Thread error. : " + e.getMessage());
            } finally {
                // Runs on the tree thread once the tree work ends, whether it succeeded or not, so
                // the file list is loaded after the tree, started on the UI thread like every list
                // load. It is skipped while this page is the current page of a running copy or
                // delete.
                if (canRefreshList()) {
                    // 初期ファイル一覧取得を行う
                    requireActivity().runOnUiThread(() -> getLocalFileList(folderTreeAdapter.getSelectedPath()));
                }
            }
        }).start();
    }

    // ツリー追加処理（for Filer）（左画面）
    private void getLocalFileTreeList(String path, int position) {
        // 作成途中のThreadが存在する場合は停止
        stopCrtFolderTreeTrd(path);

        // 新たに生成したThreadは最後に走らせる
        treeThreadMap.put(path, new Thread(() -> {
            // The map entry for path is put before start, so this thread can remove it in finally.
            try {
                FileFilter filter = File::isDirectory;
                // path is relative to the external files directory and uses "/" separators.
                File treeRoot = new File(requireContext().getExternalFilesDir(null) + "/" + path);

                TreeData treeData;
                // ディレクトリの存在確認
                if (!treeRoot.exists()) {
                    // A folder removed since it was shown gets no children, and the tree is left
                    // unchanged.
                    Log.w("[getLocalFileTreeList]", "Directory does not exist! path: " + path);
                    return;
                }

                // 選択されたディレクトリ下のツリー表示
                File[] ut1List = treeRoot.listFiles(filter);
                // A null listing is also ignored, with a warning in the log.
                if (ut1List == null) {
                    Log.w("[getLocalFileTreeList]", " no file list.");
                    return;
                }
                // 名前順でソート（大文字小文字の差を無くすオプション）
                Arrays.sort(ut1List, Comparator.comparing(file -> file.getName().toLowerCase()));

                // A collapse or a repeated expand of the same path may have interrupted this
                // thread during listing.
                if (Thread.interrupted()) return; // 処理を抜ける

                LinkedList<TreeData> dataList = new LinkedList<>();
                for (File ut1Dir : ut1List) {
                    // スレッド停止が掛かっている場合は処理を抜ける
                    if (Thread.interrupted()) return;
                    // Same selection rule as the initial tree: the entry whose absolute path ends
                    // with the selected path is flagged, unless the root is selected.
                    boolean isSelected = !folderTreeAdapter.getSelectedPath().isEmpty() && !folderTreeAdapter.getSelectedPath().equals(getCurrDevice()) && ut1Dir.getAbsolutePath().endsWith(folderTreeAdapter.getSelectedPath());
                    File[] nextDirList = ut1Dir.listFiles(filter);
                    // The expand icon is shown only when this child has folders of its own.
                    int visibility = nextDirList != null && nextDirList.length > 0 ? View.VISIBLE : View.INVISIBLE;
                    // The children's level is the segment count of path; for example, "dev/a"
                    // gives 2. The position argument is passed unchanged to addData.
                    treeData = new TreeData(path.split("/").length, isSelected, requireContext().getString(R.string.hide),
                            visibility, ut1Dir.getName());
                    dataList.add(treeData);
                }
                // スレッド停止が掛かっている場合は処理を抜ける
                if (Thread.interrupted()) return;
                // 画面側に追加表示
                requireActivity().runOnUiThread(() -> folderTreeAdapter.addData(dataList, path, position));
            } catch (Exception e) {
                // Errors are logged, and the tree keeps its current children.
                Log.e("[getLocalFileTreeList]", "Thread error. : " + e.getMessage());
            } finally {
                // Runs on every exit, so a finished or stopped build no longer blocks or shadows a
                // new one.
                if (treeThreadMap.get(path) != null) treeThreadMap.remove(path);
            }
        }));
        // requireNonNull relies on the put above. The entry cannot be removed in between, because
        // only this thread's finally and the UI thread remove it.
        Objects.requireNonNull(treeThreadMap.get(path)).start();
    }

    // ディレクトリ下に子のディレクトリが存在するか否か（for 左画面）
    private boolean hasChildDirForLocal(String fileDirPath) {
        // Only folders count as children for the expand icon.
        FileFilter filter = File::isDirectory;
        // ディレクトリ参照
        File topDir = new File(requireContext().getExternalFilesDir(null) + "/" + fileDirPath);
        // A missing folder counts as having no children.
        if (!topDir.exists()) return false;
        File[] childDir = topDir.listFiles(filter);
        // A null listing also counts as no children.
        return childDir != null && childDir.length > 0;
    }

    // UTX（右画面）
    private void initialUsbFolderTree(String[] initialPath) {

        // 既に作成中のThreadがある場合、新たなThreadは生成しない
        if (initialTreeThread != null && initialTreeThread.isAlive()) return;

        // 新たに生成したThreadは最後に走らせる
        initialTreeThread = new Thread(() -> {
            // A build already running keeps going; a request made meanwhile returns at the check
            // above, so the running build's result stands.
            try {
                FileOperationFragment parent = (FileOperationFragment)requireParentFragment();
                Uri usbUri = parent.getUsbUri();
                // The URI is checked before clearing, so a missing URI leaves the old tree to be
                // cleared by the parent.
                if (usbUri == null) {
                    // URIが設定されていない場合は処理を抜ける
                    requireActivity().runOnUiThread(() -> parent.clearUsbRoot());
                    return;
                }
                // Cleared only once a URI is known, unlike the local builder, which clears first.
                requireActivity().runOnUiThread(() -> folderTreeAdapter.initViewArea());

                ContentResolver resolver = requireActivity().getContentResolver();
                String docId = DocumentsContract.getTreeDocumentId(usbUri);

                // ルートノードの場合とその以外の場合のインデックス値を設定
                int index = docId.chars().filter(c -> c == ':').count() == 1 && docId.endsWith(":") ? 4 : 3;

                LinkedList<TreeData> dataList = new LinkedList<>();
                String expand = requireContext().getString(R.string.expand);
                int visibility = View.VISIBLE; // 初期描画のアイコン
                // ディレクトリに表示すべき子ディレクトリがあるかを判定
                if (!hasChildDirForUsb(usbUri, getCurrDevice())) {
                    expand = requireContext().getString(R.string.hide);
                    visibility = View.INVISIBLE; // 子ディレクトリが無い場合、アイコンを消去
                }
                // 追加するツリーデータの生成
                TreeData treeData = new TreeData(0, folderTreeAdapter.getSelectedPath().equals(getCurrDevice()),
                        expand, visibility, getCurrDevice());
                // The root always sits at index 0, and levels are inserted after it.
                dataList.add(treeData);

                Set<String> fileList;
                // Unlike the local builder, this path has no leading "/". It grows as "dev", then
                // "dev/a".
                StringBuilder path = new StringBuilder(); // Uri設定用のパス
                // point and storePoint work as in the local builder: the insert index and the
                // index after the previous level's expanded entry.
                int point = 1;
                int storePoint = -1;
                for (int i = 0; i < initialPath.length; i++) {
                    if (storePoint != -1) {
                        point = storePoint;
                    }
                    // ファイル参照をパスに追加
                    if (i != 0) {
                        path.append("/");
                    }
                    path.append(initialPath[i]);
                    // パスを設定したUriを作成
                    Uri childUri = DocumentsContract.buildChildDocumentsUriUsingTree(usbUri, path.toString().contains("/") ? docId + path.substring(index) : docId);

                    // 子要素を取得し、フォルダのみ抽出
                    fileList = new TreeSet<>(Comparator.comparing(String::toLowerCase)); // ここで、大文字小文字の判定なし名前順ソート
                    // Only name and MIME type are requested, because the tree needs folders alone.
                    try (Cursor cursor = resolver.query(childUri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
                        // A null cursor stops the build and shows only the root, marked as
                        // selected.
                        if (cursor == null) {
                            // 初回起動時のUTXパスを維持し、その旨を描画
                            treeData.setSelected(true);
                            requireActivity().runOnUiThread(() -> folderTreeAdapter.addData(treeData));
                            return; // 処理を抜ける
                        }
                        while (cursor.moveToNext()) {
                            // displayNameとmimeTypeの取得
                            String displayName = cursor.getString(0);
                            String mimeType = cursor.getString(1);

                            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) { // フォルダの場合
                                // The TreeSet drops names that differ from an earlier one only in
                                // case.
                                fileList.add(displayName);
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        String message = e.getMessage();
                        // A missing folder below the root shows only the selected root. Other
                        // failures, or a failure at the root, post nothing, so the tree stays
                        // cleared.
                        if (message != null && message.contains(FileNotFoundException.class.getSimpleName()) && path.toString().contains("/")) {
                            // ループ途中で存在しないパスとなった場合は、処理を中断してその旨を表示
                            Log.i("[initialUsbFolderTree]", "Path is not found. path: " + path);
                            // 初回起動時のUTXパスを維持し、その旨を描画
                            treeData.setSelected(true);
                            requireActivity().runOnUiThread(() -> folderTreeAdapter.addData(treeData));
                        }
                        // Every argument failure ends the build. The finally block still loads the
                        // file list.
                        return; // 処理を抜ける
                    }
                    // 次回のパスの設定 最後のループ時は「i+1」は不要
                    String nextPath = i == initialPath.length - 1 ? path.toString() : path + "/" + initialPath[i + 1];
                    for (String fileName : fileList) {
                        String expandPath = path + "/" + fileName;
                        // The entry whose relative path ends with the selected path is flagged,
                        // except when the root is selected.
                        boolean isSelected = !folderTreeAdapter.getSelectedPath().isEmpty() && !folderTreeAdapter.getSelectedPath().equals(getCurrDevice()) && expandPath.endsWith(folderTreeAdapter.getSelectedPath());
                        // One provider query per child folder decides its expand icon.
                        visibility = hasChildDirForUsb(usbUri, expandPath) ? View.VISIBLE : View.INVISIBLE;
                        // Worked trace for ["dev","a"]: on level 0, "dev/a" ends with "dev/a", so
                        // a is expanded and the next level is inserted after it.
                        if (expandPath.endsWith(nextPath)) {
                            // 選択中パス上のフォルダを追加
                            dataList.add(point, new TreeData(i + 1, isSelected, requireContext().getString(R.string.expand), visibility, fileName));
                            storePoint = point + 1; // 次の階層の追加位置（選択中フォルダの直後）を保持
                        } else {
                            dataList.add(point, new TreeData(i + 1, isSelected, requireContext().getString(R.string.hide), visibility, fileName));
                        }
                        // Each insert moves the next sibling's position down by one.
                        point++;
                    }
                }
                // 生成したツリーを画面に反映
                requireActivity().runOnUiThread(() -> folderTreeAdapter.addAllData(dataList));
            } catch (Exception e) {
                Log.e("[initialUsbFolderTree]", "Thread error. : " + e.getMessage());
            } finally {
                // The file list loads after the tree, except on the page of a running copy or
                // delete.
                if (canRefreshList()) {
                    // 初期ファイル一覧取得を行う
                    requireActivity().runOnUiThread(() -> getUsbFileList(folderTreeAdapter.getSelectedPath()));
                }
            }
        });
        // Started only after the field is set, so the isAlive check above sees this thread.
        initialTreeThread.start();
    }

    // ツリー追加処理（for Filer）（右画面）
    private void getUsbFileTreeList(String path, int position) {
        // 作成途中のThreadが存在する場合は停止
        stopCrtFolderTreeTrd(path);

        // 新たに生成したThreadは最後に走らせる
        treeThreadMap.put(path, new Thread(() -> {
            try {
                TreeData treeData;
                // Keeps folder names in case-insensitive order and drops case-only duplicates.
                final Set<String> dirSet = new TreeSet<>(Comparator.comparing(String::toLowerCase)); // 大文字小文字の差を無くして名前順にソートするオプション

                FileOperationFragment parent = (FileOperationFragment)requireParentFragment();
                Uri usbUri = parent.getUsbUri();
                if (usbUri == null) {
                    // URIが設定されていない場合は処理を抜ける
                    requireActivity().runOnUiThread(() -> parent.clearUsbRoot());
                    // A missing URI resets the parent's USB state, and no children are added.
                    return;
                }
                ContentResolver resolver = requireActivity().getContentResolver();
                String docId = DocumentsContract.getTreeDocumentId(usbUri);

                // ルートノードの場合とその以外の場合のインデックス値を設定
                int index = docId.chars().filter(c -> c == ':').count() == 1 && docId.endsWith(":") ? 4 : 3;
                // The same root ID and cut index as the initial builder. A path without "/" is the
                // root.
                Uri nextUri = DocumentsContract.buildChildDocumentsUriUsingTree(usbUri, path.contains("/") ? docId + path.substring(index) : docId);

                try {
                    // 子要素を取得し、フォルダのみ抽出
                    try (Cursor cursor = resolver.query(nextUri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
                        if (cursor == null) {
                            // A null cursor is taken as a detached or unmounted device.
                            Log.i("[getUsbFileTreeList]", "USB detach or unmount.");
                            requireActivity().runOnUiThread(() -> parent.clearUsbRoot());
                            return; // 処理を抜ける
                        }
                        while (cursor.moveToNext()) {
                            // Checked per row so that a collapse of the node can stop a long
                            // listing.
                            if (Thread.interrupted()) return; // 処理を抜ける
                            // displayNameとmimeTypeの取得
                            String displayName = cursor.getString(0);
                            String mimeType = cursor.getString(1);
                            // Only directory rows become tree entries.
                            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {      // フォルダの場合
                                dirSet.add(displayName);
                            }
                        }
                    }

                    LinkedList<TreeData> dataList = new LinkedList<>(); // ツリーのデータリスト
                    for (String dir : dirSet) {
                        if (Thread.interrupted()) return; // 処理を抜ける
                        // Child paths use "/" without a leading slash, as the adapter's selected
                        // path does on this page.
                        String expandPath = path + "/" + dir;
                        boolean isSelected = !folderTreeAdapter.getSelectedPath().isEmpty() && !folderTreeAdapter.getSelectedPath().equals(getCurrDevice()) && expandPath.endsWith(folderTreeAdapter.getSelectedPath());
                        // One extra provider query per child decides its expand icon.
                        int visibility = hasChildDirForUsb(usbUri, expandPath) ? View.VISIBLE : View.INVISIBLE;
                        // The level is the segment count of path. For example, "dev/a" gives 2 for
                        // a's children.
                        treeData = new TreeData(path.split("/").length, isSelected, requireContext().getString(R.string.hide), visibility, dir);
                        dataList.add(treeData);
                    }

                    // スレッド停止が掛かっている場合は処理を抜ける
                    if (Thread.interrupted()) return;

                    // The adapter inserts the children after position for the node at path.
                    requireActivity().runOnUiThread(() -> {
                        // 画面側に追加表示
                        folderTreeAdapter.addData(dataList, path, position);
                    });
                } catch (IllegalArgumentException e) {
                    String message = e.getMessage();
                    // A folder removed since it was shown is only logged. Any other failure drops
                    // the USB root.
                    if (message != null && message.contains(FileNotFoundException.class.getSimpleName()) && path.contains("/")) {
                        // 存在しないパスとなった場合は、処理を中断してその旨を出力
                        Log.i("[getUsbFileTreeList]", "Path is not found. path: " + path);
                    } else {
                        requireActivity().runOnUiThread(() -> {
                            // URIの設定を解除
                            parent.clearUsbRoot();
                        });
                    }
                }
            } catch (Exception e) {
                // Other errors are logged, and the tree is left unchanged.
                Log.e("[getUsbFileTreeList]", "Thread error. : " + e.getMessage());
            } finally {
                // Runs on every exit, so the entry does not outlive its thread.
                if (treeThreadMap.get(path) != null) treeThreadMap.remove(path);
            }
        }));
        // Same ordering as the local version: the map holds the thread before it starts.
        Objects.requireNonNull(treeThreadMap.get(path)).start();
    }

    // ディレクトリ下に子のディレクトリが存在するか否か（for 右画面）
    private boolean hasChildDirForUsb(Uri usbUri, String fileDirPath) {
        // Builds the same document ID as the tree builders and asks only for the MIME type of each
        // child.
        ContentResolver resolver = requireActivity().getContentResolver();
        String docId = DocumentsContract.getTreeDocumentId(usbUri);
        // ルートノードの場合とその以外の場合のインデックス値を設定
        int index = docId.chars().filter(c -> c == ':').count() == 1 && docId.endsWith(":") ? 4 : 3;
        // ファイル参照をパスに追加
        Uri childUri = DocumentsContract.buildChildDocumentsUriUsingTree(usbUri, fileDirPath.contains("/") ? docId + fileDirPath.substring(index) : docId);
        try (Cursor cursor = resolver.query(childUri, new String[]{DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            // A null cursor counts as having no child folders.
            if (cursor == null) return false;
            while (cursor.moveToNext()) {
                final String type = cursor.getString(0);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(type)) {      // フォルダの場合
                    // Stops at the first folder row, because one is enough to show the expand
                    // icon.
                    return true;
                }
            }
        } catch (IllegalArgumentException e) {
            Log.i("[hasChildDirForUsb]", "IllegalArgumentException: " + e.getMessage());
            // A path that cannot be resolved counts as having no child folders.
            return false;
        }
        return false;
    }

    // すべて選択・すべて解除
    public void chgItemSelectAll(boolean selectAll) {
        // Adapterが空の場合は処理を抜ける
        if (fileListAdapter.getItemCount() == 0) return;
        // 選択状態の変更
        fileListAdapter.chgItemSelectAll(selectAll);
    }

    // 選択済みのリストを返送
    public CommonConst.FILE_OPE_MODE getMode() {
        // Read from the list adapter, which is the one that receives every mode change.
        return fileListAdapter.getMode();
    }
    public ArrayMap<String, List<String>> getSelectedList() {
        // Built by the list adapter from its checked rows.
        return fileListAdapter.createSelectedList();
    }
    public int getSelectedCnt() {
        // The checked-row count is kept by the list adapter.
        return fileListAdapter.getSelectedCnt();
    }

    public void updFileListAfterDel(boolean delTree) {
        // After a delete, the current node's expand icon is recalculated because its child folders
        // may be gone.
        if (delTree) {
            int treeVisibility = View.VISIBLE;
            String crtPath = getCurrPath();
            if (pagerNumber == 0) {
                // UT1の場合、現在選択しているディレクトリにアイコンを表示するか否かを判定
                FileFilter filter = File::isDirectory;
                File crtDir = new File(requireContext().getExternalFilesDir(null) + "/" + crtPath);
                // A folder that no longer exists loses its icon.
                treeVisibility = crtDir.exists() ? View.VISIBLE : View.INVISIBLE; // パスが存在しない場合、アイコンを非表示
                // 子ディレクトリが存在するか否かで、アイコンの表示/非表示を判定
                File[] currTreeList = crtDir.listFiles(filter);
                // A folder with no child folders left also loses its icon.
                if (currTreeList == null || currTreeList.length == 0) treeVisibility = View.INVISIBLE;
            } else {
                // USBの場合、既にUSB切替を行っているかを判定
                Uri usbUri = ((FileOperationFragment)requireParentFragment()).getUsbUri();
                // Without a URI the USB page returns before both the icon update and the list
                // reload.
                if (usbUri == null) return; // 処理を抜ける
                treeVisibility = hasChildDirForUsb(usbUri, crtPath) ? View.VISIBLE : View.INVISIBLE;
            }
            // The tree adapter applies the new icon state to the node currently selected.
            folderTreeAdapter.hideCurrTree(treeVisibility);
        }

        // 表示を最新状態に更新
        updateFileList(null);
    }

    /**
     * After a copy, the list is reloaded with the failed names so that those rows start checked.
     */
    public void updFileListAfterCpy(boolean openTree, List<String> copyFailedList) {
        // Copying folders in can give the current node children, so its tree is opened.
        if (openTree) {
            // 選択中のツリーの展開を行う
            folderTreeAdapter.hideCurrTree(View.VISIBLE);
        }
        // 表示を最新状態に更新
        updateFileList(copyFailedList);
    }

    // ファイルリストを再取得
    private void updateFileList(List<String> copyFailedList) {
        // Reloads the folder shown in the label, not the tree's selected path.
        String crtPath = getCurrPath();
        if (pagerNumber == 0) {
            // Passing the failed list makes matching rows start checked and counted.
            getLocalFileList(crtPath, copyFailedList);
        } else {
            getUsbFileList(crtPath, copyFailedList);
        }
    }

    // ツリー・ファイル一覧を再取得していいかを判定
    private boolean canRefreshList() {
        FileOperationFragment parentFrag = (FileOperationFragment)requireParentFragment();
        // Reloading is allowed when no copy or delete runs, or when this page is not the parent's
        // current page.
        return (!parentFrag.isDeleting() && !parentFrag.isCopying()) || parentFrag.getCurrentPage() != pagerNumber;
    }

    // 表示パスを取得
    public String getCurrPath() {
        TextView viewPath = requireView().findViewById(R.id.file_path);
        // An empty label, as in the not-connected USB state, gives an empty path.
        return String.valueOf(viewPath.getText()).replace(getResources().getString(R.string.hide), "/");
    }

    // 表示パスを変更
    private void setCurrPath(String path) {
        TextView viewPath = requireView().findViewById(R.id.file_path);
        // Callers pass the label form: the device name alone, or a path with "/" already replaced.
        viewPath.setText(path);
    }

    private String getCurrDevice() {
        // The device name is the first path segment and the root node's name for this page.
        return ((FileOperationFragment)requireParentFragment()).getDeviceName(pagerNumber);
    }

    /** 以下は、USB接続状態時の対応 */
    // 未接続パターン
    public void undetectedUsbPager() {
        // The menu is disabled so that folder creation and unmount cannot be chosen without a
        // device.
        requireView().findViewById(R.id.menu).setEnabled(false);
        requireView().findViewById(R.id.warning_msg).setVisibility(View.VISIBLE);

        // パス、ファイル一覧、ツリーを初期化
        setCurrPath("");
        // Both lists are emptied. No loader is stopped here.
        fileListAdapter.initViewArea();
        folderTreeAdapter.initViewArea();
    }

    // 接続済みパターン
    public void detectedUsbPager() {
        // Undoes undetectedUsbPager's disabled menu and hidden warning.
        requireView().findViewById(R.id.menu).setEnabled(true);
        requireView().findViewById(R.id.warning_msg).setVisibility(View.INVISIBLE);
        setCurrPath(getCurrDevice());

        if (((FileOperationFragment)requireParentFragment()).getUsbUri() != null) {
            // The selection moves to the device root before the tree builder reads it.
            folderTreeAdapter.setSelectedPath(getCurrDevice());
            // Builds from the root only. If an earlier build is still alive, this call is skipped.
            initialUsbFolderTree(new String[]{getCurrDevice()});
        }
    }

    private void stopCrtFileListTrd() {
        // 作成途中のThreadが存在する場合は停止
        if (fileListThread != null && fileListThread.isAlive()) {
            // Loaders check Thread.interrupted between steps, so interrupting stops them at the
            // next check.
            fileListThread.interrupt();
            try {
                // Blocks the caller until the loader exits, so two loaders never post rows into
                // the same list.
                fileListThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cleared even if the join was interrupted. A thread that was already dead is left in
            // the field.
            fileListThread = null;
        }
    }

    private void stopCrtFolderTreeTrd(String path) {
        // 作成途中のThreadが存在する場合は停止
        Thread crtThread = treeThreadMap.get(path);
        if (crtThread != null) {
            // An entry can stay in the map briefly after its thread ends, so isAlive is checked
            // first.
            if (crtThread.isAlive()) {
                crtThread.interrupt();
                try {
                    // Joining lets the old thread's finally block finish before the caller puts a
                    // new thread under the same path.
                    crtThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Removed in both cases, so the caller's put starts from an empty slot.
            treeThreadMap.remove(path);
        }
    }
}
