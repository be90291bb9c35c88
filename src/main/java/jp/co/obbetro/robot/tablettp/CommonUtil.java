/*
 * Static helpers for the tablet app: the controller version, patch and order info held in static
 * fields and persisted in the "manual" SharedPreferences, USB and removable-storage detection,
 * IPv4 address and subnet-mask lookup, tablet date strings, a password-protected ZIP builder, and
 * debug text output. The version pair follows a save and load cycle: setControllerVersionInfo
 * stores and saves it, loadControllerVersionInfo restores it on a later start, and the getters
 * return whatever was set last, or 0.0 if neither has run. Order info is filled only by
 * loadOrderData, because saveOrderData writes storage without touching the static field. Debug
 * writes happen only while isDebugDump is true and go through
 * CustomUncaughtExceptionHandler.putText, which needs that handler to have been constructed first.
 */
package jp.co.obbetro.robot.tablettp;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import jp.co.obbetro.robot.tablettp.logging.MultipleLogging;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class CommonUtil {

    /**
     * Starts empty, and the USB root starts null until its setter runs; both are process-wide and
     * shared by every caller.
     */
    private static String fileOpeUt1LastPath = "";
    private static Uri fileOpeLastUsbRoot;
    /**
     * Both stay 0.0 until setControllerVersionInfo or loadControllerVersionInfo runs.
     */
    private static double controllerVersion;
    private static double controllerPatch;
    /** 接続しているコントローラの受注情報データ */
    private static String controllerOrderInfo;

    public static MultipleLogging updateLogging;

    /**
     * Package-private and false by default, so writeDebugText and writeErrorText do nothing until
     * code in this package sets it.
     */
    static boolean isDebugDump;

    //region コントローラバージョン情報
    /**
     * コントローラのバージョンとパッチバージョンを保持する。<br>
     * 本番ロボットから取得した値
     * @param aVersionInfo コントローラのバージョン#パッチバージョン
     */
    public static void setControllerVersionInfo(Context aContext, ArrayList<Double> aVersionInfo) {
        // The list must hold at least two entries, with index 0 as the version and index 1 as the
        // patch; a shorter list throws before anything is saved.
        controllerVersion = aVersionInfo.get(0);
        controllerPatch = aVersionInfo.get(1);

        // Saving here lets loadControllerVersionInfo restore the same pair on a later start
        // without a controller connection.
        saveControllerVersionInfo(aContext, controllerVersion, controllerPatch);
    }

    /**
     * コントローラバージョン情報を取得する。<br>
     * 本番ロボットから取得した値、もしくは保存から読み込んだ値のどちらかが返される。
     * @return バージョン
     */
    public static double getControllerVersion() {
        return controllerVersion;
    }

    /**
     * コントローラパッチバージョン情報を取得する。<br>
     * 本番ロボットから取得した値、もしくは保存から読み込んだ値のどちらかが返される。
     * @return パッチバージョン
     */
    public static double getControllerPatch() {
        return controllerPatch;
    }

    /**
     * コントローラの受注情報データを取得する。<br>
     * @return 受注情報
     */
    public static String getCtrlOrderInfo() {
        return controllerOrderInfo;
    }

    /**
     * USBがマウントされたか判断する。ファイル操作画面の制御が目的
     * @param context コンテキスト
     * @return マウントするものがあればtrue、それ以外はfalse
     */
    public static boolean isUsbMount(Context context) {
        boolean result = false;
        // From Android 11 the USB device list is checked for mass storage; older versions instead
        // look for a removable external files directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            result = hasUsbMassStorage(deviceList);
        } else {
            //取得したストレージをループ
            for (File file : context.getExternalFilesDirs(null)) {
                // getExternalFilesDirs can hold null for a storage volume that is not available,
                // so those entries are skipped.
                if (file != null) {
                    if (Environment.isExternalStorageRemovable(file)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    public static boolean isExternalStorage(Uri uri) {
        //次のファイルパス形式のuriのときusbメモリが選択されている。uriの形式が変わったときになおすところ。
        //content://com.android.externalstorage.documents/tree/986A-0003%3A 0123456789abcdef ディレクトリ
        //            ↓        ↓      ↓                          ↓        ↓        ↓
        //      ^= 正規表現の文字列先頭 .*=文字列               4文字|-|4文字   ディレクトリはそのままで可  $=行末(最終行)
        String pattern = "^(?=.*[0-9a-f]{4}[-][0-9a-f]{4}).*$";
        // After lowercasing, the lookahead accepts any path that contains four hex digits, a
        // hyphen and four more hex digits anywhere; a path such as /tree/primary: has no such run
        // and returns false.
        return uri.getPath().toLowerCase().matches(pattern);
    }

    /**
     * タブレット内に保持している日付データを取得する。 "yyyyMMdd"形式の文字列で返す。  例 [西暦;4 + 月;2 + 日;2]
     * @return 日付を"yyyyMMdd"形式の文字列
     */
    public static String getTabletDate(){
        Date date = new Date();
        // A new formatter on each call uses the device's default locale and time zone, and
        // "yyyyMMdd" gives eight digits.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMdd" );
        return sdf.format(date);
    }

    /**
     * タブレット内に保持している日時データを取得する。 "yyyyMMddHHmm"形式の文字列で返す
     * @return  日時を"yyyyMMddHHmm"形式の文字列
     */
    public static String getTabletDateTime(){
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMddHHmm" );
        return sdf.format(date);
    }

    /**
     * 指定されたディレクトリ以下のファイルを暗号化しZIPファイルを作成する。
     * @param filePath ZIPファイルにするフォルダパス
     * @param toFilePath 新規作成するZIPファイル名
     * @param password パスワード
     * @return ZIPファイルを作成できた場合はtrue
     */
    public static boolean createPasswordFile(File filePath, String toFilePath, String password ){
        // Only the direct entries of filePath are passed. If listFiles returns null, no archive is
        // written and false is returned. Failures are printed and return false.
        try {
            ZipParameters parameters = new ZipParameters();
            // Each added file is encrypted with standard ZIP encryption under the password given
            // to the ZipFile below.
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);

            // password is dereferenced here, so a null password throws a NullPointerException that
            // the ZipException catch does not handle.
            ZipFile zipFile = new ZipFile(toFilePath, password.toCharArray());
            File[] files = filePath.listFiles();
            if (files != null) {
                zipFile.addFiles(Arrays.asList(files), parameters);
            }
            return files != null;
        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * USBメモリが接続されているか判定する。
     * @param deviceList USBデバイスリスト
     * @return USBメモリである場合はTrue。そうでない場合はfalse
     */
    public static boolean hasUsbMassStorage(HashMap<String, UsbDevice> deviceList){
        boolean result = false;
        // An empty map skips the loop and returns false.
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while(deviceIterator.hasNext()){
            UsbDevice device = deviceIterator.next();
            //タブレットに接続されたデバイスの種類を確認
            if(device.getDeviceClass() == UsbConstants.USB_CLASS_MASS_STORAGE){
                result = true;
                break;
            }else{      //念のためこっちも検索
                int interfaceCount = device.getInterfaceCount();
                for(int i = 0; i < interfaceCount; ++i){
                    UsbInterface usbInterface = device.getInterface(i);
                    if(usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 指定したネットワーク状態のIPアドレスを返す
     * モバイルを調べたいなら "rmnet0" や "wlan0_rmnet" を指定する
     *
     * @param InterfaceName ネットワーク状態
     * @return ip           IPアドレス
     */
    public static String getIPAddress(String InterfaceName) {
        String ip;
        try {
            // getByName returns null for an unknown name, and that case is reported as NOIP_STRING
            // rather than as an exception.
            NetworkInterface networkInterface= NetworkInterface.getByName(InterfaceName);
            if(networkInterface == null) {
                Log.d("[getIPAddress]", "Failed to get mobile interface.");
                return CommonConst.NOIP_STRING;
            }
            // 指定したネットワークインターフェースに結びつけられたIPアドレスを取得
            Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses();
            while (enumIpAddr.hasMoreElements()) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                ip = inetAddress.getHostAddress();
                // Loopback, all-zero and non-IPv4 addresses are all skipped, so the first
                // remaining IPv4 address in enumeration order is returned.
                if("127.0.0.1".equals(ip) == true ||   // ローカルアドレス
                   "0.0.0.0".equals(ip) == true) {      // 不正値
                    // do nothing.
                } else {
                    if (inetAddress instanceof Inet4Address) {
                        return ip;
                    } else {
                        // do nothing.
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is only logged, and the method falls through to NOIP_STRING.
            Log.d("[getIPAddress]", "Exception occured. e=" + e.getMessage());
        }

        return CommonConst.NOIP_STRING;
    }

    /**
     * アプリ内DHCP用
     * @param ipv4 自身のIPアドレス
     * @return サブネットマスク
     */

    public static String getSubNetMask(String ipv4){
        try {
            // Walks every interface and every address on it; the first address whose text equals
            // ipv4 supplies the prefix length.
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces == null) return CommonConst.NO_MASK_STRING;

            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                for(InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()){
                    //先頭の"/"は邪魔なのでsubstringの引数に1を指定
                    String inetAddress = interfaceAddress.getAddress().toString().substring(1);

                    if(inetAddress.equals(ipv4)){
                        // CIDRからIPv4に変換
                        short cidr = interfaceAddress.getNetworkPrefixLength();
                        // If no interface address matches ipv4, the loops end and NO_MASK_STRING
                        // is returned.
                        return convertSubnetCIDR2IPv4(cidr);
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            return CommonConst.NO_MASK_STRING;
        }
        return CommonConst.NO_MASK_STRING;
    }

    /**
     * サブネットマスク(CIDR)をIPv4のネットワーク部分表現形式に変換
     * @param cidr サブネットマスク(CIDR)
     * @return ネットワーク部分表現形式(IPv4)
     */
    public static String convertSubnetCIDR2IPv4(int cidr){
        if( 0 > cidr || 32 < cidr) return "---.---.---.---";
        if(cidr % 8 == 0){
            switch(cidr){
                case 8:
                    return "255.0.0.0";
                case 16:
                    return "255.255.0.0";
                case 24:
                    return "255.255.255.0";
            }
        }

        // 2^cidr - 1 written in binary is cidr ones; for cidr 20 that is twenty 1 bits.
        StringBuilder binaryMask = new StringBuilder(Long.toBinaryString((long)(Math.pow(2.0,cidr)-1)));

        // Pads with zeros until the length is 33, one past 32; the octet loop below reads only the
        // first 32 characters, so the extra zero is ignored. For cidr 20, thirteen zeros are
        // added.
        for(int i = binaryMask.length(); i <= 32; ++i ){
            binaryMask.append("0");
        }

        // サブネットマスクを8bit毎に . で連結する
        StringBuilder result = new StringBuilder();
        // Reads four 8-bit slices and parses each as base 2; for cidr 20 the slices give 255, 255,
        // 240 and 0, joined as 255.255.240.0.
        for(int i = 8, length = binaryMask.length(); i <= length; i += 8){
            String octetBits = binaryMask.substring(i-8,i);
            int ipSegment = Integer.parseInt(octetBits, 2);
            result.append(ipSegment).append(".");
        }

        //ループ最後に"."が連結されるようにしてるので削除
        result.setLength(result.length() - 1);
        return result.toString();
    }

    public static void writeDebugText(final String aOutText){
        if(isDebugDump == false) return;

        // Text containing "UDP" goes to its own file. putText then timestamps entries in a file
        // whose name contains lowercase "udp" only when the text contains "RECEIVE".
        if(aOutText.contains("UDP")){
            CustomUncaughtExceptionHandler.putText(aOutText, "tablettp_udp_debug.txt");
        }else{
            CustomUncaughtExceptionHandler.putText(aOutText, "tablettp_debug.txt");
        }

    }

    public static void setFileOpeUt1LastPath(final String aPath){
        fileOpeUt1LastPath = aPath;
    }

    public static String getFileOpeUt1LastPath(){
        return fileOpeUt1LastPath;
    }

    public static void setFileOpeLastUsbRoot(final Uri aPath) {
        fileOpeLastUsbRoot = aPath;
    }

    public static Uri getFileOpeLastUsbRoot(){
        return fileOpeLastUsbRoot;
    }

    /**
     * Uses the same debug-flag gate as writeDebugText, but the stack trace always goes to the main
     * debug file whatever its content.
     */
    public static void writeErrorText(final Exception aExp) {
        if(isDebugDump == false) return;

        StringWriter errors = new StringWriter();
        aExp.printStackTrace(new PrintWriter(errors));
        CustomUncaughtExceptionHandler.putText(errors.toString(), "tablettp_debug.txt");


    }

    /**
     * 保存されている設定を取得する
     *
     * @param context           実行環境のコンテキスト
     * @param aKey              設定のキー
     * @param aDefaultValue     設定値が存在しない場合に返す値
     * @return 設定値、または引数で渡されたaDefaultValue
     */
    public static boolean getAppSettingFlg(final Context context,
                                        final String  aKey,
                                        final boolean aDefaultValue) {

        final boolean ret;

        // Reads the "appSetting" preferences file, which is separate from the "manual" file used
        // for controller data.
        SharedPreferences data = context.getSharedPreferences("appSetting", Context.MODE_PRIVATE);
        ret = data.getBoolean(aKey,aDefaultValue);

        return ret;
    }
    //endregion

    //region コントローラバージョン情報保存・取得メソッド
    /**
     * 受注情報を保存する<br>
     * 受注情報のフォーマットはコントローラバージョンと同様に統一されたものではなく<br>
     * コントローラシリーズ によって異なるのでコントローラバージョンとは<br>
     * 保存の仕方を分けている。
     * @param aContext コンテキスト
     * @param aOrderInfo 受注情報
     */
    public static void saveOrderData(final Context aContext, final String aOrderInfo) {
        // Shares the "manual" file with the version data. apply updates memory at once and writes
        // to disk in the background.
        SharedPreferences data = aContext.getSharedPreferences("manual", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = data.edit();
        editor.putString("ORDER_FIL", aOrderInfo);

        editor.apply();
    }

    /**
     * アプリ内に保存している受注情報を取得して保持する。
     */
    public static void loadOrderData(final Context aContext) {
        SharedPreferences data = aContext.getSharedPreferences("manual", Context.MODE_PRIVATE);

        // Null when nothing has been saved; this is the only place the static order info is set.
        controllerOrderInfo = data.getString("ORDER_FIL", null);
    }

    /**
     * コントローラのバージョンを保存する<br>
     * @param aVer      コントローラバージョン
     * @param aPatch    コントローラパッチバージョン
     */
    public static void saveControllerVersionInfo(final Context aContext, final double aVer, final double aPatch) {
        SharedPreferences data = aContext.getSharedPreferences("manual", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = data.edit();
        // SharedPreferences has no double type, so each double is stored as its raw 64-bit pattern
        // in a long.
        editor.putLong("CNTL_VER", Double.doubleToRawLongBits(aVer));
        editor.putLong("CNTL_PATCH", Double.doubleToRawLongBits(aPatch));

        editor.apply();
    }

    /**
     * 保存されているコントローラのバージョン情報を取得する。<br>
     * 保存処理は当クラスのsaveControllerVersionInfoメソッドで行われる。<br>
     * 保存されていない場合、コントローラのバージョンは0で初期化される。
     */
    public static void loadControllerVersionInfo(final Context aContext) {
        SharedPreferences data = aContext.getSharedPreferences("manual", Context.MODE_PRIVATE);

        // A missing key yields long 0, whose bit pattern decodes to 0.0, the same value as an
        // unset version.
        controllerVersion = Double.longBitsToDouble(data.getLong("CNTL_VER", 0));
        controllerPatch    = Double.longBitsToDouble(data.getLong("CNTL_PATCH", 0));
    }
    //endregion
}
