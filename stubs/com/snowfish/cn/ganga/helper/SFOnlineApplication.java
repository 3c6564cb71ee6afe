// Stand-in for the channel SDK's application base class (com.snowfish.cn.ganga.helper.SFOnlineApplication).
package com.snowfish.cn.ganga.helper;

import android.app.Application;

/**
 * Application base the game's Application extends. The stand-in SDK needs no process-wide setup.
 */
public class SFOnlineApplication extends Application {
}
