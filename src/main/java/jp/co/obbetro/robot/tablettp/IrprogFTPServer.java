/*
 * Embeds an Apache FtpServer that serves a folder under the app's external files directory on port
 * 2121. initializeFTPServer stores the activity and context, derives the storage paths and calls
 * ftpServerControl, which toggles the server. When the server is stopped, ftpServerStartup
 * registers a listener, a salted-password user kept in users.properties and a command-logging
 * Ftplet on the factory, and start() is then posted 500 ms later on the main looper. When it is
 * running, the listener and server are stopped and the server reference is dropped. The server,
 * factories and listener are static, so all instances share them and each constructor call
 * replaces them.
 */
package jp.co.obbetro.robot.tablettp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletContext;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.SaltedPasswordEncryptor;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

//Apache FtpServerを組み込んだFTPサーバー
class IrprogFTPServer {

    /**
     * Port the listener binds; being above 1024, binding it needs no privileges.
     */
    private static final int DEFAULT_FTP_PORT = 2121;
    /**
     * Folder appended to the external files directory; users.properties always lives here, and the
     * first initializer also serves it as the home directory.
     */
    private static final String FTP_DIR_NAME = "/ftp";
    private static final String DEFAULT_ACCOUNT = "anonymous";
    /**
     * Appended after FTP_DIR_NAME, giving <external files dir>/ftp/users.properties as the user
     * database file.
     */
    private static final String DEFAULT_USER_PROPERTIES = "/users.properties";

    /**
     * Static, so every IrprogFTPServer instance shares these; the constructor replaces them and
     * the stop branch of ftpServerControl sets ftpSvr to null.
     */
    private static FtpServer ftpSvr;
    private static FtpServerFactory ftpSvrFactory;
    private static ListenerFactory listenFactory;
    private static Listener listener;
    private static PropertiesUserManagerFactory userMgrFactory;
    private static String extStoragePath="";

    /**
     * Home directory handed to the FTP user; it ends with '/' once either initializer has run.
     */
    private String extStorageHome = "/";

    private Context appContext=null;
    private AppCompatActivity appActivity=null;
    /**
     * Main-thread handler and runnable for the delayed start, kept so destroyFTPServer can cancel
     * a start that has not fired yet.
     */
    private Handler startHandler=null;
    private Runnable startRunnable=null;

    /**
     * Creates fresh factories and a server from ftpSvrFactory; the listener, user manager and
     * Ftplets are added to that factory later by ftpServerStartup, before the delayed start()
     * runs.
     */
    IrprogFTPServer(){
        //インスタンス生成
        ftpSvrFactory = new FtpServerFactory();
        listenFactory = new ListenerFactory();
        userMgrFactory = new PropertiesUserManagerFactory();
        ftpSvr = ftpSvrFactory.createServer();
    }

    /**
     * Serves <external files dir>/ftp/ as home. String.valueOf turns a null directory into the
     * text "null", so the paths start with "null" when no external files directory is available.
     */
    void initializeFTPServer(Activity activity,Context context, String userName, String pass){
        appActivity=(AppCompatActivity)activity;
        appContext=context;
        extStoragePath = String.valueOf(context.getExternalFilesDir(null));
        extStorageHome = extStoragePath.concat(FTP_DIR_NAME).concat("/");
        ftpServerControl(userName, pass);
    }

    private static final String DEFAULT_ACCOUNT_PASS = "anonymous";

    /**
     * Like the other initializer, but the user's home is homePath plus '/', e.g. "/sdcard/x"
     * becomes "/sdcard/x/"; users.properties still goes under the external files directory.
     */
    void initializeFTPServer(Activity activity, Context context, String userName, String pass, String homePath){
        //FTPサーバー生成前の初期設定
        appActivity=(AppCompatActivity)activity;
        appContext=context;
        extStoragePath = String.valueOf(context.getExternalFilesDir(null));
        extStorageHome = homePath.concat("/");
        //FTPサーバー生成許可と起動
        ftpServerControl(userName, pass);
    }

    /**
     * Cancels any pending delayed start first, so start() cannot run after shutdown; the finally
     * block clears listener and server even if a stop throws, and the activity and context are
     * released.
     */
    void destroyFTPServer(){
        if(startHandler!=null) {
            startHandler.removeCallbacks(startRunnable);
            startHandler.removeCallbacksAndMessages(null);
            startHandler = null;
            startRunnable = null;
        }
        try{
            if (listener != null){
                listener.stop();
                listener=null;
            }
            if (ftpSvr != null){
                ftpSvr.stop();
            }
            if(CommonUtil.updateLogging != null)
                CommonUtil.updateLogging.writeLog("TP EVENT Stopped FTP server.");
        }catch (Exception e){
            Log.e("FTP Server Close Error.", e.toString());
        }finally {
            listener=null;
            ftpSvr=null;
        }
        appActivity = null;
        appContext = null;
    }

    /**
     * FTPサーバー停止
     */
    void stopFTPServer(String userName, String pass){
        // Runs the same toggle as initialization: a running server is stopped, a stopped one is
        // set up and scheduled to start, and after a stop ftpSvr is null so later calls do
        // nothing.
        ftpServerControl(userName, pass);
    }

    /**
     * False when the server was never created or has been dropped, and also when it is suspended,
     * not only when stopped.
     */
    boolean isFtpServerRunning(){
        if(ftpSvr==null)
            return false;
        return !ftpSvr.isStopped() && !ftpSvr.isSuspended();
    }

    public String getRootPath(){
        return extStorageHome;
    }

    /**
     * FTPサーバーのオンオフを制御
     */
    private void ftpServerControl(String userName, String passWord){
        // After a stop the reference is null, so the toggle ends here until a new instance is
        // constructed.
        if (ftpSvr == null) return;
        // Empty names or passwords fall back to "anonymous"; both arguments must be non-null
        // because isEmpty is called on them.
        if(ftpSvr.isStopped()){

            //FTPサーバー起動許可の設定
            if(!ftpServerStartup(userName.isEmpty() ? DEFAULT_ACCOUNT : userName,
                                 passWord.isEmpty() ? DEFAULT_ACCOUNT_PASS : passWord)) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(appActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    //ダイアログによる説明
                    // permission has not been granted yet
                    AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                    builder.setMessage(R.string.dialog_permission_message)
                            .setTitle(R.string.dialog_permission_title);

                    builder.setPositiveButton("OK", (dialog, id) -> {
                        dialog.dismiss();
                        //パーミッション要求
                        // dialog has shown and permission is requested.
                        ActivityCompat.requestPermissions(appActivity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CommonConst.MY_PERMISSIONS_REQUEST);
                    });
                    builder.show();
                } else {
                    //パーミッション要求
                    ActivityCompat.requestPermissions(appActivity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, CommonConst.MY_PERMISSIONS_REQUEST);
                }
            }
            // start() is posted 500 ms later on the main looper rather than called directly; a
            // failed start is only printed and not logged, so isFtpServerRunning is how callers
            // can see the outcome.
            startHandler = new Handler(Looper.getMainLooper());
            startRunnable = () -> {
                try {
                    ftpSvr.start();
                    if (CommonUtil.updateLogging != null)
                        CommonUtil.updateLogging.writeLog("TP EVENT Started FTP server. " + extStorageHome);
                } catch (FtpException e) {
                    e.printStackTrace();
                }
            };
            startHandler.postDelayed(startRunnable, 500);
        }else {
            //Listenerを一旦止める
            if(listener!=null){
                // The listener is stopped before the server, then the server reference is dropped,
                // which makes later toggles return at once.
                listener.stop();
                listener = null;
            }
            //稼働中のFTPを止める
            ftpSvr.stop();
            ftpSvr = null;
            if(CommonUtil.updateLogging != null)
                CommonUtil.updateLogging.writeLog("TP EVENT Stopped FTP server.");
        }
    }

    /**
     * FTPサーバー起動設定
     */
    private boolean ftpServerStartup(String userName, String password){

        //デフォルトローカルポート設定
        listenFactory.setPort(DEFAULT_FTP_PORT);

        //リスナがすでにある時、生成しない。
        if(listener==null) {
            // An existing listener is reused, so repeated startups keep one listener on
            // DEFAULT_FTP_PORT, registered under the name "default".
            listener = listenFactory.createListener();
        }
        //ftpサーバーにリスナ登録
        ftpSvrFactory.addListener("default", listener);

        //FTP用ディレクトリの確認
        File ftpDir = new File(extStoragePath+FTP_DIR_NAME);
        // mkdir creates only the last folder, so the external files directory must already exist;
        // its result is not checked.
        if(!ftpDir.exists()) {
            //ディレクトリの作成
            ftpDir.mkdir();
        }
        File usersPropFile = new File(extStoragePath + FTP_DIR_NAME + DEFAULT_USER_PROPERTIES);
        // An empty users.properties is created when absent; a creation failure is only printed and
        // the user manager is still pointed at the path.
        if(!usersPropFile.exists()){
            try {
                boolean isUsersProperties = usersPropFile.createNewFile();
                Log.d("[FTP Server]","Result of create file["+isUsersProperties+"]");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        userMgrFactory.setFile(usersPropFile);
        // Passwords are written to the file as salted hashes, not as plain text.
        userMgrFactory.setPasswordEncryptor(new SaltedPasswordEncryptor());

        //usersPropertiesから読み込み
        UserManager userManager = userMgrFactory.createUserManager();

        //ユーザー を追加登録
        BaseUser user = new BaseUser();
        // save writes this user into users.properties, overwriting entries under the same name; a
        // save error is only printed.
        user.setName(userName);
        user.setPassword(password);
        user.setHomeDirectory(extStorageHome);

        //WritePermission:書き込み許可のパーミッションをリストに追加
        List<Authority> auth = new ArrayList<>();
        // WritePermission is the only authority granted to the user.
        auth.add(new WritePermission());
        user.setAuthorities(auth);
        try {
            userManager.save(user);
        } catch (FtpException e1) {
            e1.printStackTrace();
        }
        //ユーザーをFTPサーバーに登録
        ftpSvrFactory.setUserManager(userManager);

        //コマンドをログに記録するFtpletを登録する
        Map<String, Ftplet> ftpletMap = new HashMap<>();
        // Ftplet whose only effect is logging; every callback returns DEFAULT, so normal command
        // handling continues.
        Ftplet miaFTP = new Ftplet() {

            @Override
            public void init(FtpletContext ftpletContext) {
                // do nothing
            }

            @Override
            public void destroy() {
            }

            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request)
                    throws FtpException, IOException {
                return FtpletResult.DEFAULT;
            }

            @Override
            public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) throws FtpException, IOException {
                // Logs each command after its reply, e.g. "TP<-CONT FTP STOR a.txt, ReplyCode:
                // 226".
                if(CommonUtil.updateLogging != null)
                    CommonUtil.updateLogging.writeLog("TP<-CONT FTP " + request.getRequestLine() + ", ReplyCode: " + reply.getCode());
                return FtpletResult.DEFAULT;
            }

            @Override
            public FtpletResult onConnect(FtpSession session) throws FtpException, IOException {
                return FtpletResult.DEFAULT;
            }

            @Override
            public FtpletResult onDisconnect(FtpSession session) throws FtpException, IOException {
                return FtpletResult.DEFAULT;
            }
        };
        // The factory's Ftplet map is replaced by this single entry.
        ftpletMap.put("miaFtplet", miaFTP);
        ftpSvrFactory.setFtplets(ftpletMap);
        return true;
    }
}
