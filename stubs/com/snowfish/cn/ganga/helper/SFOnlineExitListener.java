// Stand-in for the channel SDK's exit callback (com.snowfish.cn.ganga.helper.SFOnlineExitListener).
package com.snowfish.cn.ganga.helper;

/** Exit results, delivered on the main looper. */
public interface SFOnlineExitListener {
	/** The SDK showed its own exit screen; bGameExit says whether the player chose to leave. */
	void onSDKExit(boolean bGameExit);

	/** The channel has no exit screen, so the game shows its own. */
	void onNoExiterProvide();
}
