/*
 * Sends a user's score for an app as a rating query and reports the server's answer to the
 * listener. loadData builds the URL from id, score and userid, starts an HttpLoadTask with this
 * engine as its listener and passes the URL to UMengUtil.requestUrl. requestSuccess and
 * requestFailure set resCode before the callback.
 */
package com.caldevex.market.client.load;

import com.caldevex.market.client.load.http.HttpLoadListener;
import com.caldevex.market.client.load.http.HttpLoadTask;
import com.caldevex.market.client.util.UMengUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingDE extends DataEngine implements HttpLoadListener {
	private String strResult;

	public RatingDE(LoadDataListener l) {
		super(l);
	}

	@Override
	public void loadData(HashMap<String, String> request) {
		super.loadData(request);
		String strID = request.get("id");
		String strScore = request.get("score");
		String strUserId = request.get("userid");

		// None of the three values is encoded, and a missing key appears in the URL as the text
		// null.
		String url = "http://www.market.example/client/query.asp?command=rating&id=";
		StringBuilder sbUrl = new StringBuilder(url).append(strID);
		sbUrl.append("&score=" + strScore);
		sbUrl.append("&userid=" + strUserId);

		HttpLoadTask requestTask = new HttpLoadTask(this);
		requestTask.execute(sbUrl.toString(), null, strResult);
		UMengUtil.requestUrl(sbUrl.toString());
	}

	@Override
	public void requestSuccess(String strJsonData) {

		try {
			jsonObject = new JSONObject(strJsonData);
			String code = jsonObject.getString("code");

			if (code.equalsIgnoreCase("200")) {
				resCode = REQUEST_SUCCESS;
				delegate.loadDataSuccess(this);
			} else {
				// A non-200 reply still goes through loadDataSuccess, so the listener can tell a
				// refusal from success only by resCode.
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

}
