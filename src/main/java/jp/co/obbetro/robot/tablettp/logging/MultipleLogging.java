/*
 * Starts a fresh log file on each construction, named with the tablet's date and time, and keeps
 * at most ten entries in its folder by deleting the oldest. The constructor also stores the start
 * time, to the second, in a static field that getDurationTime measures from. Because that field is
 * static, every instance measures from the most recent construction.
 */
package jp.co.obbetro.robot.tablettp.logging;

import android.content.Context;

import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;

import jp.co.obbetro.robot.tablettp.CommonUtil;

/**
 * ファイル名にタブレット時刻を付けたログファイルを作成する。
 * 10ファイル以内のものは残しつづけ、それ以上あるときは最古のファイルから消す
 */
public class MultipleLogging extends  Logging{

    private static LocalDateTime startUpdateTime;
    private static final int MAXIMUM = 10;
    /** ファイル名をTP時刻にする */
    public MultipleLogging(Context context, String dirPath) {

        // dirPath must contain a "."; only the text before the first dot and the text after it up
        // to any next dot are kept. For example, "/mdb/obbetro.log" becomes "/mdb/obbetro_<tablet
        // time>.log".
        super(context, dirPath.split("\\.")[0] + "_"+ CommonUtil.getTabletDateTime() + "." +dirPath.split("\\.")[1]);
        final LocalDateTime currentTime  = LocalDateTime.now();

        final int year = currentTime.getYear();
        final int month = currentTime.getMonthValue();
        final int day = currentTime.getDayOfMonth();
        final int hour = currentTime.getHour();
        final int minute= currentTime.getMinute();
        final int second = currentTime.getSecond();
        // Rebuilding from the fields drops the fraction of a second, so start and end are whole
        // seconds and the duration shows no partial second.
        startUpdateTime = LocalDateTime.of(year, month, day, hour, minute, second);

        // Runs after the superclass has created the new file, so that file counts toward the ten.
        deleteOverflow();
    }

    /**
     * 10個を超えるログがあれば最も古いファイルから削除する
     */
    private void deleteOverflow() {
        try {
            // Every entry in the folder is counted, not only files written by this class.
            if (super.getLogFile().getParentFile().exists()) {
                final File[] fileArray = super.getLogFile().getParentFile().listFiles();
                if (fileArray != null && fileArray.length > MAXIMUM) {
                    // Sorts by last-modified time, oldest first, so the first length - MAXIMUM
                    // entries are the oldest; with 13 entries indices 0 to 2 are deleted.
                    Arrays.sort(fileArray, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {

                            if (o1.lastModified() >= o2.lastModified()) {
                                return 1;
                            }
                            return -1;
                        }
                    });

                    // 古いやつから消す
                    for (int i = 0; i < fileArray.length - MAXIMUM; i++) {
                        //noinspection ResultOfMethodCallIgnored
                        fileArray[i].delete();
                    }
                }
            }
        } catch (SecurityException e){
            e.printStackTrace();
        }
    }


    /**
     * ログ作成時刻から現在までの経過時間を"HH:mm:ss"で返す
     */
    public String getDurationTime() {
        final LocalDateTime currentTime  = LocalDateTime.now();

        final int year = currentTime.getYear();
        final int month = currentTime.getMonthValue();
        final int day = currentTime.getDayOfMonth();
        final int hour = currentTime.getHour();
        final int minute= currentTime.getMinute();
        final int second = currentTime.getSecond();

        final LocalDateTime endUpdateTime = LocalDateTime.of(year, month, day, hour, minute, second);


        final Duration periodOfTime = Duration.between(startUpdateTime, endUpdateTime);

        // Adding the duration to midnight formats it as a clock time, so 90 seconds shows
        // 00:01:30; past 24 hours it wraps, and 25 hours shows 01:00:00.
        final LocalTime updateTime = LocalTime.MIDNIGHT.plus(periodOfTime);
        return  DateTimeFormatter.ofPattern("HH:mm:ss").format(updateTime);
    }
}
