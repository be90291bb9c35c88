/*
 * Constants for the manual list: the storage keys, the manual folder, the list CSV file names, the
 * language and group codes that are compared with CSV columns, and the labels shown in the
 * language and group selectors. Each group label list holds five entries in the same order in
 * every language: history, all, software, controller, mechanism.
 */
package jp.co.obbetro.robot.tablettp.manual;

import java.util.Arrays;
import java.util.List;

public class ManualConst {

    // ========== [MANUAL] ========== //
    public static final String SAVE_KEY_R30IBPLUS = "HISTORY_MAP";
    public static final String SAVE_KEY_R50IA = "HISTORY_MAP_R50iA";
    public static final String MANUAL_DIR = "obbetro_manual/";
    public static final String MANUAL_LIST_TAG = "ManualList";
    /**
     * Default list file; ManualUtil.setUseManual switches to MANUAL_LIST_NAME_R50IA only for
     * controller version 10.x when that file exists in the manual folder.
     */
    public static final String MANUAL_LIST_NAME = "manual_list.csv";
    public static final String MANUAL_LIST_NAME_R50IA = "manual_list_r50ia.csv";
    public static final String MANUAL_LIST_LANG_EN = "EN";
    public static final String MANUAL_LIST_LANG_JA = "JA";
    public static final String MANUAL_LIST_LANG_CM = "CM";
    public static final String MANUAL_LIST_LANG_KO = "KO";
    public static final String MANUAL_LIST_LANG_RU = "RU";
    /**
     * ORDER is not a value of the CSV group column; it selects rows whose relation IDs match the
     * connected controller's order info.
     */
    public static final String MANUAL_LIST_GROUP_ORDER = "ORDER";
    public static final String MANUAL_LIST_GROUP_SW = "SW";
    public static final String MANUAL_LIST_GROUP_HW = "HW";
    public static final String MANUAL_LIST_GROUP_MECH = "MECH";
    /**
     * HIST rows come from the parent fragment's history map, not from the CSV.
     */
    public static final String MANUAL_LIST_GROUP_HISTORY = "HIST";
    public static final List<String> LANG_SELECT_ITEM = Arrays.asList("English", "日本語", "简体中文",
        "한국","русский");
    public static final List<String> GROUP_SELECT_ITEM_EN = Arrays.asList("History", "ALL", "Software",
        "Controller", "Mechanism");
    public static final List<String> GROUP_SELECT_ITEM_JA = Arrays.asList("履歴", "全て", "ソフトウェア",
        "制御装置", "機構部");
    public static final List<String> GROUP_SELECT_ITEM_CM = Arrays.asList("历史", "所有", "软件",
        "控制装置", "机构部");
    public static final List<String> GROUP_SELECT_ITEM_KO = Arrays.asList("역사", "모두", "소프트웨어",
        "제어 장치", "기구부");
    public static final List<String> GROUP_SELECT_ITEM_RU = Arrays.asList("история", "все",
        "Программное обеспечение", "контроллер", "Механизм");

}
