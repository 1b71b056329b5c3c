/*
 * Helpers for the download, install and 管理 tests, built on MarketTestBase's server and looper
 * helpers. The host side is faked through Robolectric's shadow package manager and broadcasts.
 * AppManager and DownloadManager are reset and initialised again. An AppInfo is built by feeding
 * the server's softdetail answer through the app's own AppDetailDE, and storeDownload writes
 * Download rows plus partial files as a restart finds them. The activity helpers open the detail
 * page or the 管理 tab, then idle the main looper until the screen has loaded or an intent appears.
 */
package com.caldevex.market.client;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.caldevex.market.client.app.AppManager;
import com.caldevex.market.client.download.Download;
import com.caldevex.market.client.download.DownloadUtil;
import com.caldevex.market.client.download.tasker.DownloadManager;
import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.load.AppDetailDE;
import com.caldevex.market.client.load.DataEngine;
import com.caldevex.market.client.ui.AppDetailActivity;
import com.caldevex.market.client.ui.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps shared by the download, install and 管理 tests: the host's packages and package broadcasts,
 * restarts of the app's managers, stored downloads and the 管理 screens.
 */
public abstract class ManageTestBase extends MarketTestBase {

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** As waitFor, and lets the main looper's clock run, for what the app posts with a delay. */
	protected static void waitUntil(final Callable<Boolean> condition) throws Exception {
		waitFor(() -> {
			// Each round moves the main looper's clock 50 ms ahead, so messages posted with a
			// delay run too; a plain idle would leave them queued.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.call();
		});
	}

	/** Installs a package with a launcher activity on the host. */
	protected static void installPackage(String pkg, String label, int versionCode, boolean system) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionCode = versionCode;
		pi.versionName = versionCode + ".0";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		// FLAG_SYSTEM is the flag Android sets on preinstalled apps; without it the package looks
		// user-installed.
		pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		ShadowPackageManager pm = shadowOf(app().getPackageManager());
		pm.installPackage(pi);
		// A Main activity with a MAIN/LAUNCHER filter gives the package a launch intent, as
		// getLaunchIntentForPackage in Util.apkRun needs.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
	}

	/** The host's package broadcast (Intent.ACTION_PACKAGE_ADDED, ...) for a package. */
	protected static void packageBroadcast(String action, String pkg) {
		app().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
		// Robolectric delivers the broadcast to registered receivers on the main looper, so idling
		// is what makes them run before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts AppManager afresh, as the application does at start, so it finds the packages installed now. */
	protected static void restartAppManager() throws Exception {
		// the first start's update check runs first, on its empty list
		shadowOf(Looper.getMainLooper()).idle();
		// The private singleton is cleared by reflection so that the following initAppManager
		// starts from no instance and scans the packages installed now.
		Field f = AppManager.class.getDeclaredField("sAppManager");
		f.setAccessible(true);
		f.set(null, null);
		AppManager.initAppManager(app());
		// The new manager's loading is posted to the application's handler thread; idling that
		// thread finishes it before the caller asserts.
		idleHandlerThread();
	}

	/** Starts DownloadManager afresh, as the application does at start, so it loads the stored downloads. */
	protected static void restartDownloadManager() {
		// The old instance is shut down first; initDM then posts the load of stored downloads to
		// the handler thread, and the idle runs it to the end.
		DownloadManager.getInstance().shutdown();
		DownloadManager.initDM(app());
		idleHandlerThread();
	}

	/** The stand-in's softdetail answer for an app id. */
	protected static JSONObject softdetail(String id) throws Exception {
		// The request goes through the JVM HTTP proxy that MarketTestBase points at the
		// MarketServer, so the host name is never resolved and the server answers.
		InputStream in = new URL("http://www.market.example/client/query.asp?command=softdetail&id=" + id).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// All bytes are collected until read returns -1 and decoded only once, so a UTF-8
		// character split across two reads stays whole.
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		in.close();
		return new JSONObject(out.toString("UTF-8"));
	}

	/** The app as a list gives it to the detail page or the download, parsed by the app's AppDetailDE. */
	protected static AppInfo appInfo(String id) throws Exception {
		// The listener is empty because no network load runs: requestSuccess is fed the JSON text
		// directly, and mAppInfo is read right after it returns.
		AppDetailDE de = new AppDetailDE(new DataEngine.LoadDataListener() {
			public void loadDataSuccess(DataEngine sender) {
			}

			public void loadDataFailure(DataEngine sender, int errorCode) {
			}
		});
		de.requestSuccess(softdetail(id).toString());
		return de.mAppInfo;
	}

	/** Stores a download of the app as a restart finds it: its status, and bytes already in its file. */
	protected static Download storeDownload(String id, int status, int bytes) throws Exception {
		AppInfo app = appInfo(id);
		Download down = new Download();
		down.setAppId(app.getAppId());
		down.setTitle(app.app_name);
		down.setIcon(app.app_icon);
		down.setUrl(app.app_url);
		down.setFilePackage(app.app_package);
		down.setFileVCode(app.app_vcode);
		down.setFileVersion(app.app_version);
		down.setFilePath(DownloadManager.getDownloadCachePath() + "/" + app.app_filename);
		// app_file_size is parsed and multiplied by 1024 for the byte size. For example, "2048"
		// gives 2097152.
		down.setFileSize(Long.parseLong(app.app_file_size) * 1024);
		down.setOffset(bytes);
		down.setStatus(status);
		// The file gets exactly as many bytes as the stored offset, so its length and the offset
		// agree.
		FileOutputStream out = new FileOutputStream(down.getFilePath());
		out.write(new byte[bytes]);
		out.close();
		// Only the database row is written; the running DownloadManager does not see it until
		// restartDownloadManager loads the stored downloads.
		DownloadUtil.insert(app(), down);
		return down;
	}

	/** The detail page opened from a list with the app id, as the rows and the notification open it, once loaded. */
	protected static AppDetailActivity detail(String id) throws Exception {
		return detailPage(id).get();
	}

	/** As detail, with the page's lifecycle at hand. */
	protected static ActivityController<AppDetailActivity> detailPage(String id) throws Exception {
		AppInfo info = new AppInfo();
		info.app_id = id;
		// Only app_id is filled in; the page fetches the other details itself, as the wait below
		// shows.
		Intent intent = new Intent(app(), AppDetailActivity.class).putExtra("from", 0).putExtra("appInfo", info);
		ActivityController<AppDetailActivity> page = Robolectric.buildActivity(AppDetailActivity.class, intent).setup();
		final AppDetailActivity detail = page.get();
		// The load counts as finished when the center ViewFlipper shows child 2.
		waitUntil(() -> ((ViewFlipper) detail.findViewById(R.id.va_center_area)).getDisplayedChild() == 2);
		return page;
	}

	/** Opens the 管理 tab of the launcher activity and clicks a row; returns the screen it starts. */
	protected static Activity openManage(int rowId) throws Exception {
		MainActivity main = launch(MainActivity.class);
		// Tab 2 is selected and the looper idled so that the 管理 fragment has built its rows before
		// the click.
		main.getSupportActionBar().getTabAt(2).select();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(rowId).performClick();
		// Under Robolectric the click only records the started intent; start builds that activity
		// for real.
		return start(shadowOf(main).getNextStartedActivity());
	}

	/** Builds and shows the activity an intent of the app names, as the system would. */
	protected static Activity start(Intent intent) throws Exception {
		// The class comes from the intent's explicit component; an intent without one has a null
		// component and fails here.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the app to start an activity with this action, skipping others; returns its intent. */
	protected static Intent waitStarted(final String action) throws Exception {
		final Intent[] found = new Intent[1];
		waitUntil(() -> {
			// Started intents are drained in order and those with other actions are discarded; the
			// loop stops at the first match. Discarded intents are no longer there for later
			// calls.
			for (Intent i; found[0] == null && (i = shadowOf(app()).getNextStartedActivity()) != null;) {
				if (action.equals(i.getAction())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Both the download's record and its file are gone. */
	protected static boolean gone(Download down) {
		// Both must hold: a surviving row or a leftover file each make the result false.
		return DownloadUtil.downloadFromAppId(app(), down.getAppId()) == null && !new File(down.getFilePath()).exists();
	}
}
