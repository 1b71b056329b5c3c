/*
 * Fetches one app's full details by id and turns the JSON reply into an AppInfo for the listener.
 * loadData builds the softdetail query URL and starts an HttpLoadTask with this engine as its
 * listener. The task answers through requestSuccess or requestFailure, which set resCode and then
 * call back the delegate. A listener reads mAppInfo only after loadDataSuccess, because it is
 * rebuilt on each reply and set to null after a parse error.
 */
package com.caldevex.market.client.load;

import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.load.http.HttpLoadListener;
import com.caldevex.market.client.load.http.HttpLoadTask;
import com.caldevex.market.client.util.UMengUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppDetailDE extends DataEngine implements HttpLoadListener{
	private String strResult;
	public AppInfo mAppInfo;
	
	public AppDetailDE(LoadDataListener l) {
		super(l);
	}

	@Override
	public void loadData(HashMap<String, String> request) {
		super.loadData(request);
		// The id is appended as given, so a missing key puts the text null into the URL.
		String strID=request.get("id");
		String 	url = "http://www.market.example/client/query.asp?command=softdetail&id=";
		StringBuilder sbUrl = new StringBuilder(
				url);
		sbUrl.append(strID);
	
		HttpLoadTask requestTask = new HttpLoadTask(this);
		requestTask.execute(sbUrl.toString(), null, strResult);
		UMengUtil.requestUrl(sbUrl.toString());		
	}

	@Override
	public void requestSuccess(String strJsonData) {
		// A fresh object replaces any earlier result before parsing, so a non-200 reply leaves
		// mAppInfo empty instead of holding the previous app.
		mAppInfo = new AppInfo();
		try {
			jsonObject = new JSONObject(strJsonData);
			String code = jsonObject.getString("code");
			// Only a code of "200" fills mAppInfo. Every key read below must exist, or getString
			// throws and the JSON-error branch runs.
			if (code.equalsIgnoreCase("200")) {
				mAppInfo = new AppInfo();
				mAppInfo.app_id = jsonObject.getString("app_id");			
				mAppInfo.app_icon = jsonObject.getString("app_iconimg");
				mAppInfo.app_name = jsonObject.getString("app_gameName");
				
				mAppInfo.app_author = jsonObject.getString("app_developid");
				mAppInfo.app_file_size = jsonObject.getString("app_filesize"); 
				mAppInfo.app_version = jsonObject.getString("app_verion");
				mAppInfo.app_description = jsonObject.getString("app_gameNotes");
				mAppInfo.app_url = jsonObject.getString("app_url"); 
				mAppInfo.app_download_count = jsonObject.getString("app_downNumber");
				mAppInfo.app_picture_count = jsonObject.getString("app_picture_count");				
				mAppInfo.app_rated = jsonObject.getString("app_feng");
				mAppInfo.app_rated_count = jsonObject.getString("app_CommentNumber");
				mAppInfo.app_vcode = jsonObject.getString("app_vcode");
				mAppInfo.app_package = jsonObject.getString("app_package");
				mAppInfo.app_filemd5 = jsonObject.getString("app_md5");
				mAppInfo.app_filename =jsonObject.getString("app_filename");
				mAppInfo.app_pictures=new ArrayList();
				// Screenshots are read only when the picture count is not the string "0". With
				// "0", app_pictures stays an empty list; with a nonzero count but no app_picture
				// array, the whole parse fails.
				if(!mAppInfo.app_picture_count.equals("0"))
				{
				JSONArray	preScreen=jsonObject.getJSONArray("app_picture");

				int	nCount = preScreen.length();		
				// Each element is an object whose picture field holds one screenshot URL, and the
				// URLs are kept in server order.
				for ( int i = 0; i < nCount; i ++ ){  			
					String strUrl = preScreen.getJSONObject(i).getString("picture");							
					mAppInfo.app_pictures.add(strUrl);
				}				
				}
				
				
				resCode = REQUEST_SUCCESS;
				delegate.loadDataSuccess(this);
			} else {
				// any other code is a failure
				resCode = ERROR_CODE_ERROR;
				delegate.loadDataFailure(this, resCode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			resCode = ERROR_JSON_FORMAT;
			delegate.loadDataFailure(this, resCode);
			// This runs after the listener returns, so during the failure callback mAppInfo may
			// still hold a partly filled object; only afterwards is it null.
			mAppInfo = null;
		}
	}

	@Override
	public void requestFailure() {
		// A network failure leaves mAppInfo as it was after any earlier reply.
		resCode = ERROR_NETWORK;
		delegate.loadDataFailure(this, resCode);
	}


	
}
