/*
 * Pages through the list of subjects, always starting from page 1 whatever the request holds. Each
 * code-200 response is parsed into SubjectInfo entries, which are appended to mDataList, and moves
 * mCurPage forward, so loadNextPage re-requests with the next page. hasMorePage compares the
 * accumulated count with the server total. Every response, including a non-200 code, reaches the
 * delegate through loadDataSuccess, so listeners must check resCode.
 */
package com.caldevex.market.client.load;

import com.caldevex.market.client.load.http.HttpLoadListener;
import com.caldevex.market.client.load.http.HttpLoadTask;
import com.caldevex.market.client.util.Log;
import com.caldevex.market.client.util.UMengUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectDE extends DataEngine implements HttpLoadListener{

	private int mPageSize = 20;
	private int mCurPage;
	private String strResult;
	private boolean isFirstPage;
	private int mAmount = 0;
	public ArrayList<SubjectInfo> mDataList = new ArrayList<SubjectInfo>();
	
	public SubjectDE(LoadDataListener delegate) {
		super(delegate);
	}
	
	@Override
	public void loadData(HashMap<String, String> request) {
		super.loadData(request);
		
		mIsLoading = true;
		
		isFirstPage = true;
		mCurPage = 1;
		
		String url = genRequestUrl();		
		HttpLoadTask requestTask = new HttpLoadTask(this);
		requestTask.execute(url, null, strResult);
	}
	
	public void loadNextPage(){
		mIsLoading = true;
		
		String url = genRequestUrl();
		HttpLoadTask requestTask = new HttpLoadTask(this);
		requestTask.execute(url, null, strResult);
	}
	
	private String genRequestUrl() {		
		String url = "http://www.market.example/client/query.asp?command=subject";
		StringBuilder sbUrl = new StringBuilder(url);						
		sbUrl.append("&pageno=" + mCurPage);
		sbUrl.append("&pagesize=" + mPageSize);
		
		UMengUtil.requestUrl(sbUrl.toString());
		
		return sbUrl.toString();
	}
	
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
			// The total is stored before the code is checked, so even a non-200 response updates
			// the value hasMorePage compares against.
			mAmount = jsonObject.getInt("amount");
			Log.v("SubjectDE", "amount:" + mAmount);
			
			// A zero amount is not treated specially here; the categorys array is still read and
			// may simply be empty.
			if(code.equalsIgnoreCase("200"))
			{
				ArrayList<SubjectInfo> subjects = new ArrayList<SubjectInfo>();
				EnumJsonData(jsonObject, subjects);
				
				mDataList.addAll(subjects);
				
				resCode = REQUEST_SUCCESS;
				++mCurPage;
				isFirstPage = false;
				
				delegate.loadDataSuccess(this);
			}
			else{			
				// A non-200 code leaves the page number and isFirstPage untouched and is reported
				// through loadDataSuccess with ERROR_CODE_ERROR in resCode.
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
		mIsLoading = false;
		resCode = ERROR_NETWORK;
		
		delegate.loadDataFailure(this, resCode);
	}
	
	private void EnumJsonData(JSONObject jsonObject, ArrayList<SubjectInfo> data) throws JSONException
	{
		JSONArray arrCategory = jsonObject.getJSONArray("categorys");
		SubjectInfo subjectInfo;
		for(int i=0;i<arrCategory.length();++i)
		{
			JSONObject category = arrCategory.getJSONObject(i);
			
			subjectInfo = new SubjectInfo();
			subjectInfo.id = category.getString("id");
			subjectInfo.name = category.getString("name");
			subjectInfo.amount = category.getString("amount");
			
			JSONArray arrSofts = category.getJSONArray("softs");
			
			int nSoftLen = arrSofts.length();
			JSONObject soft;
			StringBuilder sbString = new StringBuilder();
			
			for(int j=0;j<nSoftLen;++j){
				soft = arrSofts.getJSONObject(j);
				// Joins the app names of one subject with commas, so A and B give "A,B"; soft.get
				// returns the raw value, which is appended through its string form.
				sbString.append(soft.get("app_name"));
				if(j!=nSoftLen-1)
						sbString.append(",");
			}
			
			subjectInfo.description = sbString.toString();
			
			data.add(subjectInfo);
		}
	}
	
	/**
	 * Holds one subject's id, name, item count and joined app names, all as strings; as an inner
	 * class, each instance is tied to a SubjectDE.
	 */
	public class SubjectInfo
	{
		public String name;
		public String description;
		public String amount;
		public String id;
	}
}
