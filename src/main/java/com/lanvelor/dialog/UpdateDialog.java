/*
 * Non-cancelable dialog that shows the current and new versions and the download progress, then
 * installs the downloaded APK. The caller passes the download info to showUpdate, feeds
 * setProgress during the download, and calls onDownloadFinished, which reads the file path from
 * that info and starts installation two seconds later. Installation either opens the package
 * installer or, when install permission is missing on Android O and later, sends the user to the
 * unknown-sources settings. Pressing back offers a QR dialog; confirming it logs out and ends the
 * process.
 */
package com.lanvelor.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.playback.AppLog;
import app.playback.DeviceInfo;

import com.lanvelor.R;
import com.lanvelor.application.MyApplication;
import com.lanvelor.model.DownloadInfo;

import java.io.File;

public class UpdateDialog extends BaseDialog {

    private Activity activity;

    private TextView infoView;
    private TextView progressView;

    private String apkPath;

    private boolean downloaded;

    private DownloadInfo downloadInfo;

    public UpdateDialog(Activity activity, int layoutResID) {
        super(activity, R.style.DialogStyle, layoutResID);
        this.activity = activity;
        setContentView(R.layout.layout_update);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        infoView = findViewById(R.id.update_info);
        progressView = findViewById(R.id.update_progress);
    }

    private void installApk() {
        AppLog.getInstance().info("checkVersionO path="+apkPath);
        // An empty or null path means nothing was downloaded, so no install is attempted.
        if(!TextUtils.isEmpty(apkPath)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean hasInstallPermission = getContext().getPackageManager().canRequestPackageInstalls();
                AppLog.getInstance().info("hasInstallPermission="+hasInstallPermission);
                if (hasInstallPermission) {
                    openApk(apkPath);
                }else {
                    // Without the permission, the settings screen is opened for result with
                    // request code 257 and with the APK path as an extra, for the activity's
                    // onActivityResult to handle.
                    Intent settingIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:com.miku.klok"));
                    settingIntent.putExtra("install_apk_path",apkPath);
                    activity.startActivityForResult(settingIntent, 257);
                }
            }else {
                openApk(apkPath);
            }
        }
    }

    private void openApk(String path) {
        if(TextUtils.isEmpty(path)) {
            return;
        }
        Uri uri;
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            uri = FileProvider.getUriForFile(getContext(), "com.miku.klok.fileProvider", file);
            AppLog.getInstance().info("uriPath =" + uri.getPath());
        }else {
            uri = Uri.fromFile(file);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        getContext().startActivity(intent);
    }

    public void onDownloadFinished() {
        downloaded = true;
        progressView.setText(getContext().getString(R.string.update_progress)+ "100%");
        // downloadInfo comes from showUpdate, so showUpdate must have been called before this.
        apkPath = downloadInfo.getFilePath();
        // The 2000 ms delay keeps the 100% progress text on screen before the installer opens.
        infoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                installApk();
            }
        }, 2000);
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    /**
     * The dialog cannot be dismissed by the user, so it holds the start-up screen until the
     * download has finished.
     */
    public boolean isBlocking() {
        return !downloaded;
    }

    public void setProgress(String progress) {
        progressView.setText(getContext().getString(R.string.update_progress)+progress);
    }

    public void showUpdate(DownloadInfo info) {
        downloadInfo = info;
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(activity.getResources().getString(R.string.update_title_version)).append(" ")
            .append(DeviceInfo.getVersionName()).append("\n")
            .append(activity.getResources().getString(R.string.update_new_version)).append(" ")
            .append(info.getVersioncode());

        infoView.setText(stringBuffer.toString());
        show();
    }

    @Override
    public void onBackPressed() {
        // Back does not close this dialog; it opens a QR dialog, and only a confirmed choice logs
        // out and then kills the process.
        QrCodeDialog qrCodeDialog = new QrCodeDialog(activity);
        qrCodeDialog.setOnDismissListener(dialog -> {
            if(qrCodeDialog.isConfirmed()) {
                MyApplication.getInstance().getVideoApi().logout();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        });
        qrCodeDialog.show();
    }

}
