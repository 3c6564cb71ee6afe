/*
 * Loads config.properties from the app's assets into a shared static Properties table when the
 * process starts, picks a console or silent logger from the DEBUG_SWITCH entry, and hands the
 * application and logger to the storage, resource-version, zip and download helpers. resetIfNeeded
 * must run before any getter, because properties stays null until it does. Lookups for UNION_ID go
 * to the third-party union manager instead of the file. exit lets the third-party layer take over,
 * then stops downloads and unzips, closes the logger, finishes both activities and kills the
 * process.
 */
package proj.core;

import android.util.Log;

import com.snowfish.cn.ganga.helper.SFOnlineApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Properties;

import proj.debug.ConsoleLogger;
import proj.debug.Logger;
import proj.debug.NullLogger;
import proj.entry.Constant;
import proj.entry.ResourceVersionHelper;
import proj.net.DownloadChecker;
import proj.store.PreferenceStore;
import proj.syjt.GameActivity;
import proj.syjt.VerifyActivity;
import proj.unions.AbsThird;
import proj.unions.ThirdMrg;
import proj.unions.cppmanager.CPPManager;
import proj.unions.third.ThirdUnionMgr;
import proj.util.UnzipChecker;
import proj.util.Util;
import proj.util.ZipUtil;

public class GameApplication extends SFOnlineApplication implements
		Constant{
	public static final String SD_DIR			= "superhero_cn";
	public static final String TAG 				= "GameApplication";
	public static final String CONFIG_FILE_NAME	= "config.properties";
	/**
	 * Static so that getKey can use it without an instance; replaced with a freshly loaded table
	 * on each resetIfNeeded.
	 */
	public static Properties properties 	= null;
	private Logger logger = null;
	
	public static long getCurTimeMillis(){
		return System.currentTimeMillis();
	}
	
	public static String getDataTime(){
		Date currentTime = new Date();   
		DateFormat formatter = DateFormat.getDateTimeInstance(); 
		return formatter.format(currentTime);
	}
	
	public static String getGamePath(){
		return Util.getSdCardPath()+"/"+SD_DIR+"/"+ResourceVersionHelper.apkResVersion;
	}
	
	public static String getKey(String key){
		String val = null;
		if("UNION_ID".equals(key)){
			val = ThirdUnionMgr.GetUnionId();
		} else {
			try {
				// Properties.load reads bytes as ISO-8859-1, so turning the text back into those
				// bytes and decoding them as UTF-8 recovers UTF-8 text written in the file.
				val = new String(properties.getProperty(key).getBytes(
					"ISO-8859-1"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				val = properties.getProperty(key);
			}
		}
		return val;
	}

	public void exit(){
		AbsThird third = ThirdMrg.getInstance();
		if (third != null){
			// A true result means the third-party layer handles exit itself, so none of the
			// shutdown below runs.
			if (third.onExit(CPPManager.getInstance().getCurActivity())){
				return;
			}
		}
        DownloadChecker.finishAll();
        UnzipChecker.finishAll();
        if (logger != null){
        	logger.close();
        }
        VerifyActivity.getInstance().finish();
        GameActivity gameActivity = GameActivity.getInstance();
        if (gameActivity != null){
        	gameActivity.finish();
        }
        int pid = android.os.Process.myPid(); 
        android.os.Process.killProcess(pid);
        System.exit(0);
	}
	
	public boolean getBoolean(String key){
		// Only a value equal to "true", ignoring case, gives true.
		return Boolean.parseBoolean(getString(key));
	}
	
	public Integer getInteger(String key){
		String val = properties.getProperty(key);
		// A missing key gives null; a value that is not a whole number throws
		// NumberFormatException.
		return val == null ? null : Integer.parseInt(val);
	}

	public Logger getLogger(){
		return logger;
	}
	
	public String getString(String key){
		String val = null;
		if("UNION_ID".equals(key)){
			val = ThirdUnionMgr.GetUnionId();
		} else {
			try {
				val = new String(properties.getProperty(key).getBytes(
					"ISO-8859-1"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				val = properties.getProperty(key);
			}
		}
		return val;
	}
	
	/**
	 * After decoding, args fill the {0}, {1}… slots through MessageFormat; if decoding fails, the
	 * raw value is returned without formatting.
	 */
	public String getString(String key, Object... args){
		String val = null;
		try {
			String tmp = new String(properties.getProperty(key).getBytes("ISO-8859-1"), "UTF-8");
			val = MessageFormat.format(tmp, args);
		} catch (UnsupportedEncodingException e) {
			val = properties.getProperty(key);
		}
		return val;
	}
	
	public String getUpdatePath(){
		// The game path becomes {0} and an empty string {1}; for example, a pattern
		// "{0}/update{1}" resolves to the game path followed by "/update".
		Object[] args = {getGamePath(), ""};
		File file = new File(getString("UPDATE_DIR", args));
		return file.getAbsolutePath();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		resetIfNeeded();
	}
	
	@Override
	public void onLowMemory(){
		super.onLowMemory();
		System.gc();
	}
	
	public void resetIfNeeded(){
		InputStream in = null;
		try {
			in = this.getAssets().open(CONFIG_FILE_NAME);
			properties = new Properties();
			properties.load(in);
			boolean debug = getBoolean("DEBUG_SWITCH");
			Log.d(TAG, "debug:"+debug);
			// An existing logger is probed with one debug call and dropped if it throws, so a
			// broken logger is rebuilt below.
			if (logger != null){
				try{
					logger.debug("test logger valid!");
				}catch(Exception e){
					Log.w(TAG, "test logger invalid!" + Util.expandException(e));
					logger = null;
				}
			}
			if (logger == null){
				if (debug){
					logger = new ConsoleLogger();
				}else{
					logger = new NullLogger();
				}
			}
			// The helpers are wired only after the logger is settled, so they all share the same
			// logger.
			PreferenceStore.setApplication(this);
			ResourceVersionHelper.setApplication(this);
			ZipUtil.setLogger(logger);
			ZipUtil.setApplication(this);
			DownloadChecker.setLogger(logger);
			Log.d(TAG, getGamePath());
		} catch (IOException e) {
			// A failed load is only logged, so the helpers below are not wired and properties may
			// be empty.
			Log.e(TAG, Util.expandException(e));
		}finally{
			if (in != null){
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
