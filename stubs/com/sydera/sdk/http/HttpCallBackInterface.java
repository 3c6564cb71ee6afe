// Stand-in for the HybridHttp SDK's HTTP callback (com.sydera.sdk.http.HttpCallBackInterface).
package com.sydera.sdk.http;

/** Result of one HttpManger request, delivered on the main looper. */
public interface HttpCallBackInterface {
	/** The response body (UTF-8) of a 2xx answer. */
	void onSuccess(String result);

	/** Why the request failed: "HTTP <code>" or the I/O error. */
	void onFailure(String errorID);
}
