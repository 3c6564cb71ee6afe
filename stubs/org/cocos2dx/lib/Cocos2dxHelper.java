/*
 * Stand-in for the C++ side of the game, reached through Cocos2d-x's helper. It keeps every
 * message Java sends, and answers queries with what the C++ side holds (set by whoever plays the
 * C++ side: the tests and the start example).
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cocos2dxHelper {
	/** Messages sent to C++, each as {event, param, param1}, oldest first. */
	public static final List<String[]> sent = new ArrayList<String[]>();
	/** What the C++ side answers for each query event. */
	public static final Map<String, String> results = new HashMap<String, String>();

	public static synchronized void sendMsgToCPlusPlus(String event, String param, String param1) {
		sent.add(new String[] { event, param, param1 });
	}

	/**
	 * The text of the game's edit box, kept as the message {"setEditTextDialogResult", text, ""}.
	 */
	public static synchronized void setEditTextDialogResult(String text) {
		sent.add(new String[] { "setEditTextDialogResult", text, "" });
	}

	public static synchronized String getResultFromCPP(String event, String param, String param1) {
		String result = results.get(event);
		return result == null ? "" : result;
	}
}
