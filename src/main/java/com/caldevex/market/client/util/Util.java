/*
 * Static helpers that hand work to the system through intents and the package manager: install an
 * apk file, uninstall or launch a package, check whether a package is installed and read this
 * app's own version code. Besides that they format byte counts, delete a file, recognise zip names
 * by extension and show two one-button dialogs. The methods share no state and can be called in
 * any order.
 */
package com.caldevex.market.client.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 常用工具: install, uninstall and start apps, file helpers and the shared dialogs.
 */
public class Util {

    /**
     * 调用系统安装程序安装apk文件
     */
    public static void startInstall(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)),
                "application/vnd.android.package-archive");
        // NEW_TASK lets callers pass a non-activity Context such as the application; starting an
        // activity from such a context without it throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 调用系统卸载程序卸载应用
     */
    public static void startUninstall(Context context, String pkgName) {
        // ACTION_DELETE reads the package to remove from the package: scheme URI built here.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkgName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 运行应用, through its launch intent; a package without one is not started.
     */
    public static void apkRun(Context context, String pkgName) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, so such a package is skipped rather than crashing startActivity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * 判断应用是否已安装 (asks the package manager)
     */
    public static boolean isInstalled(PackageManager pm, String pkgName) {
        try {
            // The returned info is ignored; only the NameNotFoundException tells that the package
            // is absent.
            pm.getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 本应用的版本码
     */
    public static int getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 is returned only if the app cannot find its own package.
            return 0;
        }
    }

    /**
     * 文件大小文字, e.g. 512B, 12.5KB, 3.27MB
     */
    public static String getFileSize(long size) {
        // The pattern 0.## keeps at most two decimals and drops trailing zeros. For example, 12800
        // bytes gives 12.5KB and 3430000 bytes gives 3.27MB. Sizes of a gigabyte or more are still
        // shown in MB.
        DecimalFormat df = new DecimalFormat("0.##");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "KB";
        }
        return df.format(size / (1024.0 * 1024.0)) + "MB";
    }

    /**
     * 删除文件
     */
    public static boolean deleteFile(String path) {
        // File.delete throws nothing: it returns false when the file is missing or cannot be
        // removed.
        return new File(path).delete();
    }

    /**
     * 是否zip数据包
     */
    public static boolean isZip(String fileName) {
        // The extension is compared in lower case, so DATA.ZIP counts as well; a null name gives
        // false.
        return fileName != null && fileName.toLowerCase().endsWith(".zip");
    }

    /**
     * 数据包不能在手机上直接安装的提示
     */
    public static void showMessageBox(Context context) {
        // The null button listener means the button only dismisses the dialog.
        new AlertDialog.Builder(context)
            .setTitle("提示")
            .setMessage("该应用是zip格式的数据包，不能在这里直接安装，请在电脑上下载后安装。")
            .setPositiveButton("确定", null)
            .show();
    }

    /**
     * 服务器数据解析出错的提示
     */
    public static void showJsonErrorDlg(Context context) {
        new AlertDialog.Builder(context)
            .setTitle("提示")
            .setMessage("数据解析错误，请稍后重试！")
            .setPositiveButton("确定", null)
            .show();
    }
}
