/*
 * Singleton that asks the server for update info on the packages AppManager lists, in requests of
 * up to ten packages each. It counts the replies down, and when the last one has arrived it keeps
 * the highest newer version for each package. It copies that version into the in-memory AppEntry
 * objects and writes it to the provider in one batch. requestCount, mUpdateInfos and mContext are
 * shared across the callbacks of one round. A round ends only when every request has called back,
 * whether with success or with failure.
 */
package com.caldevex.market.client.app;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.caldevex.market.client.entity.UpdateInfo;
import com.caldevex.market.client.load.DataEngine;
import com.caldevex.market.client.load.ListUpdateInfoDE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用更新
 *
 */
public final class UpdateManager implements DataEngine.LoadDataListener {
    /**
     * Number of requests still waiting for a callback; it is set in loadUpdateInfos and lowered by
     * one per callback.
     */
    private int requestCount;
    private static UpdateManager sInstance;
    private List<UpdateInfo> mUpdateInfos = new ArrayList<UpdateInfo>();
    private Context mContext;

    public static UpdateManager getInstance() {
        if (sInstance == null) {
            sInstance = new UpdateManager();
        }

        return sInstance;
    }

    private UpdateManager() {

    }

    /**
     * 加载更新数据
     *
     * @param context
     */
    public void loadUpdateInfos(Context context) {
        // The application context is kept rather than the caller's, and it is cleared after a
        // round's database write.
        mContext = context.getApplicationContext();
        List<AppEntry> appEntries = AppManager.getInstance().getEntries();
        // With no entries, no request is sent and requestCount is left as it was.
        if (appEntries == null || appEntries.isEmpty()) {
            return;
        }

        // Batches are built from a copy, so the list being walked stays fixed.
        List<AppEntry> newAppEntries = new ArrayList<AppEntry>(appEntries);

        // one request per 10 packages, rounded up: 23 packages give (23 + 9) / 10 = 3 requests
        requestCount = (newAppEntries.size() + 9) / 10;

        StringBuilder packageList = new StringBuilder();
        // The index starts at 1 so that index % 10 == 0 falls on the 10th, 20th and later
        // packages, each of which ends a batch.
        for (int index = 1; index <= newAppEntries.size(); index++) {
            AppEntry appEntry = newAppEntries.get(index - 1);
            packageList.append(appEntry.getFilePackage()).append("|");

            if (index % 10 == 0) {
                // Drops the trailing separator, so "a|b|" is sent as "a|b".
                if (packageList.length() > 1) {
                    packageList.deleteCharAt(packageList.length() - 1);
                }
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("packages", packageList.toString());
                // Each batch gets its own ListUpdateInfoDE, with this object as the listener that
                // receives its callback.
                new ListUpdateInfoDE(this).loadData(params);
                packageList = new StringBuilder();
            }
        }

        // Sends the leftover 1 to 9 packages: 23 packages give batches of 10, 10 and 3, which
        // matches requestCount 3, while 20 packages leave nothing here and match 2.
        if (packageList.length() > 1) {
            packageList.deleteCharAt(packageList.length() - 1);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("packages", packageList.toString());
            new ListUpdateInfoDE(this).loadData(params);
        }
    }

    @Override
    public void loadDataSuccess(DataEngine engine) {
        ListUpdateInfoDE updateInfoDE = (ListUpdateInfoDE) engine;
        // Null results add nothing, but the reply still counts down below.
        List<UpdateInfo> infos = updateInfoDE.results;
        if (infos != null) {
            mUpdateInfos.addAll(infos);
        }

        requestCount--;
        if (requestCount == 0) {
            handleAllRequestDone();
        }
    }

    @Override
    public void loadDataFailure(DataEngine engine, int error) {
        // A failure counts down the same way as a success, so one failed batch does not stop the
        // round from finishing.
        requestCount--;
        if (requestCount == 0) {
            handleAllRequestDone();
        }
    }

    private void handleAllRequestDone() {
        // When no reply carried data, nothing is written and mContext keeps its value.
        if (!mUpdateInfos.isEmpty()) {
            findoutUpdates();
        }
    }

    private void findoutUpdates() {
        Map<String, AppEntry> tempAppMap = new HashMap<String, AppEntry>();
        List<AppEntry> appEntries = AppManager.getInstance().getEntries();
        for (AppEntry appEntry : appEntries) {
            // Entries are keyed by package; if two entries share a package, the later one wins.
            tempAppMap.put(appEntry.getFilePackage(), appEntry);
        }

        Map<AppEntry, UpdateInfo> finalResult = new HashMap<AppEntry, UpdateInfo>();
        for (UpdateInfo updateInfo : mUpdateInfos) {
            // Replies for packages that are not in the current entries are ignored.
            AppEntry appEntry = tempAppMap.get(updateInfo.appPackage);
            if (appEntry == null) {
                continue;
            }

            // Only codes strictly above the installed one count, and the highest of these wins:
            // with installed 5 and replies of 7 then 6, version 7 is kept, and the entry is
            // refreshed from the winner each time.
            if (updateInfo.appVersionCode > appEntry.getFileVCode()) {
                UpdateInfo oldUpdateInfo = finalResult.get(appEntry);
                if (oldUpdateInfo == null) {
                    finalResult.put(appEntry, updateInfo);
                } else if (updateInfo.appVersionCode > oldUpdateInfo.appVersionCode) {
                    finalResult.put(appEntry, updateInfo);
                }

                // set new version data to AppEntry
                updateInfo = finalResult.get(appEntry);
                appEntry.setFileNewVCode(updateInfo.appVersionCode);
                appEntry.setFileNewVersion(updateInfo.appVersion);
                appEntry.setUpdateUrl(updateInfo.appUrl);
                // A non-numeric appId throws NumberFormatException here.
                appEntry.setAppId(Integer.parseInt(updateInfo.appId));
                appEntry.setDownloadFileName(updateInfo.appFilename);
                appEntry.setNewFilesize(updateInfo.appFilesize);
                appEntry.setIconUrl(updateInfo.appIcon != null ? updateInfo.appIcon
                        : "");
            }
        }

        // The database is written from finalResult, and the entries changed above carry the same
        // values in memory.
        updateVersionToDB(finalResult);
        mUpdateInfos.clear();
        // a new list, not null: a later round adds its replies to it
        mUpdateInfos = new ArrayList<UpdateInfo>();
    }

    private void updateVersionToDB(Map<AppEntry, UpdateInfo> finalResult) {
        ArrayList<ContentProviderOperation> cpoList = new ArrayList<ContentProviderOperation>();
        for (AppEntry appEntry : finalResult.keySet()) {
            UpdateInfo updateInfo = finalResult.get(appEntry);
            // Each row is found by the entry's stored id, appended to the id URI.
            Uri uri = Uri.withAppendedPath(AppProvider.APP_CONTENT_ID_URI,
                    String.valueOf(appEntry.getId()));
            ContentProviderOperation cpo = ContentProviderOperation
                    .newUpdate(uri)
                    .withValue("filenewvcode",
                            updateInfo.appVersionCode)
                    .withValue("filenewversion",
                            updateInfo.appVersion)
                    .withValue("updateurl",
                            updateInfo.appUrl)
                    .withValue("filenewsize",
                            updateInfo.appFilesize)
                    .withValue("downfilename",
                            updateInfo.appFilename)
                    .withValue("appid", updateInfo.appId)
                    .withValue("iconurl", updateInfo.appIcon)
                    .build();

            cpoList.add(cpo);
        }

        // All updates go to the provider in a single applyBatch call; errors are only printed.
        if (!cpoList.isEmpty()) {
            try {
                mContext.getContentResolver().applyBatch(
                        AppProvider.AUTHORITY, cpoList);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
        mContext = null;
    }
}
