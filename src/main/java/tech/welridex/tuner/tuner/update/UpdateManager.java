/*
 * Single shared coordinator that downloads, checks and installs an APK. startDownload picks a file
 * name, then either reuses a valid APK already on disk or starts a Downloader that writes to a
 * temp path without an extension. A Timer refreshes an ongoing progress notification through the
 * main handler. When the download completes, the MD5 is checked, the file is renamed to .apk and
 * the installer is opened. A non-null fileName or filePath marks a download in progress, and reset
 * clears both. setContext must be called first.
 */
package tech.welridex.tuner.tuner.update;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.welridex.pipatuner.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import tech.welridex.tuner.tuner.util.CommonUtils;
import tech.welridex.tuner.tuner.util.FileUtils;
import tech.welridex.tuner.tuner.util.MainHandler;
import tech.welridex.tuner.tuner.util.Md5Utils;
import tech.welridex.tuner.tuner.util.PackageUtils;

public class UpdateManager implements DownloadListener {

    private static final UpdateManager INSTANCE = new UpdateManager();

    private Context context;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private Downloader downloader;
    private String fileName;
    private String filePath;
    private String expectedHash;

    private Timer timer;
    private Context dialogContext;

    private UpdateManager() {
    }

    /**
     * The long cast keeps downloaded*100 from overflowing int; for example, 30,000,000 bytes times
     * 100 exceeds the int range. 5,000,000 of 20,000,000 gives 25, and a total of 0, as when
     * Content-Length was missing, gives 0.
     */
    private int getProgressPercent() {
        try {
            if (downloader != null) {
                if (downloader.getTotalBytes() != 0) {
                    return (int) ((long) downloader.getDownloadedBytes() * 100 / downloader.getTotalBytes());
                }
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }

    private void cancelTimer() {
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moves the finished temp file to the same name plus .apk, which is the path installApk opens.
     * Returns false if the rename fails.
     */
    private boolean renameDownloadedFile() {
        try {
            File oldFile = new File(filePath);
            File newFile = new File(getApkPath());
            return oldFile.renameTo(newFile);
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Compares hex strings without regard to case, and any exception, such as an unreadable file,
     * counts as a mismatch.
     */
    private boolean verifyHash(String path, String expectedHashHex) {
        try {
            String md5 = Md5Utils.md5Hex(path);
            return md5.equalsIgnoreCase(expectedHashHex);
        } catch (Exception e) {
            return false;
        }
    }

    private void cancelNotification() {
        notificationManager.cancel(1011);
    }


    private String getApkPath() {
        return getDownloadDirectory() + File.separator + fileName + ".apk";
    }


    /**
     * Shows an error dialog and returns null when external cache storage is unavailable.
     */
    private String getDownloadDirectory() {
        File file = null;
        try {
            file = context.getExternalCacheDir();
        } catch (Exception e) {
        }
        if (file == null) {
            showErrorDialog(context.getString(R.string.downloadFailTitle), context.getString(R.string.noSDCardPermission));
            return null;
        }
        return file.getPath();
    }

    public static UpdateManager getInstance() {
        return INSTANCE;
    }


    /**
     * From Android N on, a FileProvider content URI with a read grant is used because plain file
     * URIs may not be shared; older versions take a file URI. Failures are swallowed.
     */
    private void installApk() {
        try {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri data = FileProvider.getUriForFile(context, "com.welridex.pipatuner.fileprovider", new File(getApkPath()));
                intent.setDataAndType(data, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(
                        Uri.fromFile(new File(getApkPath())),
                        "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }


    /**
     * Clearing fileName and filePath lets startDownload accept a new request.
     */
    private void reset() {
        fileName = null;
        filePath = null;
        expectedHash = null;
        cancelTimer();
    }


    private void showErrorDialog(String title, String message) {
        // Without a dialog context the message is skipped.
        if (dialogContext == null) {
            return;
        }
        new AlertDialog.Builder(dialogContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getResources().getString(android.R.string.ok), (dialog, which) -> {
                })
                .create()
                .show();
    }


    private void showFailNotification() {
        try {
            // Uses the builder from showProgressNotification. The shared id replaces the progress
            // notification, and (0, 0, false) removes its bar.
            notificationBuilder.setContentText(context.getString(R.string.downloadFail))
                    .setProgress(0, 0, false);
            notificationManager.notify(1011, notificationBuilder.build());
        } catch (Exception e) {
        }
    }


    private void showProgressNotification() {
        try {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // Android O and later need a channel before posting, and the builder below uses the
            // same channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel("channel01", "APK download", importance);
                notificationManager.createNotificationChannel(mChannel);
            }
            // The bar stays indeterminate until the first timer tick reports a percentage, and
            // ongoing keeps the user from swiping it away.
            notificationBuilder = new NotificationCompat.Builder(context, "channel01")
                    .setContentTitle(context.getString(R.string.downloadingApk))
                    .setContentText(context.getString(R.string.downloadInProgress))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setProgress(0, 0, true)
                    .setOngoing(true);
            notificationManager.notify(1011, notificationBuilder.build());
        } catch (Exception e) {
        }
    }


    private void startProgressTimer() {
        cancelTimer();
        timer = new Timer();
        // The first run comes after 200 ms, and it repeats every 200 ms until cancelTimer.
        timer.schedule(new ProgressTask(), 200, 200);
    }


    /**
     * Runs on the main thread through ProgressTask and shows the downloaded and total sizes next
     * to a 0 to 100 bar.
     */
    private void updateProgressNotification(int progress) {
        try {

            String downloadedSize = FileUtils.formatSize(downloader.getDownloadedBytes());
            String totalSize = FileUtils.formatSize(downloader.getTotalBytes());

            notificationBuilder
                    .setContentText(downloadedSize + "/" + totalSize)
                    .setProgress(100, progress, false);
            notificationManager.notify(1011, notificationBuilder.build());

        } catch (Exception e) {
        }
    }


    /**
     * Reached once the retry in Downloader has also failed.
     */
    @Override
    public void onDownloadFailed(String fileName) {
        reset();
        showFailNotification();
    }

    @Override
    public void onDirectoryError() {
        showErrorDialog(context.getString(R.string.downloadFailTitle), context.getString(R.string.noSDCardPermission));
        reset();
        showFailNotification();
    }

    /**
     * Called on the download thread. An empty expected hash skips verification, which is the
     * random-name case. installApk runs before reset because getApkPath needs fileName.
     */
    @Override
    public void onDownloadComplete(String fileName) {
        cancelTimer();
        cancelNotification();
        if (TextUtils.isEmpty(expectedHash) || verifyHash(filePath, expectedHash)) {
            if (renameDownloadedFile()) {
                installApk();
                reset();
            } else {
                reset();
                showFailNotification();
            }
        } else {
            reset();
            showFailNotification();
        }
    }

    /**
     * One context serves system services, strings, installs and dialogs.
     */
    public void setContext(Context context) {
        this.context = context;
        this.dialogContext = context;
    }

    public void startDownload(String url, String md5, String packageName) {
        // A non-null name or path means a download is still running, so this request is dropped.
        if (fileName != null || filePath != null) {
            return;
        }
        // Any earlier downloader that is still running is asked to stop after its current chunk.
        if (downloader != null) {
            try {
                downloader.pause();
            } catch (Exception e) {
            }
        }
        try {
            // If the target app is already installed it is opened instead of downloaded.
            if (packageName != null && PackageUtils.isPackageInstalled(packageName, dialogContext)) {
                PackageUtils.launchApp(dialogContext, packageName);
                return;
            }
        } catch (Exception e) {
        }
        FileUtils.deleteFile(getApkPath());
        if (getDownloadDirectory() == null) {
            return;
        }
        // Naming the file after the MD5 lets a later request find an APK already fetched for the
        // same hash. Without a hash, a random UUID keeps the names apart.
        if (TextUtils.isEmpty(md5)) {
            fileName = CommonUtils.randomUuid();
        } else {
            fileName = md5;
        }
        filePath = getDownloadDirectory() + File.separator + this.fileName;
        expectedHash = md5;

        // An existing APK named after the MD5 whose hash matches is installed at once, without
        // downloading.
        if (null != md5 && verifyHash(getApkPath(), md5)) {
            installApk();
            reset();
        } else {
            showProgressNotification();
            // The Downloader constructor deletes any old temp file and may report a directory
            // error before start runs.
            downloader = new Downloader(fileName, url, filePath, this);
            downloader.start();
            startProgressTimer();
        }
    }

    public class ProgressTask extends TimerTask {
        @Override
        public void run() {
            try {
                // A TimerTask runs on the Timer's own thread, so the notification update is posted
                // to the main thread.
                MainHandler.mainHandler.post(() -> updateProgressNotification(getProgressPercent()));
            } catch (Exception e) {
            }
        }
    }

}
