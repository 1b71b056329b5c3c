/*
 * Callback for an HTTP load: success gets the response string, failure gets nothing.
 */
package com.caldevex.market.client.load.http;

public interface HttpLoadListener {
	void requestSuccess(String str);
	void requestFailure();
}
