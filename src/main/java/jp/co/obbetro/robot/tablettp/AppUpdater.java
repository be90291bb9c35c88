/*
 * Offers an app update, downloads a zip archive from the controller over HTTP into the external
 * files directory, unpacks it and installs tablettp.apk through a PackageInstaller session.
 * Control runs from update to the confirm dialog, then the download, whose callback unzips and
 * installs. The install commits with a PendingIntent that broadcasts back to this same class, so
 * the system creates a new instance with the no-argument constructor and onReceive handles the
 * install status. The static mainCtx carries the activity over to that broadcast instance, so it
 * can show the installing and error dialogs. Every failure deletes the update files and shows the
 * error dialog.
 */
package jp.co.obbetro.robot.tablettp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

public class AppUpdater extends BroadcastReceiver {

    /**
     * In the instance that starts an update this is the activity; in a broadcast instance
     * onReceive replaces it with the receiver's context.
     */
    private Context ctx;
    private String controllerIP;
    private String controllerPort;
    private String targetFileName;
    /**
     * Static so that the instance created by the install-status broadcast can still reach the
     * activity that began the update.
     */
    private static Context mainCtx;
    private static final String APP_UPDATE_FILE_BASE_PATH = "/frh/irprog/android";

    /**
     * Used by the system when it delivers the install-status broadcast; ctx and mainCtx are not
     * set here.
     */
    public AppUpdater() {}

    /**
     * ctx is later cast to Activity, FragmentActivity and MainActivity, so it must be a
     * MainActivity.
     */
    public AppUpdater(Context ctx, String controllerIP, String controllerPort) {
        this.ctx = ctx;
        this.controllerIP = controllerIP;
        this.controllerPort = controllerPort;
        mainCtx = ctx;
    }

    public void update(String targetFileName) {
        this.targetFileName = targetFileName;
        recommendUpdate();
    }

    private void recommendUpdate() {
        @SuppressLint("InflateParams")
        View updateAppDialogView = View.inflate(ctx, R.layout.link_dialog,((Activity) ctx).findViewById(R.id.link_dialog));

        TextView textView = updateAppDialogView.findViewById(R.id.link_msg_info);
        textView.setText(R.string.dialog_update_app_main);

        TextView txtUpdateAppHintLink = updateAppDialogView.findViewById(R.id.link);
        txtUpdateAppHintLink.setText(R.string.dialog_update_app_hint_link);
        // The hint link opens MainActivity's hint dialog with the update request code.
        txtUpdateAppHintLink.setOnClickListener(v -> ((MainActivity) ctx).showHintDialog(CommonConst.OPEN_DOCUMENT_TREE_REQUEST_UPDATE_APP));

        new AlertDialog.Builder(ctx, R.style.DialogCustomTheme)
                .setView(updateAppDialogView)
                .setPositiveButton(R.string.dialog_update_app_button_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A download starts only from the update button; cancel just closes the
                        // dialog.
                        downloadAppUpdateFile();
                    }
                })
                .setNegativeButton(R.string.dialog_update_app_button_cancel, null)
                .setCancelable(false)
                .show();
    }

    private void downloadAppUpdateFile() {
        URL updateFileURL;

        // For a targetFileName of tablettp_1.2.zip the server path is
        // /frh/irprog/android/tablettp_1.2.zip.
        Path dirPath = Paths.get(APP_UPDATE_FILE_BASE_PATH, targetFileName);
        try {
            URI fileURI = new URI("http", null, controllerIP, Integer.parseInt(controllerPort), dirPath.toString(), null, null);
            updateFileURL = fileURI.toURL();
        } catch (URISyntaxException | MalformedURLException e) {
            handleUpdateError();
            return;
        }

        ProgressPopupProcess progressDialog = ProgressPopupProcess.newInstance(ctx.getResources().getString(R.string.dialog_update_app_download_waiting));
        progressDialog.show(((FragmentActivity) ctx).getSupportFragmentManager(), "update_download");

        // Removes any leftovers from earlier attempts before the new archive is written into the
        // same directory.
        deleteUpdateFiles(ctx);

        new HttpFileDownloader().download(updateFileURL, ctx.getExternalFilesDir(null).toPath(), ctx, new HttpFileDownloader.Callback() {
            @Override
            public void onDownloaded(Path updateFileDownloadedPath) {
                Path installerPath;
                try{
                    // The finally block closes the progress popup on both the success and the
                    // failure path, before installing or showing the error.
                    installerPath = unzipAppUpdateFile(updateFileDownloadedPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    handleUpdateError();
                    return;
                }finally {
                    progressDialog.cancelPopup();
                }

                // The archive must unpack with tablettp.apk at the top level of its folder.
                Path apkPath = Paths.get(installerPath.toString(), "tablettp.apk");
                installAPK(apkPath);
            }

            @Override
            public void onFailed(Exception e) {
                progressDialog.cancelPopup();
                handleUpdateError();
            }
        });
    }

    private Path unzipAppUpdateFile(Path zipPath) throws IOException {
        // For example, .../tablettp_1.2.zip unpacks into a .../tablettp_1.2 folder; replace
        // removes every ".zip" anywhere in the path string.
        Path unzipPath = Paths.get(zipPath.toString().replace(".zip", ""));
        ZipUtil.unzip(zipPath, unzipPath);
        return unzipPath;
    }

    private void installAPK(Path apkPath) {

        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Limits the session to this package name, so an APK with any other package is rejected.
        params.setAppPackageName("jp.co.obbetro.robot.tablettp");

        PackageInstaller packageInstaller = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.Session session;
        InputStream in = null;
        OutputStream out = null;

        try {
            //Sessionを取得
            session = packageInstaller.openSession(packageInstaller.createSession(params));
        } catch (IOException e) {
            e.printStackTrace();
            handleUpdateError();
            return;
        }

        // インストールインテント生成
        try {
            // The session entry name is arbitrary; an offset of 0 and a length of -1 mean the size
            // is unknown. The APK is copied in 4 KB chunks until read returns -1.
            out = session.openWrite("_", 0, -1);
            in = new FileInputStream(apkPath.toFile());
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // fsync makes sure the written bytes reach the session before the streams close and
            // the commit happens.
            session.fsync(out);
            in.close();
            out.close();
            // An explicit intent to this class. The fixed request code with FLAG_UPDATE_CURRENT
            // reuses a single PendingIntent, and FLAG_MUTABLE lets the installer add its status
            // extras.
            Intent receiverIntent = new Intent(ctx, AppUpdater.class);
            PendingIntent  callback = PendingIntent.getBroadcast(ctx, 12345, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            // commit returns at once; the outcome arrives later through onReceive.
            session.commit(callback.getIntentSender());
            session.close();
        } catch (Exception e) {
            e.printStackTrace();
            if(session != null) {
                // Abandoning discards the partly written session so nothing half-copied is
                // installed.
                session.abandon();
            }
            try {
                if(in != null) {
                    in.close();
                }
                if(out != null) {
                    out.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            handleUpdateError();
        }
    }

    /**
     * Files are deleted through ctx, then the dialog goes onto mainCtx's UI thread, since this
     * runs from download callbacks and broadcasts. A null mainCtx means no updater was built in
     * this process, so only the deletion happens.
     */
    private void handleUpdateError() {
        deleteUpdateFiles(ctx);
        if(mainCtx == null) {
            return;
        }
        ((FragmentActivity)mainCtx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)mainCtx).showAppUpdateErrorDialog();
            }
        });
    }

    private void showInstallingDialog() {
        ((FragmentActivity)mainCtx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)mainCtx).showAppInstallingDialog();
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Replaced so that handleUpdateError deletes files through the broadcast's context.
        ctx = context;
        // A missing status reads as Integer.MIN_VALUE and falls through to the error case.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);
        switch(status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:

                // The extra intent is the system's install confirmation screen; NEW_TASK is needed
                // to start an activity from a receiver context.
                context.startActivity(((Intent)intent.getParcelableExtra(Intent.EXTRA_INTENT)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                // アップデート中ダイアログ表示
                showInstallingDialog();

                break;

            case PackageInstaller.STATUS_SUCCESS:
            // Success and a user abort end quietly; an abort shows no error and leaves the files
            // until the next deleteUpdateFiles.
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                break;

            default:
                handleUpdateError();
                break;
        }
    }

    public static void deleteUpdateFiles(Context ctx) {
        // find matches anywhere in the name, so both tablettp_1.2.zip and the unpacked
        // tablettp_1.2 folder are deleted, the folder recursively.
        Pattern pattern = Pattern.compile("tablettp_\\d+\\.\\d+");
        File[] files = ctx.getExternalFilesDir(null).listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return pattern.matcher(file.getName()).find();
            }
        });
        for(File file : files ) {
            FileUtil.deleteRecursive(file);
        }
    }
}
