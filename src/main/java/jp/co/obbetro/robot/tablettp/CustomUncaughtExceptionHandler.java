/*
 * Crash logger that appends each uncaught exception's stack trace to a file in the log directory
 * under the app's external files directory, then hands the exception on to the handler that was
 * the default when this one was built. putText is the shared writer, also used by CommonUtil for
 * debug output. It relies on a static context that only the constructor sets, so an instance must
 * exist before any putText call. Each write opens the file in append mode, adds a timestamp line
 * and the text, and closes the file again.
 */
package jp.co.obbetro.robot.tablettp;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

    private static Context appContext;

    CustomUncaughtExceptionHandler(Context aApplicationContext) {
        // 現在のUncaughtExceptionHandlerを保持しておく。
        // (android標準のコンソールへ出力する動作) [Exception]で終了した旨を出力する動作
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Static, so the context from the most recently built handler is the one every putText
        // call uses.
        appContext = aApplicationContext;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // スタックトレースデータ取得
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);

        // デバッグ出力フラグに関係なく出力する
        putText(sw.toString(), "tablettp_stackTrace.txt");

        // 現在のUncaughtExceptionHandlerに処理を譲る
        mDefaultUncaughtExceptionHandler.uncaughtException(t, e);
    }

    /**
     * 引数で指定された文字列を指定されたファイル名で出力する(別にtxtじゃなくてもよいが...)
     * @param aPutText 出力文字列
     * @param aFileName ファイル名
     */
    static void putText(String aPutText, String aFileName){

        if (null == aFileName || aFileName.isEmpty()) {
            // A null or empty name falls back to noname.txt.
            aFileName = "noname.txt";
        }
        final String filePath = appContext.getExternalFilesDir(null) + CommonConst.LOG_DIR_NAME;

        final String fileName = filePath + "/" + aFileName;
        File logdir = new File(filePath);
        if (!logdir.exists()) {
            // mkdir creates only the last level, and its result is not checked; a failure shows up
            // as the file creation below failing.
            logdir.mkdir();
        }
        File file = new File(fileName);
        /* 出力ファイル */
        FileWriter fw = null;
        try {
            boolean result = false;
            boolean exists = false;
            /* ファイル存在チェック */
            try {
                exists = file.exists();
            } catch (SecurityException se) {
                se.printStackTrace();
            }
            if (false == exists) {
                try {
                    /* ファイル作成 */
                    result = file.createNewFile();
                } catch (IOException | SecurityException e) {
                    e.printStackTrace();
                }
            }

            // Text is written only if the file already existed or was just created; otherwise it
            // is dropped without notice.
            if ((true == exists) || (true == result)) {

                // true opens the file in append mode, so earlier entries are kept.
                fw = new FileWriter(file, true);
                /* print,println用 */
                PrintWriter pw = new PrintWriter(new BufferedWriter(fw));
                /* 書き込み */
                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                String formattedDate = sdf.format(date);
                // In files whose name contains "udp", only text containing "RECEIVE" gets a
                // timestamp line; every other file gets one before each entry.
                if (aFileName.contains("udp")) {
                    if (aPutText.contains("RECEIVE")) {
                        pw.println(formattedDate);
                    }
                } else {
                    pw.println(formattedDate);
                }
                pw.println(aPutText);
                /* 閉じる */
                pw.close();
            }
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }
}
