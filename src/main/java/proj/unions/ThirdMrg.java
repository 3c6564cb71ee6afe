package proj.unions;

import proj.unions.third.OfficialThird;

/**
 * Gives the channel adapter of this build, made once.
 */
public class ThirdMrg {
	private static AbsThird instance = null;

	public static AbsThird getInstance() {
		if (instance == null) {
			instance = new OfficialThird();
		}
		return instance;
	}
}
