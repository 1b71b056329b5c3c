/*
 * Sends a list of installed package names to the server and parses the per-app version records it
 * returns into UpdateInfo objects. loadData URL-encodes the packages parameter and starts an
 * HttpLoadTask with this engine as its listener. requestSuccess fills results through parseArrays
 * and parseInfo before calling the listener. A reply with a code other than "200" still goes
 * through loadDataSuccess, so listeners must check resCode.
 */
package com.caldevex.market.client.load;

import com.caldevex.market.client.entity.UpdateInfo;
import com.caldevex.market.client.load.http.HttpLoadListener;
import com.caldevex.market.client.load.http.HttpLoadTask;
import com.caldevex.market.client.util.UMengUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListUpdateInfoDE extends DataEngine implements HttpLoadListener {
    /**
     * Holds null when the apps array is empty, and keeps its previous value after a non-200 reply
     * or a failure.
     */
    public List<UpdateInfo> results;

    public ListUpdateInfoDE(LoadDataListener l) {
        super(l);
    }

    @Override
    public void loadData(HashMap<String, String> parameter) {
        super.loadData(parameter);

        String packages = parameter.get("packages");
        try {
            // packages must be present, because URLEncoder.encode throws NullPointerException on
            // null, which this catch does not handle.
            packages = URLEncoder.encode(packages, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        String url = "http://www.market.example/client/query.asp?command=apps_info&apps=" + packages;
        HttpLoadTask requestTask = new HttpLoadTask(this);
        requestTask.execute(url);
        UMengUtil.requestUrl(url);
    }

    @Override
    public void requestSuccess(String strJsonData) {
        try {
            jsonObject = new JSONObject(strJsonData);
            String code = jsonObject.getString("code");
            if (code.equalsIgnoreCase("200")) {
                resCode = REQUEST_SUCCESS;
                // A "200" reply without an apps array throws here and is reported as a JSON format
                // error.
                JSONArray jsonArray = jsonObject.getJSONArray("apps");
                results = parseArrays(jsonArray);
                delegate.loadDataSuccess(this);
            } else {
                resCode = ERROR_CODE_ERROR;
                delegate.loadDataSuccess(this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            resCode = ERROR_JSON_FORMAT;
            delegate.loadDataFailure(this, resCode);
        }
    }

    @Override
    public void requestFailure() {
        resCode = ERROR_NETWORK;
        delegate.loadDataFailure(this, resCode);
    }

    private List<UpdateInfo> parseArrays(JSONArray jsonArray) {
        // An empty array gives null, not an empty list.
        if (jsonArray == null || jsonArray.length() == 0) return null;
        List<UpdateInfo> ret = new ArrayList<UpdateInfo>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                UpdateInfo info = parseInfo(jsonArray.getJSONObject(i));
                ret.add(info);
            } catch (JSONException ex) {
                ex.printStackTrace();
                continue;
            }
        }
        return ret;
    }

    private UpdateInfo parseInfo(JSONObject jsonObject) throws JSONException {
        UpdateInfo info = new UpdateInfo();

        info.appPackage = jsonObject.getString("app_package");
        // vcode and app_filesize are read as numbers, so a non-numeric value makes this element
        // throw and be skipped.
        info.appVersionCode = jsonObject.getInt("vcode");
        info.appVersion = jsonObject.getString("app_verion");
        info.appUrl = jsonObject.getString("app_url");
        info.appId = jsonObject.getString("app_id");
        info.appFilename = jsonObject.getString("app_filename");
        info.appFilesize = jsonObject.getLong("app_filesize");
        info.appName= jsonObject.getString("app_gameName");

        return info;
    }
}
