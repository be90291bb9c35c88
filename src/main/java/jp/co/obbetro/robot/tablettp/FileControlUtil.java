/*
 * Copies or deletes files and folders between local directories and a Storage Access Framework
 * tree on a worker thread, showing copy progress and remaining time on the main thread. An execute
 * overload stores the source, destination and target names; AsyncRunnable then runs
 * doInBackground, which branches on the int request code, else on FILE_CTRL_TYPE. Copies total the
 * files and bytes first, then stream each file through writeFileChannel. When a destination item
 * exists, chkReplaceStat shows a dialog and blocks the worker until it is answered. The shared
 * canceled and copyFailed flags stop the walkers, and the outcome reaches a CallBackTask.
 */
package jp.co.obbetro.robot.tablettp;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class FileControlUtil {

    /**
     * The user's answer to the replace-or-skip question. NONE means not yet asked. REPLACE and
     * SKIP cover one item, and the next existing item asks again. ALL_REPLACE and ALL_SKIP are
     * never asked again by chkReplaceStat, and nothing resets currRepStat, so they last for the
     * rest of this instance.
     */
    enum REPLACE_STATE {
        NONE,
        REPLACE,
        SKIP,
        ALL_REPLACE,
        ALL_SKIP
    }

    /**
     * Chooses the branch of the second switch in doInBackground; only the FILE_CTRL_TYPE overloads
     * set it.
     */
    private CommonConst.FILE_CTRL_TYPE type;
    private final Context appContext;
    /**
     * Tree URI of the granted document tree; every document ID in this class becomes a URI under
     * it through buildChildDocumentsUriUsingTree or buildDocumentUriUsingTree.
     */
    private Uri safRootUri = null;
    /**
     * Request code from the int overload, tested before type in doInBackground; the other
     * overloads leave it at 0 or at the value from an earlier run.
     */
    private int copyType = 0;
    /**
     * Milliseconds between remaining-time ticks; each tick also adds this to elapsedTime.
     */
    private static final int CYCLE_CALC_DELAY = 5000;
    /**
     * Delay before the first remaining-time tick, and the value elapsedTime starts from, so the
     * estimate treats this much time as already spent.
     */
    private static final int START_CALC_DELAY = 10000;

    /**
     * Document ID of the source parent folder; each target name is joined to it with "/" to form
     * the item's document ID, so "X" and "a.txt" give "X/a.txt".
     */
    private String srcDocId;
    /**
     * Document ID of the destination folder; copied names go into copiedList only when their
     * parent ID equals this, so only top-level items are listed.
     */
    private String pasteDocId;
    /**
     * Destination folder of the folder copy in progress: a File path in CP_FILE_TO_FILE, a
     * document ID in CP_DOC_TO_DOC. The walkers pass over a source subfolder equal to it, so a
     * copy made inside its own source is not walked again.
     */
    private String excludePath;
    /**
     * Local source folder, or for the int overload the local folder that is copied or emptied.
     */
    private File srcPath = null;
    /**
     * Local destination folder; cpFile2File and cpDocF2File compare against it to decide which
     * names reach copiedList.
     */
    private File pastePath = null;
    /**
     * Names to process, grouped by kind: names under "File" are handled as plain files, names
     * under any other key as folders, though DEL_DOC looks for "Directory" only to set hasDir.
     * Null for the int overload.
     */
    private ArrayMap<String, List<String>> targetMap = null;
    /**
     * Lower-cased names of top-level items that were copied or merged; skipped items are left out,
     * and a folder's name is added before its contents are copied.
     */
    private final List<String> copiedList = new ArrayList<>();
    /**
     * Set when a folder target is copied, merged or deleted, and never cleared.
     */
    private boolean hasDir = false;
    /**
     * Progress target from the six-argument overload; when it is null, progress goes to the
     * MainActivity that appContext must then be.
     */
    private ProgressBarProcess progressBar = null;

    /**
     * Files expected to be copied: set by the counting pass and lowered as items are skipped, so
     * it is the progress denominator.
     */
    private int copyFileCnt = 0;
    /**
     * Files finished by writeFileChannel; the progress numerator and the divisor of the per-file
     * time estimate.
     */
    private int copiedCnt = 0;
    /**
     * Set by cancel() from another thread and checked between items and inside the byte loop;
     * nothing clears it.
     */
    boolean canceled = false;
    /**
     * Set by helpers when creating, opening or writing fails; the copy helpers check it before
     * each item, and it turns a true result into FILE_CTRL_RESULT_FAILED.
     */
    boolean copyFailed = false;

    /**
     * Bytes expected: set by the counting pass and lowered on skips.
     */
    private long totalFileSize = 0;
    /**
     * Bytes handed to the destination channel so far; once it equals totalFileSize the timer stops
     * rescheduling.
     */
    private long copiedFileSize = 0;

    /**
     * Main-thread handler for remaining-time ticks. It is volatile because the worker clears it in
     * stopCycleCalcRT while ticks read it on the main thread, and a null tells a tick to stop.
     */
    private volatile Handler cycleCalcRTHandler=null;
    private Runnable cycleCalcRTRunnable=null;
    /**
     * Assumed milliseconds since the copy began, counted by ticks rather than measured:
     * START_CALC_DELAY plus CYCLE_CALC_DELAY per tick.
     */
    private long elapsedTime = 0;

    /**
     * Receiver of the final result code; it must be set before the run ends, since onPostExecute
     * and onCancelled call it without a null check.
     */
    private CallBackTask callbacktask;
    /**
     * The worker thread, set at the start of AsyncRunnable.run; its monitor pairs the wait in
     * chkReplaceStat with the notify in the dialog buttons.
     */
    private Thread currThread;

    /**
     * Latest replace-or-skip answer, read by each caller right after chkReplaceStat returns.
     */
    private REPLACE_STATE currRepStat = REPLACE_STATE.NONE;
    /**
     * Scratch totals filled by the counting walkers in skip mode; updateSkippedFile zeroes them,
     * fills them for one skipped folder and subtracts them.
     */
    private int skipFileCnt = 0;
    private long skipFileSize = 0;

    /**
     * The context must be an Activity for confirmDialog, and a MainActivity when no progress bar
     * is given.
     */
    public FileControlUtil(Context context) {
        appContext = context;
    }

    /**
     * For OPEN_DOCUMENT_TREE_REQUEST_USB_TO_UT1 the File is the local destination; for every other
     * code it is the source. The URI is the tree whose root is the other end of a copy.
     */
    public void execute(int type, File src, Uri uri) {
        copyType = type;
        if (type == CommonConst.OPEN_DOCUMENT_TREE_REQUEST_USB_TO_UT1) {
            pastePath = src;
        } else {
            srcPath = src;
        }
        safRootUri = uri;
        // Each call runs on a new single-thread executor, whose thread ends once the task is done.
        // Counters, copiedList and currRepStat are never reset, so they carry over if the same
        // instance runs again.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new AsyncRunnable());
        executor.shutdown();
    }

    /**
     * Stores one source and the target map, with no destination and no progress bar, so progress
     * goes to MainActivity and pastePath and pasteDocId keep any earlier values. A src that is
     * neither a File nor a String leaves both source fields as they were.
     */
    public void execute(CommonConst.FILE_CTRL_TYPE type, Object src, ArrayMap<String, List<String>> targetMap, Uri uri) {
        this.type = type;
        if (src instanceof File) {
            srcPath = (File) src;
        } else if (src instanceof String) {
            srcDocId = (String) src;
        }
        this.targetMap = targetMap;
        safRootUri = uri;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new AsyncRunnable());
        executor.shutdown();
    }

    /**
     * dest and src are each a File for a local folder or a String document ID for a folder in the
     * tree.
     */
    public void execute(CommonConst.FILE_CTRL_TYPE type, Object dest, Object src, ArrayMap<String, List<String>> targetMap,
                        ProgressBarProcess progressBar, Uri uri) {
        this.type = type;
        if (dest instanceof File) {
            pastePath = (File) dest;
        } else if (dest instanceof String) {
            pasteDocId = (String) dest;
        }
        if (src instanceof File) {
            srcPath = (File) src;
        } else if (src instanceof String) {
            srcDocId = (String) src;
        }
        // Sorts each name list in place, inside the caller's map, by length and then natural
        // order: ["ab", "b", "aa"] becomes ["b", "aa", "ab"].
        for (int i = 0; i < targetMap.size(); i++) {
            targetMap.valueAt(i).sort(Comparator
                    .comparing(String::length)
                    .thenComparing(Function.identity()));
        }
        this.targetMap = targetMap;
        this.progressBar = progressBar;
        safRootUri = uri;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new AsyncRunnable());
        executor.shutdown();
    }

    /**
     * Runs on the worker thread and returns whether every item was handled. Request codes from the
     * int overload are handled first; anything else falls through to the switch on type. A switch
     * on a null type throws NullPointerException, which AsyncRunnable reports as a failure.
     */
    public boolean doInBackground() {
        ContentResolver contentResolver = appContext.getContentResolver();
        switch (copyType) {
            case CommonConst.OPEN_DOCUMENT_TREE_REQUEST_UT1_TO_USB:
            case CommonConst.OPEN_DOCUMENT_TREE_REQUEST_UPDATE_BACKUP:
            case CommonConst.OPEN_DOCUMENT_TREE_REQUEST_EXPORT_OPRT_LOG:
            case CommonConst.OPEN_DOCUMENT_TREE_REQUEST_LOG_TO_USB:
                // local directory into the root of the SAF tree
                if (canceled || copyFailed) {
                    return false;
                }
                // Recursively counts every file under srcPath into copyFileCnt and totalFileSize.
                getFileCntFromLocal(srcPath, false);
                // Shows 0 of copyFileCnt before the first file is written.
                updateProgressState(0);
                if (canceled || copyFailed) {
                    return false;
                }
                // The timer starts only after counting, so the first estimate comes
                // START_CALC_DELAY into the copy itself.
                startCycleCalcRT();
                // Files go straight into the root document of the picked tree.
                String treeDocumentId = DocumentsContract.getTreeDocumentId(safRootUri);
                // copyType is passed on so the log-export filter in cpDirFile2DocF applies.
                boolean result = cpDirFile2DocF(srcPath, treeDocumentId, copyType);
                // Stopped after both success and failure; when an exception is thrown,
                // AsyncRunnable stops it instead.
                stopCycleCalcRT();
                return result;

            case CommonConst.OPEN_DOCUMENT_TREE_REQUEST_USB_TO_UT1:
                // root of the SAF tree into a local directory
                if (canceled || copyFailed) {
                    return false;
                }
                // Counts every file in the whole tree, starting from its root, into copyFileCnt
                // and totalFileSize.
                traverseDirectoryEntries(safRootUri, false);
                updateProgressState(0);
                if (canceled || copyFailed) {
                    return false;
                }
                startCycleCalcRT();
                String rootDocId = DocumentsContract.getTreeDocumentId(safRootUri);
                // The whole tree is copied into pastePath and merged with what is already there.
                boolean usbToUt1Result = cpDirDocF2File(rootDocId, this.pastePath);
                stopCycleCalcRT();
                return usbToUt1Result;

            // Only the int overload can reach this: it empties srcPath without counting, progress
            // or timer, and delDirFile keeps the folder itself.
            case -999:
                return delDirFile(srcPath);
        }

        switch (type) {
            case CP_FILE_TO_FILE:
                if (canceled || copyFailed) {
                    return false;
                }
                calcTotalFile(type);
                updateProgressState(0);
                if (canceled || copyFailed) {
                    return false;
                }
                startCycleCalcRT();
                int fileToFileResult = 1;
                // The int result acts as a flag: 0 ends both loops at the first failure, and it
                // stays 1 if every name succeeds or the map is empty.
                for (int i = 0; i < targetMap.size() && fileToFileResult != 0; i++) {
                    // Only the "File" key lists plain files; every other key is read as folder
                    // names.
                    if (targetMap.keyAt(i).equals("File")) {
                        for (String name : targetMap.valueAt(i)) {
                            // Copies srcPath/name into pastePath under the same name.
                            fileToFileResult = cpFile2File(new File(srcPath.getAbsolutePath() + "/" + name), pastePath) ? 1 : 0;
                            if (fileToFileResult == 0) break;
                        }
                    } else {
                        for (String name : targetMap.valueAt(i)) {
                            File original = new File(srcPath.getAbsolutePath() + "/" + name);
                            File copy = new File(pastePath.getAbsolutePath() + "/" + name);
                            // A missing folder is made with mkdir, whose result is only logged; if
                            // it fails, creating files inside it fails later and the run stops.
                            if (!copy.exists()) {
                                boolean res = copy.mkdir();
                                Log.i("[CP_FILE_TO_FILE]", " make directory result : " + res);
                            } else {
                                // An existing folder triggers the question. On SKIP or ALL_SKIP
                                // its whole subtree leaves the totals and the next name follows;
                                // on a replace answer its contents are merged into the existing
                                // folder, each clashing file asked about again unless an ALL
                                // answer was given.
                                chkReplaceStat(appContext.getString(R.string.folder), name);
                                switch (currRepStat) {
                                    case SKIP:
                                    case ALL_SKIP:
                                        updateSkippedFile(original);
                                        continue;
                                }
                            }
                            // The name is recorded before its contents are copied, so it stays
                            // listed even if that copy fails.
                            copiedList.add(name.toLowerCase());
                            if (!hasDir) hasDir = true;
                            // Marks the new folder so cpDirFile2File will not descend into it when
                            // it lies inside the folder being copied.
                            excludePath = copy.getAbsolutePath();
                            fileToFileResult = cpDirFile2File(original, copy) ? 1 : 0;
                            if (fileToFileResult == 0) break;
                        }
                    }
                }
                stopCycleCalcRT();
                return fileToFileResult != 0;

            // Same plan as CP_FILE_TO_FILE, but the destination is the document pasteDocId, and
            // folders are created as documents with the directory MIME type.
            case CP_FILE_TO_DOC:
                if (canceled || copyFailed) {
                    return false;
                }
                calcTotalFile(type);
                updateProgressState(0);
                if (canceled || copyFailed) {
                    return false;
                }
                startCycleCalcRT();
                int fileToDocResult = 1;
                for (int i = 0; i < targetMap.size() && fileToDocResult != 0; i++) {
                    if (targetMap.keyAt(i).equals("File")) {
                        for (String name : targetMap.valueAt(i)) {
                            File src = new File(srcPath.getAbsolutePath() + "/" + name);
                            // MIME type guessed from the extension, or "" if unknown.
                            String srcMimeType = getMimeType(src);
                            fileToDocResult = cpFile2DocF(src, pasteDocId, name, srcMimeType) ? 1 : 0;
                            if (fileToDocResult == 0) break;
                        }
                    } else {
                        for (String name : targetMap.valueAt(i)) {
                            File src = new File(srcPath.getAbsolutePath() + "/" + name);
                            // The destination folder is looked up by its child ID pasteDocId/name;
                            // if it must be created and creation fails, the run ends with false.
                            if (!hasDocument(pasteDocId, name)) {
                                if (!createDocument(pasteDocId, DocumentsContract.Document.MIME_TYPE_DIR, name)) {
                                    fileToDocResult = 0;
                                    break;
                                }
                            } else {
                                chkReplaceStat(appContext.getString(R.string.folder), name);
                                switch (currRepStat) {
                                    case SKIP:
                                    case ALL_SKIP:
                                        updateSkippedFile(src);
                                        continue;
                                }
                            }
                            copiedList.add(name.toLowerCase());
                            if (!hasDir) hasDir = true;
                            // Child document IDs are built by appending "/" and the display name
                            // to the parent ID, which relies on the provider using path-style IDs.
                            fileToDocResult = cpDirFile2DocF(src, pasteDocId + "/" + name, 0) ? 1 : 0;
                            if (fileToDocResult == 0) break;
                        }
                    }
                }
                stopCycleCalcRT();
                return fileToDocResult != 0;

            // Source items are documents under srcDocId; the destination is the local folder
            // pastePath.
            case CP_DOC_TO_FILE:
                // Without a tree URI no document can be resolved, so the run fails before
                // counting.
                if (safRootUri == null) return false;
                if (canceled || copyFailed) {
                    return false;
                }
                calcTotalFile(type);
                updateProgressState(0);
                if (canceled || copyFailed) {
                    return false;
                }
                startCycleCalcRT();
                int docToFileResult = 1;
                for (int i = 0; i < targetMap.size() && docToFileResult != 0; i++) {
                    if (targetMap.keyAt(i).equals("File")) {
                        for (String name : targetMap.valueAt(i)) {
                            Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri, srcDocId + "/" + name);
                            try {
                                // Used only to check that the source document exists; its result
                                // is discarded, and a missing or unresolvable document fails the
                                // run.
                                DocumentsContract.findDocumentPath(contentResolver, uri);
                                // cpDocF2File takes the file's own document ID and writes it as
                                // pastePath/name.
                                docToFileResult = cpDocF2File(srcDocId + "/" + name, pastePath, name) ? 1 : 0;
                                if (docToFileResult == 0) break;
                            } catch (IllegalArgumentException | FileNotFoundException e) {
                                e.printStackTrace();
                                docToFileResult = 0;
                                break;
                            }
                        }
                    } else {
                        for (String name : targetMap.valueAt(i)) {
                            File copy = new File(pastePath.getAbsolutePath() + "/" + name);
                            if (!copy.exists()) {
                                boolean res = copy.mkdir();
                                Log.i("[CP_DOC_TO_FILE]", " make directory result : " + res);
                            } else {
                                chkReplaceStat(appContext.getString(R.string.folder), name);
                                switch (currRepStat) {
                                    case SKIP:
                                    case ALL_SKIP:
                                        // Skipping takes the folder's whole document subtree out
                                        // of the totals.
                                        updateSkippedFile(DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri,
                                                srcDocId + "/" + name), true);
                                        continue;
                                }
                            }
                            copiedList.add(name.toLowerCase());
                            if (!hasDir) hasDir = true;
                            // Merges the document folder into copy, breadth first.
                            docToFileResult = cpDirDocF2File(srcDocId + "/" + name, copy) ? 1 : 0;
                            if (docToFileResult == 0) break;
                        }
                    }
                }
                stopCycleCalcRT();
                return docToFileResult != 0;

            // Both ends are documents in the same tree: srcDocId and pasteDocId.
            case CP_DOC_TO_DOC:
                if (safRootUri == null) return false;
                if (canceled || copyFailed) {
                    return false;
                }
                calcTotalFile(type);
                updateProgressState(0);
                if (canceled || copyFailed) {
                    return false;
                }
                startCycleCalcRT();
                int docToDocResult = 1;
                for (int i = 0; i < targetMap.size() && docToDocResult != 0; i++) {
                    if (targetMap.keyAt(i).equals("File")) {
                        for (String name : targetMap.valueAt(i)) {
                            Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri, srcDocId + "/" + name);
                            try {
                                DocumentsContract.findDocumentPath(contentResolver, uri);
                                // The provider's MIME type is reused for the new document, or ""
                                // if it has none.
                                String mimeType = getMimeType(DocumentsContract.buildDocumentUriUsingTree(safRootUri, srcDocId + "/" + name));
                                docToDocResult = cpDocF2DocF(srcDocId + "/" + name, pasteDocId, name, mimeType) ? 1 : 0;
                                if (docToDocResult == 0) break;
                            } catch (IllegalArgumentException | FileNotFoundException e) {
                                e.printStackTrace();
                                docToDocResult = 0;
                                break;
                            }
                        }
                    } else {
                        for (String name : targetMap.valueAt(i)) {
                            if (!hasDocument(pasteDocId, name)) {
                                if (!createDocument(pasteDocId, DocumentsContract.Document.MIME_TYPE_DIR, name)) {
                                    docToDocResult = 0;
                                    break;
                                }
                            } else {
                                chkReplaceStat(appContext.getString(R.string.folder), name);
                                switch (currRepStat) {
                                    case SKIP:
                                    case ALL_SKIP:
                                        updateSkippedFile(DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri,
                                                srcDocId + "/" + name), true);
                                        continue;
                                }
                            }
                            copiedList.add(name.toLowerCase());
                            if (!hasDir) hasDir = true;
                            // Holds the destination folder's document ID, which cpDirDocF2DocF
                            // compares with each source subfolder ID.
                            excludePath = pasteDocId + "/" + name;
                            docToDocResult = cpDirDocF2DocF(srcDocId + "/" + name, pasteDocId + "/" + name) ? 1 : 0;
                            if (docToDocResult == 0) break;
                        }
                    }
                }
                stopCycleCalcRT();
                return docToDocResult != 0;

            // Deletes srcPath/name for each name; no counting, progress or timer runs in this
            // branch.
            case DEL_FILE:
                int delFileResult = 1;
                for (int i = 0; i < targetMap.size() && delFileResult != 0; i++) {
                    if (targetMap.keyAt(i).equals("File")) {
                        for (String name : targetMap.valueAt(i)) {
                            File file = new File(srcPath + "/" + name);
                            // A file that is already gone is passed over and does not count as a
                            // failure.
                            if (file.exists()) {
                                delFileResult = file.delete() ? 1 : 0;
                                if (delFileResult == 0) break;
                            }
                        }
                    } else {
                        for (String name : targetMap.valueAt(i)) {
                            // delDirFile removes the folder together with its contents; hasDir is
                            // set only after it succeeds.
                            delFileResult = delDirFile(new File(srcPath + "/" + name)) ? 1 : 0;
                            if (delFileResult == 0) break;
                            if (!hasDir) hasDir = true;
                        }
                    }
                }
                stopCycleCalcRT();
                return delFileResult != 0;

            // Each name, file or folder, is deleted with a single deleteDocument call on its child
            // document URI.
            case DEL_DOC:
                if (safRootUri == null) return false;
                int delDocResult = 1;
                for (int i = 0; i < targetMap.size() && delDocResult != 0; i++) {
                    for (String name : targetMap.valueAt(i)) {
                        Uri target = DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri, srcDocId + "/" + name);
                        try {
                            // Any exception, not only the declared ones, becomes a failure and
                            // ends the run at this name. hasDir here depends on the key being
                            // exactly "Directory", unlike the copy branches, which treat any
                            // non-"File" key as folders.
                            delDocResult = DocumentsContract.deleteDocument(contentResolver, target) ? 1 : 0;
                            if (targetMap.keyAt(i).equals("Directory"))
                                if (!hasDir) hasDir = true;
                        } catch (Exception e) {
                            Log.i("[FileCtrl DEL_DOC]", "Other Exception: " + e.getMessage());
                            delDocResult = 0;
                        }
                        if (delDocResult == 0) break;
                    }
                }
                stopCycleCalcRT();
                return delDocResult != 0;
        }
        // Reached for a type that has no case here.
        return false;
    }

    /**
     * Runs on the main thread; a false result covers both a failed step and a set copyFailed.
     */
    void onPostExecute(boolean result) {
        if (result) {
            callbacktask.CallBack(CommonConst.FILE_CTRL_RESULT_SUCCESS);
        } else {
            callbacktask.CallBack(CommonConst.FILE_CTRL_RESULT_FAILED);
        }
    }

    /**
     * Only raises the flag: walkers stop at their next check, and writeFileChannel stops after its
     * current buffer. A worker blocked in chkReplaceStat resumes only once the dialog is answered.
     */
    void cancel() {
        canceled = true;
    }

    /**
     * Runs on the main thread instead of onPostExecute whenever canceled is set by the time the
     * run ends, whatever the result.
     */
    void onCancelled() {
        callbacktask.CallBack(CommonConst.FILE_CTRL_RESULT_CANCEL);
    }

    /**
     * Must be called before the task started by execute finishes.
     */
    public void setOnCallBack(CallBackTask _cb) {
        callbacktask = _cb;
    }

    /**
     * Returns the internal list itself, which the worker may still be filling; read it after the
     * callback.
     */
    public List<String> getCopiedList() {
        return copiedList;
    }

    /**
     * True once any folder target was taken on in any run of this instance.
     */
    public boolean getHasDir() {
        return hasDir;
    }

    /**
     * Builds the child-documents URI for parentId/name and uses findDocumentPath as a probe: no
     * exception means it exists, while IllegalArgumentException or FileNotFoundException means it
     * does not.
     */
    private boolean hasDocument(String parentDocumentId, String fileName) {
        ContentResolver resolver = appContext.getContentResolver();
        Uri path = DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri, parentDocumentId + "/" + fileName);
        boolean result = false;
        try {
            DocumentsContract.findDocumentPath(resolver, path);
            result = true;
        } catch (IllegalArgumentException | FileNotFoundException ignored) {
        }
        return result;
    }

    /**
     * Returns true if the document already exists or was created. It creates only when the probe's
     * exception message mentions FileNotFoundException; a null message or any other message
     * returns false without creating. The new document goes under the parent with the given
     * display name.
     */
    private boolean createDocument(String parentDocumentId, String mimeType, String fileName) {
        ContentResolver resolver = appContext.getContentResolver();
        Uri path = DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri, parentDocumentId + "/" + fileName);
        Uri parentUri = DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri, parentDocumentId);
        boolean result = false;
        try {
            DocumentsContract.findDocumentPath(resolver, path);
            result = true;
        } catch (IllegalArgumentException | FileNotFoundException e) {
            String message = e.getMessage();
            if (message == null) return false;
            if (message.contains(FileNotFoundException.class.getSimpleName())) {
                try {
                    DocumentsContract.createDocument(resolver, parentUri, mimeType, fileName);
                    result = true;
                } catch (IllegalArgumentException | FileNotFoundException exception) {
                    exception.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Copies a document folder into another, breadth first, using parallel queues of source
     * children URIs and destination document IDs. For each folder, subfolders are created or asked
     * about and queued, and files are collected and then copied after the cursor closes, so a
     * folder's files are done before any deeper folder. Returns false at the first failure or
     * cancel.
     */
    public boolean cpDirDocF2DocF(String srcParentDocId, String destParentDocId) {
        ContentResolver resolver = appContext.getContentResolver();
        Uri srcParentPath = DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri, srcParentDocId);
        // Files in one folder are copied in name-length-then-name order: "b.txt" before "aa.txt".
        // Two files with the same display name share one key, so only the last one read is copied.
        Map<String, List<String>> map = new TreeMap<>(Comparator
                .comparing(String::length)
                .thenComparing(Function.identity()));
        List<Uri> path = new LinkedList<>();
        List<String> paste = new LinkedList<>();

        path.add(srcParentPath);
        paste.add(destParentDocId);

        while (!path.isEmpty()) {
            // Cancel is checked once per folder here and once per row below.
            if (canceled) return false;
            Uri srcPath = path.remove(0);
            String pastePathDoc = paste.remove(0);
            // Reused for each folder, so it must be emptied before the next listing.
            map.clear();
            try {
                Cursor cursor = resolver.query(srcPath, new String[]{
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE
                }, null, null, null);
                // A null cursor means the folder could not be listed; that fails the whole copy.
                if (cursor == null) {
                    copyFailed = true;
                    return false;
                }
                try {
                    while (cursor.moveToNext()) {
                        if (canceled) return false;
                        String docId = cursor.getString(0);
                        String docName = cursor.getString(1);
                        String docMimeType = cursor.getString(2);
                        if (!isDirectory(docMimeType)) {
                            List<String> docInfoList = new ArrayList<>();
                            docInfoList.add(docId);
                            docInfoList.add(docMimeType);
                            map.put(docName, docInfoList);
                        } else {
                            // Passes over the destination folder when it sits inside the source,
                            // so it is not copied into itself.
                            if (docId.equals(excludePath)) continue;
                            Uri subDirUri = DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri, docId);
                            if (!hasDocument(pastePathDoc, docName)) {
                                if (!createDocument(pastePathDoc, DocumentsContract.Document.MIME_TYPE_DIR, docName)) {
                                    copyFailed = true;
                                    return false;
                                }
                            } else {
                                chkReplaceStat(appContext.getString(R.string.folder), docName);
                                switch (currRepStat) {
                                    case SKIP:
                                    case ALL_SKIP:
                                        // A skipped folder is neither queued nor walked; its
                                        // subtree only leaves the totals.
                                        updateSkippedFile(subDirUri, true);
                                        continue;
                                }
                            }
                            // The two queues stay in step: the same index holds a source folder
                            // and its destination ID.
                            path.add(subDirUri);
                            paste.add(pastePathDoc + "/" + docName);
                        }
                    }
                } finally {
                    closeQuietly(cursor);
                }
                for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                    // The value holds the document ID, then the MIME type.
                    if (!cpDocF2DocF(entry.getValue().get(0), pastePathDoc, entry.getKey(), entry.getValue().get(1))) {
                        return false;
                    }
                }
            } catch (IllegalArgumentException e) {
                Log.i("[cpDirDocF2DocF]", "IllegalArgumentException: " + e.getMessage());
                copyFailed = true;
                return false;
            }
        }
        return true;
    }

    /**
     * The first argument is the source file's own document ID, not its parent. A clash asks the
     * user, and a skip counts as success and returns true. The child-documents URI built for
     * destParentDocId/docName is opened as the write target.
     */
    private boolean cpDocF2DocF(String srcParentDocId, String destParentDocId, String docName, String mimeType) {
        if (canceled || copyFailed) return false;
        Uri srcParentPath = DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri, srcParentDocId);
        Uri destParentPath = DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri, destParentDocId + "/" + docName);
        if (!hasDocument(destParentDocId, docName)) {
            if (!createDocument(destParentDocId, mimeType, docName)) {
                copyFailed = true;
                return false;
            }
        } else {
            chkReplaceStat(appContext.getString(R.string.file), docName);
            switch (currRepStat) {
                case SKIP:
                case ALL_SKIP:
                    updateSkippedFile(DocumentsContract.buildDocumentUriUsingTree(safRootUri, srcParentDocId), false);
                    return true;
            }
        }
        if (!writeFileChannel(srcParentPath, destParentPath)) {
            copyFailed = true;
            return false;
        }
        // Only files placed directly in pasteDocId are listed; deeper files are represented by
        // their top folder's entry.
        if (destParentDocId.equals(pasteDocId)) {
            copiedList.add(docName.toLowerCase());
        }
        return true;
    }

    /**
     * Copies a local folder's contents into a document folder, depth first by recursion, in the
     * order sorted below. For the log-export code, subfolders are ignored and only names ending in
     * "dat" are copied. A missing source sets copyFailed; an unlistable one returns false without
     * setting it.
     */
    public boolean cpDirFile2DocF(File srcPath, String destParentDocId, int type) {
        if (!srcPath.exists()) {
            copyFailed = true;
            return false;
        }
        File[] srcObjsInPath = srcPath.listFiles();
        if (srcObjsInPath == null) return false;

        // Orders by name length, then case-insensitively by name: "a.dat", "B.dat", "log10.dat".
        Arrays.sort(srcObjsInPath, (o1, o2) -> {
            if (o1.getName().length() == o2.getName().length()) {
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            } else {
                return o1.getName().length() > o2.getName().length() ? 1 : -1;
            }
        });

        for (File srcObj : srcObjsInPath) {
            if (canceled || copyFailed) {
                return false;
            }
            if (srcObj.isDirectory()) {
                // type 730 copies only the top-level .dat files
                if (type != CommonConst.OPEN_DOCUMENT_TREE_REQUEST_LOG_TO_USB) {
                    String docName = srcObj.getName();
                    if (!hasDocument(destParentDocId, docName)) {
                        if (!createDocument(destParentDocId, DocumentsContract.Document.MIME_TYPE_DIR, docName)) {
                            copyFailed = true;
                            return false;
                        }
                    } else {
                        chkReplaceStat(appContext.getString(R.string.folder), docName);
                        switch (currRepStat) {
                            case SKIP:
                            case ALL_SKIP:
                                updateSkippedFile(srcObj);
                                continue;
                        }
                    }
                    // Recurses with the child's document ID built as parentId/name.
                    if (!cpDirFile2DocF(srcObj, destParentDocId + "/" + docName, type)) {
                        return false;
                    }
                }
            } else {
                // The test is on the last three characters, so both "x.dat" and "xdat" pass.
                if (type == CommonConst.OPEN_DOCUMENT_TREE_REQUEST_LOG_TO_USB && !srcObj.getName().endsWith("dat")) {
                    continue;
                }
                String mimeType = getMimeType(srcObj);
                if (!cpFile2DocF(srcObj, destParentDocId, srcObj.getName(), mimeType)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies one local file into destParentDocId under pasteDisplayName. A missing source sets
     * copyFailed; an existing destination asks the user, and a skip returns true. The source is
     * read through a file URI via the content resolver.
     */
    private boolean cpFile2DocF(File srcFile, String destParentDocId, String pasteDisplayName, String mimeType) {
        Uri destParentPath = DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri, destParentDocId + "/" + pasteDisplayName);
        if (srcFile.exists()) {
            if (canceled || copyFailed) {
                return false;
            }
            if (!hasDocument(destParentDocId, pasteDisplayName)) {
                if (!createDocument(destParentDocId, mimeType, pasteDisplayName)) {
                    copyFailed = true;
                    return false;
                }
            } else {
                chkReplaceStat(appContext.getString(R.string.file), pasteDisplayName);
                switch (currRepStat) {
                    case SKIP:
                    case ALL_SKIP:
                        updateSkippedFile(srcFile);
                        return true;
                }
            }
        } else {
            copyFailed = true;
            return false;
        }
        if (!writeFileChannel(Uri.fromFile(srcFile), destParentPath)) {
            copyFailed = true;
            return false;
        }
        if (destParentDocId.equals(pasteDocId)) {
            copiedList.add(pasteDisplayName.toLowerCase());
        }
        return true;
    }

    /**
     * Copies a document folder into a local folder, breadth first. Unlike cpDirDocF2DocF, each
     * file is copied as soon as its cursor row is read, in the provider's order, while subfolders
     * are made locally and queued with their destination.
     */
    public boolean cpDirDocF2File(String srcParentDocId, File destParentPath) {
        ContentResolver resolver = appContext.getContentResolver();
        Uri srcParentPath = DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri, srcParentDocId);
        List<Uri> path = new LinkedList<>();
        List<File> paste = new LinkedList<>();

        path.add(srcParentPath);
        paste.add(destParentPath);

        while (!path.isEmpty()) {
            if (canceled) return false;
            Uri srcPath = path.remove(0);
            File pastePath = paste.remove(0);
            try {
                Cursor cursor = resolver.query(srcPath, new String[]{
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE
                }, null, null, null);
                if (cursor == null) {
                    copyFailed = true;
                    return false;
                }
                try {
                    while (cursor.moveToNext()) {
                        if (canceled) {
                            return false;
                        }
                        String docId = cursor.getString(0);
                        String docName = cursor.getString(1);
                        String docMimeType = cursor.getString(2);
                        if (!isDirectory(docMimeType)) {
                            if (!cpDocF2File(docId, pastePath, docName)) {
                                return false;
                            }
                        } else {
                            Uri subDirUri = DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri, docId);
                            File subPastePath = new File(pastePath.getAbsolutePath() + "/" + docName);
                            // Rejects display names such as "../x" that would resolve outside
                            // pastePath; the whole copy then fails.
                            if (!isWithinDir(pastePath, subPastePath)) {
                                Log.i("[cpDirDocF2File]", "invalid document name: " + docName);
                                copyFailed = true;
                                return false;
                            }
                            // The mkdir result is only logged; a failure shows up when files
                            // inside cannot be created.
                            if (!subPastePath.exists()) {
                                boolean result = subPastePath.mkdir();
                                Log.i("[cpDirDocF2File]", " make directory result : " + result);
                            } else {
                                chkReplaceStat(appContext.getString(R.string.folder), docName);
                                switch (currRepStat) {
                                    case SKIP:
                                    case ALL_SKIP:
                                        updateSkippedFile(subDirUri, true);
                                        continue;
                                }
                            }
                            path.add(subDirUri);
                            paste.add(subPastePath);
                        }
                    }
                } finally {
                    closeQuietly(cursor);
                }
            } catch (IllegalArgumentException e) {
                Log.i("[cpDirDocF2File]", "IllegalArgumentException: " + e.getMessage());
                copyFailed = true;
                return false;
            }
        }
        return true;
    }

    /**
     * Copies one document, named by its own ID, to destParentPath/pasteName. The path check stops
     * names such as "../x" from writing outside destParentPath. A new empty file is made first; an
     * existing one asks the user, and a skip returns true.
     */
    private boolean cpDocF2File(String srcParentDocId, File destParentPath, String pasteName) {
        if (canceled || copyFailed) return false;
        Uri srcParentPath = DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri, srcParentDocId);
        File pasteFile = new File(destParentPath + "/" + pasteName);
        if (!isWithinDir(destParentPath, pasteFile)) {
            Log.i("[cpDocF2File]", "invalid document name: " + pasteName);
            copyFailed = true;
            return false;
        }
        if (!pasteFile.exists()) {
            try {
                boolean result = pasteFile.createNewFile(); // creates a new empty file, if it doesn't exist
                Log.i("[cpDocF2File]", " make paste file (for internal storage) result : " + result);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
                copyFailed = true;
                return false;
            }
        } else {
            chkReplaceStat(appContext.getString(R.string.file), pasteName);
            switch (currRepStat) {
                case SKIP:
                case ALL_SKIP:
                    updateSkippedFile(DocumentsContract.buildDocumentUriUsingTree(safRootUri, srcParentDocId), false);
                    return true;
            }
        }
        if (!writeFileChannel(srcParentPath, Uri.fromFile(pasteFile))) {
            copyFailed = true;
            return false;
        }
        // Only files written directly into pastePath are listed.
        if (destParentPath.getAbsolutePath().equals(pastePath.getAbsolutePath())) {
            copiedList.add(pasteName.toLowerCase());
        }
        return true;
    }

    /**
     * Copies a local folder's contents into an existing local folder, depth first, in listFiles
     * order, passing over any subfolder equal to excludePath. A missing or unlistable source
     * returns false without setting copyFailed.
     */
    private boolean cpDirFile2File(File srcPath, File pastePath) {
        if (!srcPath.exists()) {
            return false;
        }
        File[] srcObjsInPath = srcPath.listFiles();
        if (srcObjsInPath == null) return false;

        for (File srcObj : srcObjsInPath) {
            if (canceled || copyFailed) {
                return false;
            }
            if (srcObj.isDirectory()) {
                if (!srcObj.getAbsolutePath().equals(excludePath)) {
                    String copyName = srcObj.getName();
                    File copy = new File(pastePath.getAbsolutePath() + "/" + copyName);
                    if (!copy.exists()) {
                        boolean result = copy.mkdir();
                        Log.i("[cpDirFile2File]", " make directory result : " + result);
                    } else {
                        chkReplaceStat(appContext.getString(R.string.folder), copyName);
                        switch (currRepStat) {
                            case SKIP:
                            case ALL_SKIP:
                                updateSkippedFile(srcObj);
                                continue;
                        }
                    }
                    if (!cpDirFile2File(srcObj, copy)) {
                        return false;
                    }
                }
            } else {
                if (!cpFile2File(srcObj, pastePath)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies one local file into pastePath under its own name; a missing source, a cancel or an
     * earlier failure returns false at once. An existing destination asks the user, and a skip
     * returns true.
     */
    public boolean cpFile2File(File srcFile, File pastePath) {
        if (!srcFile.exists() || canceled || copyFailed) return false;
        String displayName = srcFile.getName();
        File pasteFile = new File(pastePath + "/" + displayName);
        if (!pasteFile.exists()) {
            try {
                boolean isCreated = pasteFile.createNewFile(); // creates a new empty file, if it doesn't exist
                Log.i("[cpFile2File]", " make paste file (for Local) result : " + isCreated);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
                copyFailed = true;
                return false;
            }
        } else {
            chkReplaceStat(appContext.getString(R.string.file), displayName);
            switch (currRepStat) {
                case SKIP:
                case ALL_SKIP:
                    updateSkippedFile(srcFile);
                    return true;
            }
        }
        if (!writeFileChannel(Uri.fromFile(srcFile), Uri.fromFile(pasteFile))) {
            copyFailed = true;
            return false;
        }
        // Compares with the field, not the parameter of the same name, so only files landing
        // directly in the run's destination are listed.
        if (pastePath.getAbsolutePath().equals(this.pastePath.getAbsolutePath())) {
            copiedList.add(displayName.toLowerCase());
        }
        return true;
    }

    /**
     * Guesses a MIME type from the path's extension, lower-cased before lookup, so "/x/Report.PDF"
     * is looked up as "pdf". Returns "" when there is no match.
     */
    private String getMimeType(File file) {
        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mimeType = null;
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        if (mimeType == null) {
            mimeType = "";
        }
        return mimeType;
    }

    /**
     * This returns the provider's MIME type of a document URI, or "" when none is known.
     */
    private String getMimeType(Uri uri) {
        ContentResolver cr = appContext.getContentResolver();
        String mimeType = cr.getType(uri);
        if (mimeType == null) {
            mimeType = "";
        }
        return mimeType;
    }

    /**
     * Streams src to dest through a 16 KiB direct buffer, opening dest in "wt" mode so existing
     * content is truncated. copiedFileSize grows by each chunk handed to the destination, and a
     * finished file bumps copiedCnt and posts progress. Any exception is logged and returns false;
     * the streams and channels are closed either way.
     */
    private boolean writeFileChannel(Uri src, Uri dest) {
        ReadableByteChannel srcChannel = null;
        WritableByteChannel destChannel = null;
        InputStream srcStream = null;
        OutputStream destStream = null;
        boolean isOk = false;
        try {
            srcStream = appContext.getContentResolver().openInputStream(src);
            destStream = appContext.getContentResolver().openOutputStream(dest, "wt");
            srcChannel = Channels.newChannel(srcStream);
            destChannel = Channels.newChannel(destStream);
            ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
            // A read-flip-write-compact loop: compact keeps any bytes the write did not take for
            // the next pass. A cancel ends it early; the method then still returns true, and the
            // destination holds only what was written.
            while (srcChannel.read(buffer) != -1 && !canceled) {
                buffer.flip();
                copiedFileSize += buffer.remaining();
                destChannel.write(buffer);
                buffer.compact();
            }
            // Drains any bytes still in the buffer after the end of the stream.
            buffer.flip();
            while (buffer.hasRemaining() && !canceled) {
                copiedFileSize += buffer.remaining();
                destChannel.write(buffer);
            }
            isOk = true;
            // Counted only once the file is done; the progress post is dropped once canceled or
            // failed.
            updateProgressState(++copiedCnt);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (srcStream != null) srcStream.close();
                if (destStream != null) destStream.close();
                if (srcChannel != null) srcChannel.close();
                if (destChannel != null) destChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isOk;
    }

    /**
     * Takes the larger of two linear estimates, one by bytes and one by files. Example: with
     * elapsedTime 20000 ms, 50 of 200 MB copied gives 20000 / 50 × 150 = 60000 ms, and 4 of 10
     * files gives 20000 / 4 × 6 = 30000 ms, so 60000 ms is kept. The caller ensures copiedFileSize
     * is not zero.
     */
    private String calcRemainTime() {
        long timeLeft1 = Math.round(elapsedTime / (double) (copiedFileSize) * (totalFileSize - copiedFileSize));
        long timeLeft2 = timeLeft1;
        // With no file finished yet, only the byte estimate is used.
        if (copiedCnt > 0) {
            timeLeft2 = Math.round(elapsedTime / (double) copiedCnt * (copyFileCnt - copiedCnt));
        }
        long timeLeft = 0;
        if (timeLeft2 > timeLeft1)
            timeLeft = timeLeft2;
        else
            timeLeft = timeLeft1;

        return convertRemainTime(timeLeft);
    }

    /**
     * Formats milliseconds as "h:m" or bare minutes, rounding leftover seconds up to a whole
     * minute. 3725000 ms is 1 h 2 min 5 s and gives "1:3"; 3570000 ms is 59 min 30 s, which rounds
     * to 60 min and carries to "1:0"; 0 ms shows as "1". Minutes are not zero-padded.
     */
    private String convertRemainTime(long remainTime) {
        long hours = (remainTime / (1000 * 60 * 60));
        long minutes = (remainTime / (1000 * 60)) % 60;
        long seconds = (remainTime / 1000) % 60;
        if (seconds > 0) {
            minutes += 1;
        }
        if (minutes >= 60) {
            hours += 1;
            minutes -= 60;
        }
        return hours > 0 ? String.format("%1$d:%2$d", hours, minutes) : String.format("%1$d", minutes == 0 ? minutes + 1 : minutes);
    }

    /**
     * Schedules the first tick on the main looper; a handler that is already present means a timer
     * is running, so no second one starts.
     */
    private void startCycleCalcRT() {
        if (cycleCalcRTHandler == null) {
            cycleCalcRTHandler = new Handler(Looper.getMainLooper());
            cycleCalcRTRunnable = new Runnable() {
                @Override
                public void run() {
                    // Rescheduling stops once every counted byte has been copied, or once the
                    // worker has run stopCycleCalcRT.
                    Handler handler = cycleCalcRTHandler;
                    if (handler == null || totalFileSize == copiedFileSize) {
                        return;
                    }
                    // With no bytes copied, calcRemainTime would divide by zero, so the tick only
                    // advances the clock.
                    if (copiedFileSize != 0) {
                        updateRemainTime(calcRemainTime());
                    }
                    // elapsedTime advances by one period whether or not an estimate was shown.
                    elapsedTime += CYCLE_CALC_DELAY;
                    handler.postDelayed(this, CYCLE_CALC_DELAY);
                }
            };
            elapsedTime = START_CALC_DELAY;
            cycleCalcRTHandler.postDelayed(cycleCalcRTRunnable, START_CALC_DELAY);
        }
    }

    /**
     * Called from the worker; removes pending ticks and clears the handler, so any later tick
     * finds it null and does not reschedule.
     */
    private void stopCycleCalcRT() {
        if (cycleCalcRTHandler != null) {
            cycleCalcRTHandler.removeCallbacks(cycleCalcRTRunnable);
            cycleCalcRTHandler.removeCallbacksAndMessages(null);
            cycleCalcRTHandler = null;
            cycleCalcRTRunnable = null;
        }
    }

    @SuppressWarnings({"unused"})
    private boolean writeFileStream(Uri src, Uri dest) {
        InputStream srcStream = null;
        OutputStream destStream = null;
        BufferedInputStream buffSrcStream = null;
        BufferedOutputStream buffDestStream = null;
        boolean isOk = false;

        try {
            srcStream = appContext.getContentResolver().openInputStream(src);
            destStream = appContext.getContentResolver().openOutputStream(dest, "wt");
            buffSrcStream = new BufferedInputStream(srcStream);
            buffDestStream = new BufferedOutputStream(destStream);
            byte[] buffer = new byte[16 * 1024];
            int bytesRead;
            while ((bytesRead = buffSrcStream.read(buffer)) != -1 && !canceled) {
                buffDestStream.write(buffer, 0, bytesRead);
            }
            buffDestStream.flush();
            isOk = true;
            updateProgressState(++copiedCnt);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (srcStream != null) srcStream.close();
                if (destStream != null) destStream.close();
                if (buffSrcStream != null) buffSrcStream.close();
                if (buffDestStream != null) buffDestStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isOk;
    }

    /**
     * Deletes a local folder depth first: files directly, subfolders by recursion. Nested results
     * are not checked; anything left behind makes the final delete of srcPath fail, and that
     * result is returned. A srcPath that does not exist skips the walk.
     */
    private boolean delDirFile(File srcPath) {
        if (srcPath.exists()) {
            File[] fileDir = srcPath.listFiles();
            if (fileDir == null) return false;
            for (File targetFileDir : fileDir) {
                // A cancel returns false at once, leaving the folder partly deleted.
                if (canceled) {
                    return false;
                }
                if (targetFileDir.isDirectory()) {
                    // The return value is ignored here; a failure surfaces through this folder's
                    // own delete further down.
                    delDirFile(targetFileDir);
                } else {
                    boolean isDeleteSuccess = targetFileDir.delete();
                    if (isDeleteSuccess) {
                        Log.i("Deleted ", "successfully");
                    }
                }
            }
        }
        // the root of a -999 deletion is emptied but kept
        if (copyType == -999 && this.srcPath.getAbsolutePath().equals(srcPath.getAbsolutePath())) {
            return true;
        }
        return srcPath.delete();
    }

    /**
     * Deletes a document folder and everything in it. Each child is first deleted directly; only
     * if that fails and the child is a folder is its content removed by recursion and the child
     * deleted again. Returns the result of deleting deleteDirPath itself, and false at once on
     * cancel.
     */
    public boolean deleteDirToUsb(DocumentFile deleteDirPath) {
        if (deleteDirPath.exists()) {
            DocumentFile[] docInPath = deleteDirPath.listFiles();
            for (DocumentFile doc : docInPath) {
                if (canceled) {
                    return false;
                }
                if (!doc.delete()) {
                    if (doc.isDirectory()) {
                        deleteDirToUsb(doc);
                        Log.i("deleteDirToUsb", "successfully" + doc.delete());
                    }
                }
            }
        }
        return deleteDirPath.delete();
    }

    /**
     * Recursively adds every file below path to the copy totals, or with skipFile to the skip
     * totals; folders themselves are not counted. It stops early on cancel, leaving partial
     * totals.
     */
    private void getFileCntFromLocal(File path, boolean skipFile) {
        File[] filesInDir = path.listFiles();
        if (!path.exists()) return;
        if (filesInDir == null) return;
        for (File fileInDir : filesInDir) {
            if (canceled) {
                return;
            }
            if (fileInDir.isDirectory())
                getFileCntFromLocal(fileInDir, skipFile);
            else {
                if (skipFile) {
                    skipFileCnt++;
                    skipFileSize += fileInDir.length();
                } else {
                    totalFileSize += fileInDir.length();
                    copyFileCnt++;
                }
            }
        }
    }

    /**
     * Fills copyFileCnt and totalFileSize for the targets before copying. Local files use
     * File.length, which is 0 for a missing file, and local folders are walked recursively. A
     * document file's size comes from its opened descriptor, and one that cannot be opened is
     * logged and left out of both totals; document folders are walked by traverseDirectoryEntries.
     */
    private void calcTotalFile(CommonConst.FILE_CTRL_TYPE type) {
        switch (type) {
            case CP_FILE_TO_FILE:
            case CP_FILE_TO_DOC:
                for (int i = 0; i < targetMap.size(); i++) {
                    if (targetMap.keyAt(i).equals("File")) {
                        for (String name : targetMap.valueAt(i)) {
                            File srcFile = new File(srcPath + "/" + name);
                            totalFileSize += srcFile.length();
                            copyFileCnt++;
                        }
                    } else {
                        for (String name : targetMap.valueAt(i)) {
                            getFileCntFromLocal(new File(srcPath + "/" + name), false);
                        }
                    }
                }
                break;
            case CP_DOC_TO_FILE:
            case CP_DOC_TO_DOC:
                ContentResolver resolver = appContext.getContentResolver();
                for (int i = 0; i < targetMap.size(); i++) {
                    if (targetMap.keyAt(i).equals("File")) {
                        for (String name : targetMap.valueAt(i)) {
                            Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri, srcDocId + "/" + name);
                            ParcelFileDescriptor pfd = null;
                            try {
                                pfd = resolver.openFileDescriptor(uri, "r");
                                totalFileSize += Objects.requireNonNull(pfd).getStatSize();
                                copyFileCnt++;
                            } catch (IllegalArgumentException | FileNotFoundException e) {
                                e.printStackTrace();
                            } finally {
                                if (pfd != null) {
                                    try {
                                        pfd.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else {
                        for (String name : targetMap.valueAt(i)) {
                            traverseDirectoryEntries(DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri, srcDocId + "/" + name),false);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Walks a document folder breadth first and adds each file's COLUMN_SIZE to the copy totals,
     * or with isSkipped to the skip totals. Folders are queued, not counted. A null cursor sets
     * copyFailed and stops; an IllegalArgumentException sets copyFailed but moves on to the next
     * queued folder.
     */
    private void traverseDirectoryEntries(Uri path,boolean isSkipped) {
        ContentResolver contentResolver = appContext.getContentResolver();
        Uri startUri = null;
        try {
            // getDocumentId needs a URI with a document part; for a bare tree URI it throws, and
            // the tree's root ID is used instead.
            Log.d("traverseDirectoryEntries", "getDocumentId: " + DocumentsContract.getDocumentId(path));
            startUri = DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri, DocumentsContract.getDocumentId(path));
        } catch (Exception e) {
            Log.d("traverseDirectoryEntries", "getTreeDocumentId: " + DocumentsContract.getTreeDocumentId(path));
            startUri = DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri, DocumentsContract.getTreeDocumentId(path));
        }
        List<Uri> subDirs = new LinkedList<>();
        subDirs.add(startUri);

        while (!subDirs.isEmpty()) {
            if (canceled) {
                return;
            }
            Uri currentUri = subDirs.remove(0);
            try {
                Cursor cursor = contentResolver.query(currentUri, new String[]{
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_SIZE
                }, null, null, null);
                if (cursor == null) {
                    copyFailed = true;
                    return;
                } else {
                    try {
                        while (cursor.moveToNext()) {
                            if (canceled) {
                                return;
                            }
                            final String docId = cursor.getString(0);
                            final String name = cursor.getString(1);
                            final String mimeType = cursor.getString(2);
                            final String size = cursor.getString(3);
                            Log.d("tabletTP", "docId: " + docId + ", name: " + name + ", mime: " + mimeType);
                            if (isDirectory(mimeType)) {
                                Uri newSubDir = DocumentsContract.buildChildDocumentsUriUsingTree(safRootUri, docId);
                                subDirs.add(newSubDir);
                            } else {
                                if(isSkipped){
                                    skipFileCnt++;
                                    skipFileSize += Long.parseLong(size);
                                }
                                else{
                                    copyFileCnt++;
                                    totalFileSize += Long.parseLong(size);
                                }
                            }
                        }
                    } finally {
                        closeQuietly(cursor);
                    }
                }
            } catch (IllegalArgumentException e) {
                Log.e("[traverseDirectoryEntries]", "IllegalArgumentException: " + e.getMessage());
                copyFailed = true;
            }
        }
    }

    /**
     * True only for the document-directory MIME type; a null type counts as a file.
     */
    private static boolean isDirectory(String mimeType) {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
    }

    /**
     * Compares canonical paths, which resolve "." and ".." and symbolic links. The trailing
     * separator keeps "/a/bc" from passing as inside "/a/b", and dir itself does not count as
     * inside. Any IOException counts as outside.
     */
    private static boolean isWithinDir(File dir, File target) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runtime exceptions from close are rethrown; checked ones are only logged.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts to the main thread; copyFileCnt is read when the post runs, so it reflects skips made
     * in the meantime. Nothing is posted once canceled or failed.
     */
    private void updateProgressState(int cnt) {
        if (canceled || copyFailed) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (progressBar != null) {
                progressBar.setProgressState(cnt, copyFileCnt);
            } else
                ((MainActivity) appContext).updateProgressFileCopy(cnt, copyFileCnt);
        });
    }

    /**
     * Same routing as updateProgressState: the progress bar if one was given, else MainActivity.
     */
    private void updateRemainTime(String remainTime) {
        if (canceled || copyFailed) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (progressBar != null) {
                progressBar.setProgressRemainTime(remainTime);
            } else
                ((MainActivity) appContext).updateProgressRemainTime(remainTime);
        });
    }

    // asks the user unless an "all" choice was made or the run has stopped, and blocks the worker
    // until answered
    private void chkReplaceStat(String type, String displayName) {
        // Asks only when no ALL answer exists yet; ALL_REPLACE and ALL_SKIP leave the state as it
        // is and return at once.
        switch (currRepStat) {
            case NONE:
            case REPLACE:
            case SKIP:
                // A stopped run shows no dialog (see confirmDialog), so nothing is asked or awaited
                // and the item is skipped.
                if (canceled || copyFailed) {
                    currRepStat = REPLACE_STATE.SKIP;
                    break;
                }
                // The dialog is posted to the main thread, then the worker waits on its own
                // monitor until a button sets currRepStat and notifies.
                confirmDialog(type, displayName);
                synchronized (currThread) {
                    try {
                        // An interrupt ends the wait, and the previous value of currRepStat is
                        // used.
                        currThread.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Builds and shows the replace-or-skip dialog on the main thread; nothing is shown once
     * canceled or failed.
     */
    private void confirmDialog(String type, String displayName) {
        if (canceled || copyFailed) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            View contentView = View.inflate(appContext, R.layout.checkbox_dialog, ((Activity) appContext).findViewById(R.id.checkbox_dialog));
            TextView dialogText = contentView.findViewById(R.id.msg);
            String dialogString = appContext.getString(R.string.dialog_file_ope_ask_replace,
                    type, displayName);
            dialogText.setText(dialogString);
            CheckBox checkBoxForAll = contentView.findViewById(R.id.checkBox);
            checkBoxForAll.setText(R.string.dialog_all_similar_items);
            // Hides the apply-to-all box when only one file is counted and there is either no
            // target map or an empty "Directory" list.
            if (copyFileCnt == 1 && (targetMap == null || Objects.requireNonNull(targetMap.get("Directory")).size() == 0)) {
                checkBoxForAll.setVisibility(View.GONE);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setView(contentView)
                    .setPositiveButton(R.string.dialog_file_ope_replace, (dialog, button) -> {
                        if (checkBoxForAll.isChecked()) {
                            currRepStat = REPLACE_STATE.ALL_REPLACE;
                        } else {
                            currRepStat = REPLACE_STATE.REPLACE;
                        }
                        synchronized (currThread) {
                            currThread.notify();
                        }
                    })
                    .setNegativeButton(R.string.dialog_file_ope_skip, (dialog, button) -> {
                        if (checkBoxForAll.isChecked()) {
                            currRepStat = REPLACE_STATE.ALL_SKIP;
                        } else {
                            currRepStat = REPLACE_STATE.SKIP;
                        }
                        synchronized (currThread) {
                            currThread.notify();
                        }
                    })
                    .setCancelable(false);
            // The dialog is not cancelable, so only the two buttons close it, and they are the
            // only calls that wake the worker.
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
        });
    }

    /**
     * Removes a skipped local item from the totals: a folder's files are counted into the zeroed
     * skip totals and subtracted, while a file takes away 1 and its length. Skipping a folder of 3
     * files out of 10 drops copyFileCnt to 7, and the bar is redrawn with the new denominator.
     */
    private void updateSkippedFile(File srcPath) {
        if (srcPath.isDirectory()) {
            skipFileCnt = 0;
            skipFileSize = 0;
            getFileCntFromLocal(srcPath, true);
            copyFileCnt -= skipFileCnt;
            totalFileSize -= skipFileSize;
        } else {
            copyFileCnt -= 1;
            totalFileSize -= srcPath.length();
        }
        updateProgressState(copiedCnt);
    }

    /**
     * Document version of the method above. A folder's subtree is counted by
     * traverseDirectoryEntries in skip mode; a file's size is read from COLUMN_SIZE on its
     * document URI, using the last row, or "0" if there is none. A failed query sets copyFailed
     * but still subtracts one file.
     */
    private void updateSkippedFile(Uri path,boolean isDir) {
        if (isDir) {
            skipFileCnt = 0;
            skipFileSize = 0;
            traverseDirectoryEntries(path,true);
            copyFileCnt -= skipFileCnt;
            totalFileSize -= skipFileSize;
        } else {
            ContentResolver contentResolver = appContext.getContentResolver();
            String sizeTmp = "0";
            try {
                Cursor cursor = contentResolver.query(path, new String[]{
                        DocumentsContract.Document.COLUMN_SIZE
                }, null, null, null);
                if (cursor == null) {
                    copyFailed = true;
                } else {
                    try {
                        while (cursor.moveToNext()) {
                            sizeTmp = cursor.getString(0);
                        }
                    } finally {
                        closeQuietly(cursor);
                    }
                }
            } catch (IllegalArgumentException e) {
                Log.e("[updateSkippedFile]", "IllegalArgumentException: " + e.getMessage());
                copyFailed = true;
            }
            copyFileCnt -= 1;
            totalFileSize -= Long.parseLong(sizeTmp);
        }
        updateProgressState(copiedCnt);
    }

    /**
     * The base class only logs the result code; a subclass passed to setOnCallBack receives
     * FILE_CTRL_RESULT_SUCCESS, FILE_CTRL_RESULT_FAILED or FILE_CTRL_RESULT_CANCEL on the main
     * thread.
     */
    public static class CallBackTask {
        public void CallBack(int result) {
            Log.w("[FileCopyDo]", "Callback result=(" + result + ")");
        }
    }

    /**
     * Task run on the executor thread: it does the work, then hands the outcome to the main
     * thread.
     */
    private class AsyncRunnable implements Runnable {
        /**
         * Bound to the main looper, so the result callbacks run on the UI thread whichever thread
         * builds this task.
         */
        Handler handler = new Handler(Looper.getMainLooper());
        private boolean result;

        /**
         * Records the worker as currThread before any work, because chkReplaceStat waits on it.
         */
        @Override
        public void run() {
            currThread = Thread.currentThread();
            try {
                this.result = doInBackground();
            } catch (Exception e) {
                result = false;
                Log.i("[FileCtrl]", "Runnable Exception: " + e.getMessage());
                // doInBackground did not reach its own stopCycleCalcRT, so the timer is stopped
                // here.
                stopCycleCalcRT();
            } finally {
                // A cancel wins over any result, and copyFailed turns a true result into failure.
                handler.post(() -> {
                    if (!canceled) {
                        onPostExecute(result && !copyFailed);
                    } else {
                        onCancelled();
                    }
                });
            }
        }
    }
}
