/*
 * Static helpers for the manual screens: the manual folder path, the shared choice of list CSV
 * file, and splitting one CSV line into cells. setUseManual writes the static gUseManual that
 * getUseManual returns; until it runs, the default manual_list.csv is used.
 */
package jp.co.obbetro.robot.tablettp.manual;

import android.content.Context;

import java.io.File;
import java.util.regex.Pattern;

import jp.co.obbetro.robot.tablettp.CommonUtil;

/**
 * マニュアル共通ユーティリティ
 */
public class ManualUtil {
    private static final String REGEX_DOUBLE_QUOTATION = "\"\"";
    private static final String REGEX_SURROUND_DOUBLE_QUOTATION = "^\"|\"$";
    /**
     * Splits on a comma only when an even number of quotes follows it to the end of the line, so
     * commas inside quoted fields are kept: a,"b,c",d gives three cells.
     */
    private static final String REGEX_CSV_COMMA = ",(?=(([^\"]*\"){2})*[^\"]*$)";

    private static String gUseManual = ManualConst.MANUAL_LIST_NAME;

    /**
     * マニュアルフォルダパス取得
     *
     * @param context コンテキスト
     * @return マニュアルフォルダパス
     */
    public static String getInternalManualPath(Context context) {
        // The path ends with a slash so that file names can be appended directly.
        return context.getExternalFilesDir(null) + "/" + ManualConst.MANUAL_DIR;
    }

    /**
     * 選択コントローラによる使用マニュアル設定関数<br>
     * 10.x系の場合はcsv変更<br>
     * manual_list_r50ia.csvが無い場合10系でもmanual_list.csv使用<br>
     */
    public static void setUseManual(String manualPath) {
        File r50iaCsv = new File(manualPath + ManualConst.MANUAL_LIST_NAME_R50IA);
        double mVersion = CommonUtil.getControllerVersion();

        // Version 10.0 up to but not including 11.0 counts as 10.x; for example 10.5 with the file
        // present selects the r50ia list, while 11.0 uses the default.
        if (r50iaCsv.exists() && 10.0 <= mVersion && mVersion < 11.0) {
            gUseManual = ManualConst.MANUAL_LIST_NAME_R50IA;
        } else {
            gUseManual = ManualConst.MANUAL_LIST_NAME;
        }
    }

    /**
     * 使用マニュアル決定関数で設定したマニュアル一覧csvファイル名取得
     * @return csvファイル名
     */
    public static String getUseManual(){
        return gUseManual;
    }

    /**
     * 文字列分割関数
     * @param lineStr CSVの1行
     * @return 分割後の文字列配列
     */
    public static String[] splitLineWithComma(String lineStr){
        String[] contentsStr = null;
        try {
            // A limit of -1 keeps trailing empty fields, so "a,b,,," yields five cells and passes
            // the five-column check.
            String[] tmp = Pattern.compile(REGEX_CSV_COMMA).split(lineStr, -1);
            contentsStr = new String[tmp.length];

            for (int idx = 0; idx < tmp.length; idx++) {
                String cell = tmp[idx];
                cell = cell.trim();
                // Outer quotes are stripped first, then each doubled quote becomes one: "say
                // ""hi""" becomes say "hi".
                cell = Pattern.compile(REGEX_SURROUND_DOUBLE_QUOTATION).matcher(cell).replaceAll("");
                cell = Pattern.compile(REGEX_DOUBLE_QUOTATION).matcher(cell).replaceAll("\"");
                contentsStr[idx] = cell;
            }

        }catch (Exception e){
            // On an exception the method returns null.
            e.printStackTrace();
        }
        return contentsStr;
    }
}
