/*
 * Loads the apps of one subject page by page: loadData takes the subject "id" and the starting
 * "pageno", and genRequestUrl rebuilds the URL from those fields on every call. Code-200 pages
 * with items are parsed into AppInfo entries, appended to mDataList, and advance mCurPage, so
 * loadNextPage fetches the following page. hasMorePage compares the accumulated count with the
 * server total. mIsLoading marks the span between a request and its callback.
 */
package com.caldevex.market.client.load;

import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.load.http.HttpLoadListener;
import com.caldevex.market.client.load.http.HttpLoadTask;
import com.caldevex.market.client.util.Log;
import com.caldevex.market.client.util.UMengUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectListDE extends DataEngine implements HttpLoadListener{

	public static final String TAG = "SubjectListDE";
	private String mId;
	private int mPageSize = 20;
	private int mCurPage;
	private String strResult;
	private boolean isFirstPage;
	private int mAmount = 0;
	public ArrayList<AppInfo> mDataList = new ArrayList<AppInfo>();
	
	public SubjectListDE(LoadDataListener delegate) {
		super(delegate);
	}

	@Override
	public void loadData(HashMap<String, String> request) {
		super.loadData(request);
		
		mIsLoading = true;
		
		mId = request.get("id");
		
		String strPageNo = request.get("pageno");
		// pageno must be a decimal integer; Integer.parseInt throws otherwise, before any request
		// is sent.
		mCurPage = Integer.parseInt(strPageNo);
		isFirstPage = true;
				
		String url = genRequestUrl();
		Log.v(TAG, url);
		
		HttpLoadTask requestTask = new HttpLoadTask(this);
		requestTask.execute(url, null, strResult);
	}
	
	public void loadNextPage(){
		mIsLoading = true;
		
		String url = genRequestUrl();
		Log.v(TAG, url);
		
		HttpLoadTask requestTask = new HttpLoadTask(this);
		requestTask.execute(url, null, strResult);
	}
	
	private String genRequestUrl() {
		String url = "http://www.market.example/client/query.asp?command=subject_list&id=";
		StringBuilder sbUrl = new StringBuilder(url).append(mId);
		sbUrl.append("&pageno=" + mCurPage);				
		sbUrl.append("&pagesize=" + mPageSize);
		
		UMengUtil.requestUrl(sbUrl.toString());
		
		return sbUrl.toString();
	}
	
	/**
	 * Stays true until a code-200 response; after that, with amount 30 and pages of 20, it is true
	 * at 20 items and false at 30.
	 */
	public boolean hasMorePage() {
		
		boolean hasMore = true;
		
		if (!isFirstPage){
			int loadedItem = mDataList.size();
			if (loadedItem >= mAmount)
				hasMore = false;
		}
		
		return hasMore;
	}

	@Override
	public void requestSuccess(String strJsonData) {
		mIsLoading = false;
		try{
			
			jsonObject = new JSONObject(strJsonData);
			String code = jsonObject.getString("code");
			String amount = jsonObject.getString("amount");
			// amount is kept both as text for the "0" test and as an int for hasMorePage; a
			// non-numeric value throws and takes the JSON failure path.
			mAmount = jsonObject.getInt("amount");
			Log.v(TAG, "amount:" + mAmount);
			
			if(code.equalsIgnoreCase("200")&&!amount.equalsIgnoreCase("0"))
			{
				ArrayList<AppInfo> appInfo = new ArrayList<AppInfo>();
				EnumJsonData(jsonObject, appInfo);
				
				mDataList.addAll(appInfo);
				
				// Only a page that delivered items moves the page number, so a zero amount or a
				// failure leaves loadNextPage on the same page.
				++mCurPage;
			}
			
			// A code-200 reply ends the first-page state even when it carried no items, which lets
			// hasMorePage report false for an empty subject, since 0 >= 0.
			if (code.equalsIgnoreCase("200")){
				isFirstPage = false;
			}
			
			delegate.loadDataSuccess(this);		  
			
		} catch (JSONException e) {
			e.printStackTrace();
			delegate.loadDataFailure(this, ERROR_JSON_FORMAT);
		}		
	}

	@Override
	public void requestFailure() {
		mIsLoading = false;
		resCode = ERROR_NETWORK;
		
		delegate.loadDataFailure(this, resCode);
	}
	
	/**
	 * Reads only the listing fields; version, description and pictures keep their AppInfo
	 * defaults.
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
			app.app_download_count = object.getString("app_downNumber");
			app.app_file_size = object.getString("app_filesize");
			app.app_vcode = object.getString("app_vcode");
			app.app_package = object.getString("app_package");
			app.app_file_size = object.getString("app_filesize");
			app.app_filename = object.getString("app_filename");
			app.app_url = object.getString("app_url");
			data.add(app);
		}
	}
}
