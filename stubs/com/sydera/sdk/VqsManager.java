// Stand-in for the HybridHttp SDK's account binding and pay-result manager (com.sydera.sdk.VqsManager).
package com.sydera.sdk;

/**
 * Binding screen not rebuilt: OtherBind records the account. The default payListener records the
 * last failure message in {@link #lastPayFailure}; the game or a test may replace it.
 */
public class VqsManager {
	private static final VqsManager INSTANCE = new VqsManager();

	public interface PayListener {
		void PayFailure(String msg);
	}

	public static volatile String bindUser, bindPassword;
	public static volatile String lastPayFailure;

	public static PayListener payListener = new PayListener() {
		@Override
		public void PayFailure(String msg) {
			lastPayFailure = msg;
		}
	};

	public static VqsManager getInstance() {
		return INSTANCE;
	}

	public void OtherBind(String user, String pw) {
		bindUser = user;
		bindPassword = pw;
	}
}
