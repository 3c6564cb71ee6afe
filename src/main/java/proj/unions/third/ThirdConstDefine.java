package proj.unions.third;

import proj.core.GameApplication;

/**
 * Config-backed constants of the login code.
 */
public class ThirdConstDefine {

	/** Base URL of the game's account server (config LOGIN_URL, ending in '/'). */
	public static String getLoginUrl() {
		return GameApplication.getKey("LOGIN_URL");
	}
}
