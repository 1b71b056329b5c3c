/*
 * Loads comments for one item page by page. The base URL is set once in the constructor, loadData
 * takes "id" and the starting "pageno", and each request URL appends them along with the page
 * size. Code-200 pages with comments are appended to mDataList and advance mCurPage, so
 * loadNextPage asks for the next page. hasMorePage compares the accumulated count with the server
 * total.
 */
package com.caldevex.market.client.load;

import com.caldevex.market.client.entity.Comment;
import com.caldevex.market.client.load.http.HttpLoadListener;
import com.caldevex.market.client.load.http.HttpLoadTask;
import com.caldevex.market.client.util.UMengUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewCommentDE extends DataEngine implements HttpLoadListener{

	private int pageSize = 20;
	private int mCurPage;
	String mID;
	private String mBaseUrl;
	String strResult;
	/**
	 * Nothing here sets this to true, so it starts false; before any response, hasMorePage sees 0
	 * loaded against an amount of 0 and returns false.
	 */
	private boolean isFirstPage;
	private int mAmount = 0;
	public ArrayList<Comment> mDataList = new ArrayList<Comment>();
	
	public ViewCommentDE(LoadDataListener delegate) {
		super(delegate);
		mBaseUrl = "http://www.market.example/client/query.asp?command=view_comment&id=";
		
	}
	@Override
	public void loadData(HashMap<String, String> request) {
		super.loadData(request);
		mIsLoading = true;
		mID = request.get("id");
		
		String strPageNo = request.get("pageno");
		mCurPage = Integer.parseInt(strPageNo);
		
		HttpLoadTask requestTask = new HttpLoadTask(this);
		requestTask.execute(getRequestUrl(mCurPage), null, strResult);
	
	}
	
	/**
	 * The pageNo argument is not read; the URL uses mCurPage, which is also what every caller
	 * passes.
	 */
	private String getRequestUrl(int pageNo){
		StringBuilder sbUrl = new StringBuilder(mBaseUrl).append(mID);
		sbUrl.append("&pageno=" + mCurPage);
		sbUrl.append("&pagesize=" + pageSize);
		
		UMengUtil.requestUrl(sbUrl.toString());
		
		return sbUrl.toString();
	}
	
	public void loadNextPage(){
		mIsLoading = true;

		HttpLoadTask requestTask = new HttpLoadTask(this);
		requestTask.execute(getRequestUrl(mCurPage), null, strResult);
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
			String amount = jsonObject.getString("amount");
			mAmount = jsonObject.getInt("amount");			
			
			if(code.equalsIgnoreCase("200")&&!amount.equalsIgnoreCase("0"))
			{
				ArrayList<Comment> comments = new ArrayList<Comment>();
				EnumJsonData(jsonObject, comments);
				
				mDataList.addAll(comments);
				
				// The page moves only when comments arrived, so a failed or empty reply makes
				// loadNextPage repeat the same page.
				++mCurPage;
			}
			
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
	
	private void EnumJsonData(JSONObject jsonObject,ArrayList<Comment>comments) throws JSONException
	{
		// Re-reads amount and skips the comments array when it is 0; each entry must carry
		// nickname and text, or the whole response fails as ERROR_JSON_FORMAT.
		int amount = jsonObject.getInt("amount");
		if(amount!=0){
			JSONArray arrComments = jsonObject.getJSONArray("comments");
			
			int nCommentCount = arrComments.length();

			for(int i=0;i<nCommentCount;++i)
			{
				JSONObject object = arrComments.getJSONObject(i);
				Comment c = new Comment();
				c.nickname = object.getString("nickname");
				c.text = object.getString("text");

				comments.add(c);
			}
		}
	}
}
