/*
 * Base for the request engines. It holds the listener, the result code, the last parsed JSON and
 * the loading flag that loadData raises.
 */
package com.caldevex.market.client.load;

import java.util.HashMap;

import org.json.JSONObject;

public class DataEngine {
	/**
	 * Matches the server's success code "200", so resCode can be compared with it directly after a
	 * reply.
	 */
	public static final int REQUEST_SUCCESS = 200;

	public static final int ERROR_NETWORK = 1;

	public static final int ERROR_JSON_FORMAT = 2;

	public static final int ERROR_CODE_ERROR = 3;

	protected LoadDataListener delegate;

	/**
	 * Set by loadData; only the paging engines clear it again when a reply or failure arrives.
	 */
	protected boolean mIsLoading = false;

    public JSONObject jsonObject;

	/**
	 * Not reset when a new request starts, so it holds the outcome of the last completed one.
	 */
	public int resCode;

	public interface LoadDataListener {
		// 加载数据成功
		void loadDataSuccess(DataEngine sender);

		// 加载数据失败
		void loadDataFailure(DataEngine sender, int errorCode);
	}

	public DataEngine() {
	}

	public DataEngine(LoadDataListener l) {
		delegate = l;
	}

	/**
	 * 发起网络请求
	 */
	public void loadData(HashMap<String, String> request) {
		mIsLoading = true;
	}

	public boolean isLoad() {
		return mIsLoading;
	}

	public void setDelegate(LoadDataListener l) {
		delegate = l;
	}
}
