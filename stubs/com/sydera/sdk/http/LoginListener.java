// Stand-in for the HybridHttp SDK's login callback (com.sydera.sdk.http.LoginListener).
package com.sydera.sdk.http;

public interface LoginListener {
	void LoginSuccess(String state, String userid, String username, String logintime, String sign);
}
