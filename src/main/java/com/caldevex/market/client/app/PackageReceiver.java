/*
 * Keeps AppManager's installed list in step with system package broadcasts: fresh installs are
 * added, real uninstalls are removed, and upgrades are passed on once as updates. Every ADDED
 * broadcast, including the one sent during an upgrade, also goes to NotifyManager.updateFinish.
 */
package com.caldevex.market.client.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caldevex.market.client.util.NotifyManager;

/**
 * 应用安装、卸载、更新的广播. A replace also sends REMOVED and ADDED with EXTRA_REPLACING; those
 * are not passed to AppManager, so a replace counts once, as an update.
 */
public class PackageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// For a package: URI the scheme-specific part is the bare package name.
		String pkgName = intent.getData().getSchemeSpecificPart();
		boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			if (!replacing) {
				AppManager.getInstance().addPackage(pkgName);
			}
			// the completion notice of a downloaded package, also for an update
			NotifyManager.getInstance().updateFinish(pkgName);
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			if (!replacing) {
				AppManager.getInstance().removePackage(pkgName);
			}
		} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			AppManager.getInstance().updatePackage(pkgName);
		}
	}
}
