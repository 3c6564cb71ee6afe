// Stand-in for the HybridHttp SDK's user record (com.sydera.sdk.UserInfo).
package com.sydera.sdk;

/** The SDK account the server answered at login. isBind is "0" or "1". */
public class UserInfo {
	private String userid;
	private String username;
	private String password;
	private String isBind;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getIsBind() {
		return isBind;
	}

	public void setIsBind(String isBind) {
		this.isBind = isBind;
	}
}
