// Stand-in for the channel SDK's payment callback (com.snowfish.cn.ganga.helper.SFOnlinePayResultListener).
package com.snowfish.cn.ganga.helper;

/** Payment results, delivered on the main looper. */
public interface SFOnlinePayResultListener {
	void onSuccess(String orderNo);

	void onFailed(String reason);

	void onOderNo(String orderNo);
}
