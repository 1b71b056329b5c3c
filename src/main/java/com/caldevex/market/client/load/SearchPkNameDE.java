/*
 * Looks up one app by package name: loadData builds a search query with the URL-encoded name and
 * starts an HttpLoadTask that calls back into requestSuccess or requestFailure on this object. A
 * successful response is parsed into AppInfo records by EnumJsonData. filterResult then keeps only
 * the record with the highest app_vcode and stores it in mAppInfo before the delegate is told.
 * Both callbacks clear mIsLoading and report the outcome to the LoadDataListener given to the
 * constructor.
 */
package com.caldevex.market.client.load;

import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.load.http.HttpLoadListener;
import com.caldevex.market.client.load.http.HttpLoadTask;
import com.caldevex.market.client.util.UMengUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchPkNameDE extends DataEngine implements HttpLoadListener {

	private String strResult;
	
	/**
	 * Result of the last successful response, read by the delegate inside loadDataSuccess; it is
	 * null when the server returned no apps or a non-200 code.
	 */
	public AppInfo mAppInfo;
	
	public SearchPkNameDE(LoadDataListener delegate) {
		super(delegate);
	}

	@Override
	public void loadData(HashMap<String, String> request) {
		super.loadData(request);
		
		String packageName = request.get("packagename");
		String url = "http://www.market.example/client/query.asp?command=searchpkg&key=%s&pageno=1&pagesize=50";
		
		String encodeName = packageName;
		try {
			// The name is encoded as gb2312 for the query string; if that charset is unavailable,
			// the raw package name is used unchanged.
			encodeName = URLEncoder.encode(packageName, "gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String requestUrl = String.format(url, encodeName);  
		
		HttpLoadTask requestTask = new HttpLoadTask(this);
		requestTask.execute(requestUrl, null, strResult);
		
		UMengUtil.requestUrl(requestUrl);
	}

	@Override
	public void requestSuccess(String strJsonData) {
		
		mIsLoading = false;		
		try{
			List<AppInfo> dataList = new ArrayList<AppInfo>();
			jsonObject = new JSONObject(strJsonData);
			String code = jsonObject.getString("code");
			String amount = jsonObject.getString("amount");
			// Apps are read only for code 200 with a nonzero amount; otherwise dataList stays
			// empty and mAppInfo becomes null, yet the delegate still receives loadDataSuccess.
			if(code.equalsIgnoreCase("200")&&!amount.equalsIgnoreCase("0"))
			{
				ArrayList<AppInfo> appInfo = new ArrayList<AppInfo>();
				EnumJsonData(jsonObject, appInfo);
				
				dataList.addAll(appInfo);
			}
			
			mAppInfo = filterResult(dataList);
			
			delegate.loadDataSuccess(this);		    
		}
		catch (JSONException e) {
			e.printStackTrace();
			delegate.loadDataFailure(this, ERROR_JSON_FORMAT);
		}		
	}

	/**
	 * Sorts the list in place by app_vcode, highest first, and returns the first entry, or null
	 * for a null or empty list. Values compare as integers, not text: vcodes "3", "12", "7" sort
	 * to 12, 7, 3, so the app with 12 wins.
	 */
	private AppInfo filterResult(List<AppInfo> dataList) {
		
		AppInfo appInfo = null;
		
		if (dataList != null && !dataList.isEmpty()){
			
			Collections.sort(dataList, new Comparator<AppInfo>() {

				@Override
				public int compare(AppInfo lhs, AppInfo rhs) {
					// 由高到低排列
					return Integer.valueOf(rhs.app_vcode) - Integer.valueOf(lhs.app_vcode);
				}
			});
			
			appInfo = dataList.get(0);
		}
		
		return appInfo;
	}

	@Override
	public void requestFailure() {
		mIsLoading = false;
		resCode = ERROR_NETWORK;
		delegate.loadDataFailure(this, resCode);
	}
	
	/**
	 * Any required key missing from an app makes getString or getInt throw, which abandons the
	 * whole response and sends requestSuccess down its ERROR_JSON_FORMAT path.
	 */
	private void EnumJsonData(JSONObject jsonObject,ArrayList<AppInfo>data) throws JSONException
	{
		JSONArray arrApps = jsonObject.getJSONArray("apps");
		
		int nAppCount = arrApps.length();
		AppInfo app = null;
		for(int i=0;i<nAppCount;++i)
		{
			app = new AppInfo();
			JSONObject object = arrApps.getJSONObject(i);
			app.app_id = object.getString("app_gameid");
			app.app_icon = object.getString("app_iconimg");
			app.app_name = object.getString("app_gameName");
			app.app_author = object.getString("app_developid");
			app.app_price = object.getString("app_MoneyClassID");
			app.app_rated = object.getString("app_feng");
			app.app_rated_count = String.valueOf(object.getInt("app_CommentNumber"));
			app.app_download_count = object.getString("app_downNumber");
			app.app_vcode = object.getString("app_vcode");
			app.app_version = object.getString("app_verion");
			app.app_package = object.getString("app_package");
			app.app_file_size = object.getString("app_filesize");
			app.app_filename = object.getString("app_filename");
			app.app_filemd5 = object.getString("app_md5");
			app.app_url = object.getString("app_url");
			// app_gamenotes is the only optional field; without it app_description keeps its
			// default.
			if(object.has("app_gamenotes"))
				app.app_description = object.getString("app_gamenotes");
			app.app_picture_count = String.valueOf(object.getInt("app_picture_count"));
			// The picture list is always created, so it is empty rather than null when
			// app_picture_count is 0, and in that case the app_picture array is not read.
			app.app_pictures = new ArrayList<String>();
			if(!app.app_picture_count.equals("0"))
			{
				String strUrl = "";
				JSONArray preScreen = object.getJSONArray("app_picture");
				int nCount = preScreen.length();
				for(int j=0;j<nCount;++j)
				{
					JSONObject sub = preScreen.getJSONObject(j);
					strUrl = sub.getString("picture");
					app.app_pictures.add(strUrl);
				}
			}
			data.add(app);
		}
	}
}
