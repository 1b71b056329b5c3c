/*
 * Asks the server whether a newer build of the client exists, sending the installed version code,
 * device id, model and SDK level, and parses the reply into an AppInfo. loadData collects the
 * device data, builds the up_date URL and starts an HttpLoadTask with this engine as its listener.
 * requestSuccess or requestFailure then sets resCode and notifies the delegate if one is set.
 * Unlike most sibling engines, every callback here is guarded against a null delegate.
 */
package com.caldevex.market.client.load;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;

import com.caldevex.market.client.entity.AppInfo;
import com.caldevex.market.client.load.http.HttpLoadListener;
import com.caldevex.market.client.load.http.HttpLoadTask;
import com.caldevex.market.client.util.UMengUtil;
import com.caldevex.market.client.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientUpdateDE extends DataEngine implements HttpLoadListener{
	private String strResult;
	public AppInfo mAppInfo;
	
	public ClientUpdateDE(LoadDataListener l) {
		super(l);
	}

	@Override
	public void loadData(HashMap<String, String> request) {
		super.loadData(request);
		Context context;
		// The delegate doubles as the Context source, so it must be non-null and be either a
		// Context or a support Fragment attached to an activity. Otherwise the cast or
		// getActivity() fails before any request goes out.
		if(!(delegate instanceof Context))
			context=((Fragment) delegate).getActivity().getApplicationContext();
		else
			context = (Context) delegate;
		String vcode=""+Util.getVersion(context);
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String temp = null;
        try {
            // A null device id is not encoded and ends up as the text null in the URL. An encoding
            // failure substitutes a fixed string of zeros instead.
            temp = tm.getDeviceId();
            if(temp!=null)
            temp=URLEncoder.encode(temp, "GB2312");
        } catch (UnsupportedEncodingException e1) {
            temp = "000000000000000";
        }
        String imei=temp;
        // Preset so the model field still has a value if GB2312 encoding fails and the empty catch
        // below leaves temp untouched.
        temp = "0000000000000";
        try {
            temp=URLEncoder.encode(Build.MODEL, "GB2312");
        } catch (UnsupportedEncodingException e) {
        }
        String model=temp;
        // SDK_INT gives the API level as a number, for example 19, not the release name.
        String romVer=Build.VERSION.SDK_INT+"";

		String url="http://www.market.example/client/query.asp?command=up_date&vcode=";
		StringBuilder sbUrl = new StringBuilder(url);
		sbUrl.append(vcode);
		sbUrl.append("&imei="+imei);
		sbUrl.append("&mobile="+model);
		sbUrl.append("&rom="+romVer);	
		HttpLoadTask requestTask = new HttpLoadTask(this);
		requestTask.execute(sbUrl.toString(), null, strResult);
		UMengUtil.requestUrl(sbUrl.toString());		
	}

	@Override
	public void requestSuccess(String strJsonData) {
		mAppInfo = new AppInfo();
		try {
			jsonObject = new JSONObject(strJsonData);
			String code = jsonObject.getString("code");
			if (code.equalsIgnoreCase("200")) {
				mAppInfo = new AppInfo();
			
				// The version code is read as a number and turned back into a string, so a
				// non-numeric app_vcode fails the whole parse.
				mAppInfo.app_vcode =jsonObject.getInt("app_vcode")+"";
				mAppInfo.app_url =jsonObject.getString("app_url");
				mAppInfo.app_id = jsonObject.getString("app_id");			
				mAppInfo.app_icon = jsonObject.getString("app_icon");
				mAppInfo.app_name = jsonObject.getString("app_name");					
				mAppInfo.app_author = jsonObject.getString("app_author");
				mAppInfo.app_price = jsonObject.getString("app_price"); 
				mAppInfo.app_rated = jsonObject.getString("app_rated");
				mAppInfo.app_rated_count = jsonObject.getString("app_rated_count");
				mAppInfo.app_filename =jsonObject.getString("app_filename");	
				// Version and MD5 are set to empty strings instead of being left unset, because
				// neither is read from this reply.
				mAppInfo.app_version="";
				mAppInfo.app_filemd5="";
				
				resCode = REQUEST_SUCCESS;
				if(delegate!=null)
				delegate.loadDataSuccess(this);
			} else {
				// any other code is a failure
				resCode = ERROR_CODE_ERROR;
				if(delegate!=null)
				delegate.loadDataFailure(this, resCode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			resCode = ERROR_JSON_FORMAT;
			if(delegate!=null)
			delegate.loadDataFailure(this, resCode);
			// Set to null only after the listener returns, so the failure callback may still see a
			// partly filled object.
			mAppInfo = null;
		}
	}

	@Override
	public void requestFailure() {
		resCode = ERROR_NETWORK;
		if(delegate!=null)
		delegate.loadDataFailure(this, resCode);
	}


	
}
