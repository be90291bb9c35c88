/*
 * Shared constants for the tablet app: byte and int codes for boot and start modes, HTTP request
 * kinds, document-picker request codes, connection results and permission requests, plus fixed
 * strings for directories, tags, file and media states and sentinel texts. No field changes at run
 * time, and other classes compare against these values, so each value must stay distinct within
 * its group. CommonUtil returns NOIP_STRING and NO_MASK_STRING as its failure results, and
 * CustomUncaughtExceptionHandler appends LOG_DIR_NAME to the app's external files directory. The
 * required free space works out as 100 * 1024 * 1024, which is 104,857,600 bytes.
 */
package jp.co.obbetro.robot.tablettp;

public class CommonConst {
    /**
     * Modes are bytes, with -1 meaning no mode; the set skips 3 to 7, so 8 is the next used code
     * after 2.
     */
    public static final byte BOOT_MODE_NONE 			          = -1;
    public static final byte BOOT_MODE_NORMAL_START 	      = 0;
    public static final byte BOOT_MODE_IMAGE_RESTORE       = 1;
    public static final byte BOOT_MODE_IMAGE_BACKUP        = 2;
    public static final byte BOOT_MODE_SOFT_UPDATE         = 8;

    /**
     * Boot keys are two-character strings, not numbers, so they must be compared with equals and
     * keep their leading zero.
     */
    public static final String BOOT_KEY_NULL 			        = "00";	// BOOTキーなし
    public static final String BOOT_KEY_F1F2 			        = "06";	// BOOTキーF1F2
    public static final String BOOT_KEY_F1F5 					= "22";	// BOOTキーF1F5

    public static final int SORT_TYPE_ASCENDING = 0;
    public static final int SORT_TYPE_DESCENDING = 1;

    public static final String ROBOT_CTRL_IP_ADDRESS = "1.1.0.10";

    /**
     * Request kinds run from 1 to 10 with no repeats; a new kind needs a number not already used
     * here.
     */
    public static final int HTTP_GET_SYSTEM_VAL       		=  1;   // システム変数の取得（HTTP Get）
    public static final int HTTP_GET_ORDER_INFO      		 	=  2;   // 受注情報の取得（HTTP Get）
    public static final int HTTP_GET_CTRL_VERSION          = 3;
    public static final int HTTP_GET_CTRL_VERSION_UPD_START  = 4;
    public static final int HTTP_GET_CTRL_DATE             = 5;
    public static final int HTTP_GET_CTRL_TP_MODE          = 6;
    public static final int HTTP_GET_CTRL_PROG_MODE        = 7;
    public static final int HTTP_SEND_SOFTWARE_UPDATE      = 8;
    public static final int HTTP_GET_OPRT_LOG              = 9;
    public static final int HTTP_GET_CTRL_VERSION_API_START  = 10;

    /**
     * getIPAddress skips these same two texts but writes them as literals, so changing a value
     * here does not change what it skips.
     */
    public static final String INVALID_ADDR				        = "0.0.0.0";
    public static final String LOCAL_LOOPBACK_ADDR		      = "127.0.0.1";

    /**
     * Same convention as the boot modes: -1 for none, and real modes from 0 to 2.
     */
    public static final byte START_MODE_NONE 	   		 	    = -1;
    public static final byte START_MODE_INITIAL			        = 0;
    public static final byte START_MODE_CONTROL			        = 1;
    public static final byte START_MODE_COLD				        = 2;

    /**
     * getSubNetMask returns this text when no mask is found, and convertSubnetCIDR2IPv4 returns
     * the same text as its own literal for an out-of-range prefix.
     */
    public static final String NO_MASK_STRING                          = "---.---.---.---";
    /**
     * getIPAddress returns this when the interface is missing, has no usable IPv4 address or
     * throws.
     */
    public static final String NOIP_STRING = "NoIP";
    public static final String DIR_TAG   = "Directory";
    public static final String FILE_TAG  = "File";
    public static final String EMPTY_STRING = "";

    public static final String FILE_OPERATION_TAG  = "FileOperation";
    /**
     * Success is 1, failure 9 and cancel 99, so callers must compare against these names rather
     * than treat any non-zero value as failure.
     */
    public static final int FILE_CTRL_RESULT_CANCEL   = 99;
    public static final int FILE_CTRL_RESULT_FAILED   = 9;
    public static final int FILE_CTRL_RESULT_SUCCESS  = 1;

    public enum FILE_CTRL_TYPE {
        CP_FILE_TO_FILE,
        CP_FILE_TO_DOC,
        CP_DOC_TO_FILE,
        CP_DOC_TO_DOC,
        DEL_FILE,
        DEL_DOC
    }
    public enum FILE_OPE_MODE {
        NORMAL,
        SELECT,
        COPY_FROM,
        COPY_TO,
        PASTE_AFTER
    }

    public static final String FILE_STATE_WAIT    = "Wait";
    public static final String FILE_STATE_COPYING = "Copying";

    // メディア情報セット用状態
    public static final String MEDIA_STATE_STOP = "Stop";
    public static final String MEDIA_STATE_PAUSE = "Pause";
    public static final String MEDIA_STATE_RECORDING = "Recording";

    /**
     * The two negative codes stand for no request and unmount, which keeps them apart from the
     * positive codes 621 and 721 to 732 that label real picker requests.
     */
    public static final int OPEN_DOCUMENT_TREE_REQUEST_NONE        = -999;
    public static final int OPEN_DOCUMENT_TREE_REQUEST_UNMOUNT     = -998;
    public static final int OPEN_DOCUMENT_REQUEST_ROM_ZIP          = 621;
    public static final int OPEN_DOCUMENT_TREE_REQUEST_UT1_TO_USB  = 721;
    public static final int OPEN_DOCUMENT_TREE_REQUEST_USB_TO_UT1  = 722;
    public static final int OPEN_DOCUMENT_TREE_REQUEST_MANUAL      = 723;
    public static final int OPEN_DOCUMENT_TREE_REQUEST_UPDATE_BACKUP  = 724;
    public static final int OPEN_DOCUMENT_TREE_REQUEST_EXPORT_OPRT_LOG  = 725;
    public static final int OPEN_DOCUMENT_TREE_REQUEST_SOFTWARE_UPDATE = 726;
    public static final int OPEN_DOCUMENT_TREE_REQUEST_RESTORE_IMAGE   = 727;
    public static final int OPEN_DOCUMENT_TREE_REQUEST_STORAGE_CHECK   = 728;
    public static final int OPEN_DOCUMENT_TREE_REQUEST_STORAGE_LOW     = 729;
    public static final int OPEN_DOCUMENT_TREE_REQUEST_LOG_TO_USB      = 730;
    public static final int OPEN_DOCUMENT_TREE_REQUEST_UPDATE_APP      = 731;
    public static final int OPEN_DOCUMENT_TREE_REQUEST_FILE_OPE      = 732;
    public static final String UT1_DIR_NAME = "UT1";
    /**
     * The leading slash is needed because putText joins this straight onto the external files
     * directory path.
     */
    public static final String LOG_DIR_NAME         = "/log";

    // アプリ内で出力するオペレーションログのファイル名・カテゴリ識別
    public static final String OPRT_LOG_DIR_NAME    = "/OprtLog";
    public static final String OPRT_LOG_NAME_REQUEST = "File_NAME_REQUEST";
    public static final String OPRT_LOG_LOW_MEMORY = "LOW_MEMORY";

    // ソフトウェア更新
    public static final String SOFTWARE_UPDATE_DIR_NAME  = "updateRom";
    public static final String SOFTWARE_BACKUP_DIR_PATH = "/00/TEMP";    // 一時ファイル配置場所

    // 検出対象のアラーム一覧
    public static final String DETECT_ALARM_LIST = "SYST-023|SYST-066|SYST-164|\uff7c\uff7d\uff83\uff91-023|\uff7c\uff7d\uff83\uff91-066|\uff7c\uff7d\uff83\uff91-164";

    public static final String SOFTWARE_UPDATE_PASSWORD = "<SOFTWARE_UPDATE_PASSWORD>";
    public static final String SOFTWARE_UPDATE_LOG_DIR_NAME = "/update_log";

    // ソフト更新時のタブレット内必要空き容量
    public static final long  REQUIRED_FREE_SPACE = ((100 * 1024) * 1024);

    // コントローラーバージョン
    public static final double R30IBPLUS = 9.4;         // R-30iB Plus

    // 接続系
    public static final int CONNECT_RETRYON     = 1; // 再接続要求
    /**
     * Complete is 0, retry 1, delayed retry 2, and too many attempts -1.
     */
    public static final int CONNECT_COMPLETE    = 0; // 接続完了
    public static final int CONNECT_OVERMAX     = -1; // 接続試行回数が最大値超過
    public static final int CONNECT_DELAYRETRY  = 2;

    // パーミッション要求コード (全箇所で2000番以上で統一する。)
    public static final int MY_PERMISSIONS_REQUEST = 2203;
    /**
     * Both codes sit above 2000, as the group comment requires, and each must stay unique.
     */
    public static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 2204;
    public static final int PERMISSIONS_REQUEST_BLUETOOTH_CONNECT = 2205;

    // stopRecording(引数に使う値)
    public static final int STOP_REC_MANUALLY = 0;
    public static final int STOP_REC_AUTO = 1;

    // StateKindでUSB接続が取れたときに使う
    public static final int STATEKIND_USB_ATTACHED = 2;

}
