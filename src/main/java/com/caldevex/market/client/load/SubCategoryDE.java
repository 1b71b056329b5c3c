/*
 * Fetches the subcategories of one category by the request's "id" and parses them into mCategorys.
 * Each entry becomes a SubCategory whose description is a comma-joined list of its app names.
 * Outcomes go to the delegate, with resCode set to REQUEST_SUCCESS, ERROR_JSON_FORMAT or
 * ERROR_NETWORK.
 */
package com.caldevex.market.client.load;

import com.caldevex.market.client.entity.SubCategory;
import com.caldevex.market.client.load.http.HttpLoadListener;
import com.caldevex.market.client.load.http.HttpLoadTask;
import com.caldevex.market.client.util.UMengUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubCategoryDE extends DataEngine implements HttpLoadListener{
	public ArrayList<SubCategory> mCategorys;
	String strResult;
	
	public SubCategoryDE(LoadDataListener delegate) {
		super(delegate);
	}

	@Override
	public void loadData(HashMap<String, String> request) {
		super.loadData(request);
			String url = "http://www.market.example/client/query.asp?command=sub-category&id=";
			StringBuilder sbUrl = new StringBuilder(url).append(request.get("id"));
			 
			 
			HttpLoadTask requestTask = new HttpLoadTask(this);
			requestTask.execute(sbUrl.toString(), null, strResult);
			
			UMengUtil.requestUrl(sbUrl.toString());
	}

	@Override
	public void requestSuccess(String strJsonData) {
	    try{
				jsonObject = new JSONObject(strJsonData);
				String code = jsonObject.getString("code");
				String amount = jsonObject.getString("amount");
				// A fresh list replaces the previous result on each response; it stays empty for a
				// non-200 code or a zero amount, and that still counts as success.
				mCategorys = new ArrayList<SubCategory>();
				if(code.equalsIgnoreCase("200")&&!amount.equalsIgnoreCase("0"))
				{
					EnumJsonData(jsonObject, mCategorys);
				}
				resCode = REQUEST_SUCCESS;
				delegate.loadDataSuccess(this);		  
				
			} catch (JSONException e) {
				e.printStackTrace();
				resCode = ERROR_JSON_FORMAT;
				delegate.loadDataFailure(this, resCode);
				// This runs after the delegate's failure callback, so during that callback
				// mCategorys still holds the list, possibly partly filled.
				mCategorys = null;
			}
	}

	@Override
	public void requestFailure() {
		resCode = ERROR_NETWORK;
		delegate.loadDataFailure(this, resCode);
	}

	private void EnumJsonData(JSONObject jsonObject,ArrayList<SubCategory>data) throws JSONException
	{
		JSONArray arrCategory = jsonObject.getJSONArray("categorys");
		
		int nLength = arrCategory.length();
		JSONObject category;
		SubCategory cate;
		for(int i=0;i<nLength;++i)
		{
			category = arrCategory.getJSONObject(i);
			cate = new SubCategory();
			cate.id = category.getString("id");
			cate.name = category.getString("name");
			cate.amount = category.getString("amount");
			JSONArray arrSofts = category.getJSONArray("softs");
			int nSoftLen = arrSofts.length();
			JSONObject soft;
			StringBuilder sbString = new StringBuilder();
			for(int j=0;j<nSoftLen;++j){
				soft = arrSofts.getJSONObject(j);
				// Names are joined with commas and nothing follows the last one: softs named A, B,
				// C give "A,B,C", and an empty softs array gives an empty description.
				sbString.append(soft.get("app_name"));
				if(j!=nSoftLen-1)
						sbString.append(",");
			}
			cate.description = sbString.toString();
			data.add(cate);
		}
	}
}
