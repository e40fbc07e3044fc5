/*
 * Android intent and package-manager helpers for opening links, checking whether apps are
 * installed and launching them.
 */
package tech.welridex.tuner.tuner.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public class PackageUtils {

    public static void openUrl(Context context, String url) {
        // Failures, such as no installed app handling the URI, are swallowed, so the call then
        // does nothing.
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Checks a fixed package name through isPackageInstalled.
     */
    public static boolean isTaobaoInstalled(Context context) {
        return isPackageInstalled("com.taobao.taobao", context);
    }

    public static boolean isJdInstalled(Context context) {
        return isPackageInstalled("com.jingdong.app.mall", context);
    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageInfo packageInfo = null;
        try {
            // Flag 0 asks for basic info only; a missing package throws NameNotFoundException,
            // which leaves packageInfo null and the result false.
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // ignored
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    public static void launchApp(Context context, String packageName) {
        // Null when the package is not installed or has no launcher activity, and then nothing is
        // started.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            // The new-task flag allows starting from a context that is not an Activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }
}
