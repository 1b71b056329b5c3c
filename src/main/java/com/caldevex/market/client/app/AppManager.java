/*
 * Keeps an in-memory cache of installed non-system apps, as a map keyed by package and a list, and
 * mirrors it into the apps table through AppProvider. initAppManager creates the single instance
 * and posts LoadAppThread to the application's main handler thread. That loader fills the cache
 * from the table, or scans installed packages when the table is empty, and then asks UpdateManager
 * on the main looper to load update info. Package added, updated and removed calls change the
 * cache and the table under the object lock, then notify the registered listeners. isAppExist
 * compares each cached entry's installed and newest version codes.
 */
package com.caldevex.market.client.app;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.caldevex.market.client.PlayApplication;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AppManager {
	public static String  TAG = "AppManager"; //$NON-NLS-1$
	/**
	 * Return values of isAppExist, which AppHelper compares against.
	 */
	public static int APP_NOEXIST= 0;
	public static int APP_EXIST = 1;
	public static int APP_UPDATE = 2;
	private HashMap<String, AppEntry> mEntryMap;
	private List<AppEntry> mEntries;
	/**
	 * Static, and set by the constructor, which initAppManager calls only once.
	 */
	private static Context mContext;	
	private static AppManager sAppManager = null;
	/**
	 * Creates the instance lazily; later calls keep the first instance and ignore their context.
	 */
	public static AppManager initAppManager(Context context){
		if(sAppManager == null){
			sAppManager = new AppManager(context);
		}
		return sAppManager;
	}
	private AppManager(Context context){
		mContext = context;
		mEntryMap = new HashMap<String, AppEntry>();
		mEntries = new ArrayList<AppEntry>();
		PlayApplication app = (PlayApplication) context.getApplicationContext();
		// LoadAppThread is posted as a Runnable, so its run method executes on the looper of the
		// application's main handler thread instead of starting a new thread.
		Handler h = new Handler(app.getMainHandlerThread().getLooper());
		h.post(new LoadAppThread());
	}
    public static AppManager getInstance(){
    	return sAppManager;
    }

	/**
	 * Installed version code 3 with a newest version code of 5 gives APP_UPDATE; equal or lower
	 * gives APP_EXIST; a package not in the map gives APP_NOEXIST.
	 */
	public synchronized int isAppExist(String pkgName){
		int exist = APP_NOEXIST;
		if(mEntryMap.containsKey(pkgName)){
			AppEntry info = mEntryMap.get(pkgName);
			if(info.getFileNewVCode() > info.getFileVCode()){
				exist = APP_UPDATE;
			}else{
				exist = APP_EXIST;
			}
		}
		return exist;
	}
	/**
	 * Builds an insert into the apps table that carries every column of the entry except _id,
	 * which the database assigns.
	 */
	public ContentProviderOperation getOp(AppEntry desc){
		return ContentProviderOperation.newInsert(AppProvider.APP_CONTENT_URI)
		.withValue(AppTable.COLUMN_TITLE, desc.getTitle())
		.withValue(AppTable.COLUMN_ICON, desc.getIconData())
		.withValue(AppTable.COLUMN_APPID, desc.getAppId())
		.withValue(AppTable.COLUMN_FILEPATH, desc.getFilePath())
		.withValue(AppTable.COLUMN_FILEPACKAGE, desc.getFilePackage())
		.withValue(AppTable.COLUMN_FILEVCODE, desc.getFileVCode())
		.withValue(AppTable.COLUMN_FILEVERSION, desc.getFileVersion())
		.withValue(AppTable.COLUMN_FILENEWVCODE, desc.getFileNewVCode())
		.withValue(AppTable.COLUMN_FILENEWVERSION, desc.getFileNewVersion())
		.withValue(AppTable.COLUMN_FILESIZE, desc.getFileSize())
		.withValue(AppTable.COLUMN_NEWFILESIZE, desc.getNewFilesize())
		.withValue(AppTable.COLUMN_DOWNFILENAME, desc.getDownloadFileName())
		.withValue(AppTable.COLUMN_UPDATEURL, desc.getUpdateUrl())
		.withValue(AppTable.COLUMN_ICONURL, desc.getIconUrl())
		.build();
	}
	/**
	 * A copy, taken under the lock that the loader and the package broadcasts change the cache
	 * under, so callers may iterate it on any thread.
	 */
	public synchronized List<AppEntry> getEntries() {
		return new ArrayList<AppEntry>(mEntries);
	}
	/**
	 * Replaces the list reference but leaves the map untouched, so the loader fills the map in its
	 * own step afterwards.
	 */
	public synchronized void setEntries(List<AppEntry> mEntries) {
		this.mEntries = mEntries;
	}
	/**
	 * The cache and table change first and the listeners run afterwards on the caller's thread, so
	 * a listener that calls isAppExist already sees the new state.
	 */
	public void removePackage(String pkgname){
		removeAppInfo(pkgname);
		notifyRemove(pkgname);
	}
	public void addPackage(String pkgname){
		updateAppInfo(pkgname);
		notifyAdd(pkgname);
	}
	public void updatePackage(String pkgname){
		updateAppInfo(pkgname) ;
		notifyUpdate(pkgname);
	}
	/**
	 * Reads the package again from PackageManager and skips system apps. The table row is updated,
	 * and if AppUtil.update returns zero or less an insert is tried instead, so first installs and
	 * upgrades share this path. The cached entry for the package is then swapped for the new one
	 * in both the list and the map. A package that has already gone raises NameNotFoundException,
	 * which is only printed.
	 */
	private synchronized void updateAppInfo(String pkgname){
		try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(pkgname, 0);
			if((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0){//非系统预装程序
				AppEntry info = new AppEntry(mContext, pi);
				if(0 >= AppUtil.update(mContext, info)){
					if(0 <= AppUtil.insert(mContext, info)){
						Log.i(TAG, info.toString());
					}
				}
				
				if(mEntryMap.containsKey(info.getFilePackage())){
					AppEntry oinfo = mEntryMap.get(info.getFilePackage());
					mEntries.remove(oinfo);
					mEntries.add(info);
					mEntryMap.put(info.getFilePackage(), info);
				}else{
					mEntryMap.put(info.getFilePackage(), info);
					mEntries.add(info);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	private synchronized boolean removeAppInfo(String pkgname){
		// Returns false, and deletes no table row, when the package was never cached.
		AppEntry info = mEntryMap.remove(pkgname);
		if(info != null){
			mEntries.remove(info);
			AppUtil.delete(mContext, info);
			return true;
		}
		return false;
	}
	
	/**
	 * Remembers the last configuration and density; applyNewConfig returns true only when the
	 * density, locale, UI mode or screen layout has changed. On the first call mLastDensity is 0,
	 * so any nonzero density counts as a change.
	 */
	public static class InterestingConfigChanges {
	    final Configuration mLastConfiguration = new Configuration();
	    int mLastDensity;
	    boolean applyNewConfig(Resources res) {
	        // updateFrom also copies the new values in, so the next call compares against this
	        // configuration.
	        int configChanges = mLastConfiguration.updateFrom(res.getConfiguration());
	        boolean densityChanged = mLastDensity != res.getDisplayMetrics().densityDpi;
	        if (densityChanged || (configChanges&(ActivityInfo.CONFIG_LOCALE
	                |ActivityInfo.CONFIG_UI_MODE|ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
	            mLastDensity = res.getDisplayMetrics().densityDpi;
	            return true;
	        }
	        return false;
	    }
	}
	public class LoadAppThread extends Thread {
        PackageManager mPm;
		
		public LoadAppThread(){
			mPm = mContext.getPackageManager();
		}
		
		/**
		 * Database rows take priority: any rows returned by AppUtil.loadAllApp become the cache,
		 * and only an empty result starts the PackageManager scan.
		 */
		public void run() {
			List<AppEntry> entries = AppUtil.loadAllApp(mContext);
			setEntries(entries);
			if(entries.size() <= 0){
				loadFromLocal();
			}else{
				// The map is filled under the same lock that isAppExist and the package-change
				// methods use.
				synchronized (AppManager.this) {
					for (AppEntry entry : entries) {
						mEntryMap.put(entry.getFilePackage(), entry);
					}
				}
			}
			// Update info is requested on the main looper only after the cache has been filled.
			Handler handler = new Handler(Looper.getMainLooper());
		    handler.post(new Runnable(){
				public void run() {
					UpdateManager.getInstance().loadUpdateInfos(mContext);
				}
		    });
		}

		public void loadFromLocal(){
			// Lowers the priority of the thread running this code, which is the handler thread the
			// constructor posted to.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			List<PackageInfo> packs = mPm.getInstalledPackages(0);
            if (packs == null) {
            	packs = new ArrayList<PackageInfo>();
            }
            String pkg = mContext.getPackageName();
            for (int i=0; i<packs.size(); i++) {
                PackageInfo p = packs.get(i);
                if((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0){//非系统预装程序
                	AppEntry info = new AppEntry(mContext, p);
                	// Leaves this app's own package out of the cache, comparing names without
                	// regard to case.
                	if(!pkg.equalsIgnoreCase(info.getFilePackage())){
                		synchronized (AppManager.this) {
                			mEntryMap.put(info.getFilePackage(), info);
                			mEntries.add(info);
                		}
                	}
                }
            }
            // Entries are sorted by title before the batch insert, so _id values follow
            // alphabetical order. With no entries, no batch is sent. Batch failures are only
            // logged, and the in-memory cache stays filled. The batch works on a sorted copy, so
            // a package broadcast meanwhile doesn't shift the entries against their results.
            List<AppEntry> sorted;
            synchronized (AppManager.this) {
            	Collections.sort(mEntries, ALPHA_COMPARATOR);
            	sorted = new ArrayList<AppEntry>(mEntries);
            }
            final int N = sorted.size();
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            for(int i = 0;i < N;i++){
            	ops.add(getOp(sorted.get(i)));
            }
            if(ops.size() > 0){
            	try {
					ContentProviderResult[] results = mContext.getContentResolver().applyBatch(AppProvider.AUTHORITY, ops);
					// Each entry keeps its new row id, so later updates and deletes find the row.
					for (int i = 0; i < results.length; i++) {
						sorted.get(i).setId(ContentUris.parseId(results[i].uri));
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				} catch (OperationApplicationException e) {
					e.printStackTrace();
				}
            }
		}
	}
    public static final Comparator<AppEntry> ALPHA_COMPARATOR = new Comparator<AppEntry>() {
        // The Collator follows the default locale, so titles sort by that locale's rules rather
        // than by character code.
        private final Collator sCollator = Collator.getInstance();
        public int compare(AppEntry object1, AppEntry object2) {
            return sCollator.compare(object1.getTitle(), object2.getTitle());
        }
    };
    public interface OnAppChangedListener{
    	public void onAppAdded(String packagename);
    	public void onAppRemoved(String packagename);
    	public void onAppUpdated(String packagename);
    }
    /**
     * addListener skips a listener that is already present, so each listener is called once per
     * change.
     */
    private List<OnAppChangedListener> mListeners = new ArrayList<OnAppChangedListener>();
    public void addListener(OnAppChangedListener l){
    	if(!mListeners.contains(l)){
    		mListeners.add(l);
    	}
    }
    public void removeListener(OnAppChangedListener l){
    	mListeners.remove(l);
    }
    private void notifyAdd(String pkg){
    	for(OnAppChangedListener l : mListeners){
    		l.onAppAdded(pkg);
    	}
    }
    private void notifyRemove(String pkg){
    	for(OnAppChangedListener l : mListeners){
    		l.onAppRemoved(pkg);
    	}
    }
    private void notifyUpdate(String pkg){
    	for(OnAppChangedListener l : mListeners){
    		l.onAppUpdated(pkg);
    	}
    }
}
