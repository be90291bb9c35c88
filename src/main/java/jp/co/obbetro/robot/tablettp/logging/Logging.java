/*
 * Creates a log file inside a log folder under the app's external files directory and appends
 * timestamped lines to it. The constructor makes each folder on the relative path and then the
 * file; writeLog recreates the file if it has vanished and appends one line per call. logFile is
 * static, so every instance writes to the file set by the most recent constructor.
 */
package jp.co.obbetro.robot.tablettp.logging;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logging {
    private static File logFile;

    /**
     * @param context : ログ書き込み処理をするActivity
     * @param filePath : ログファイルの相対パス（例: /mdb/obbetro.log, /subdir/obbetro.log ）
     */
    public Logging(Context context, String filePath) {

        // mkdir creates a single level, so the log folder is made first and the loop below adds
        // each nested folder in turn.
        File logDir = new File(context.getExternalFilesDir(null) + "/log");
        if (!logDir.exists()) {
            logDir.mkdir();
        }
        logFile = new File(context.getExternalFilesDir(null) + "/log" + filePath);

        // "/mdb/obbetro.log" splits into "", "mdb" and "obbetro.log": the empty part leaves the
        // folder unchanged, mdb is created, and the last part, the file name, is skipped.
        String[] dirs = filePath.split("/");
        for(int i =0; i < dirs.length; i++){
            if(i == dirs.length - 1){
                break;
            }
            StringBuilder files = new StringBuilder();
            files.append("/").append(dirs[i]);
            logDir = new File(logDir + files.toString());
            if (!logDir.exists()) logDir.mkdir();
        }
        try {
            //noinspection ResultOfMethodCallIgnored
            logFile.createNewFile();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
    }

    public File getLogFile(){
        return logFile;
    }
    public void writeLog(String logString) {
        boolean canAccessFile = true;

        if (!logFile.exists()) {
            try {
                // If the file cannot be created the line is dropped rather than written.
                canAccessFile = logFile.createNewFile();

            } catch (IOException | SecurityException e) {
                e.printStackTrace();
                canAccessFile = false;
            }
        }

        if (canAccessFile) {
            try {
                // Append mode adds to the end instead of truncating; closing the PrintWriter
                // flushes the buffer and closes the FileWriter.
                FileWriter fw = new FileWriter(logFile,true);
                PrintWriter printWriter = new PrintWriter(new BufferedWriter(fw));

                // 日時情報を取得
                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss.SSS ");
                // ログを出力
                printWriter.println(sdf.format(date) + logString);

                printWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
