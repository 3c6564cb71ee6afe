/*
 * Bridges the Java side of the game and its Cocos2d-x C++ side through string event names, held as
 * a process-wide singleton. Incoming messages go through recvMsgFromCPlusPlus, which parses the
 * third argument as JSON and dispatches in recv. Outgoing ones use send and getResultFromCPP, and
 * returnResultToCPP answers name lookups. Outgoing traffic is dropped or answered with a
 * placeholder until C++ sends Third_ThirdPlatformManager_Has_Created_C2J. setCurActivity must run
 * before anything that uses mActivity, and it records each activity so releaseGameRes can finish
 * them all before killing the process.
 */
package proj.unions.cppmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

import proj.core.GameApplication;
import proj.entry.Constant;
import proj.entry.ResourceVersionHelper;
import proj.net.DownloadChecker;
import proj.pushservice.CreateDialogService;
import proj.pushservice.LocalDialogService;
import proj.syjt.GameActivity;
import proj.syjt.VerifyActivity;
import proj.unions.IUnion;
import proj.unions.ThirdMrg;
import proj.unions.general.L;
import proj.unions.general.OrderIdCreator;
import proj.unions.third.ThirdUnionMgr;
import proj.util.UnzipChecker;

public class CPPManager implements Constant,IUnion{

	/**
	 * Names ending in C2J are handled as incoming (recv, returnResultToCPP) and J2C as outgoing
	 * (send, getResultFromCPP); each value equals its field name, so both sides must spell them
	 * identically.
	 */
	public final String Third_Install_Apk_Zip_Dir_C2J = "Third_Install_Apk_Zip_Dir_C2J";
	public final String Third_Install_Apk_Zip_Filter_C2J = "Third_Install_Apk_Zip_Filter_C2J";
	public final String Third_ThirdPlatformManager_Has_Created_C2J = "Third_ThirdPlatformManager_Has_Created_C2J";
	public final String Third_Log_Debug_C2J = "Third_Log_Debug_C2J";
	public final String Third_RoleInfo_Has_Finished_C2J = "Third_RoleInfo_Has_Finished_C2J";
	public final String Third_RoleInfo_Report = "Third_RoleInfo_Report";
	public final String Third_Login_UserName_C2J = "Third_Login_UserName_C2J";
	public final String Third_Login_UserPassword_C2J = "Third_Login_UserPassword_C2J";
    public final String Third_Login_IP_C2J = "Third_Login_IP_C2J";
    public final String Third_Login_Port_C2J = "Third_Login_Port_C2J";
    public final String Third_Login_UniondId_C2J = "Third_Login_UniondId_C2J";
	public final String Third_GameRes_Path_C2J = "Third_GameRes_Path_C2J";
	public final String Third_Show_Login_C2J = "Third_Show_Login_C2J";
	public final String Third_Show_Payment_C2J = "Third_Show_Payment_C2J";
	public final String Third_Mobile_Model_C2J = "Third_Mobile_Model_C2J";
	public final String Third_Emulator_Check_C2J = "Third_Emulator_Check_C2J";
	public final String Third_Local_Service_C2J = "Third_Local_Service_C2J";
	public final String Third_Local_ResVersion_C2J = "Third_Local_ResVersion_C2J";


	public final String Third_CPPPlarformManager_Has_Created_J2C = "Third_CPPPlarformManager_Has_Created_J2C";
	public final String Third_Enter_Second_J2C = "Third_Enter_Second_J2C";
	public final String Third_Exit_Game_J2C = "Third_Exit_Game_J2C";
	public final String Third_Get_RoleInfo_J2C = "Third_Get_RoleInfo_J2C";

	/**
	 * Values of the "flag" field in a Third_RoleInfo_Report payload, compared case-insensitively
	 * in recv.
	 */
	public final String Third_RoleInfo_Report_Flag_CreateRole = "createrole";
	public final String Third_RoleInfo_Report_Flag_LevelUp = "levelup";
	public final String Third_RoleInfo_Report_Flag_GameStart = "gamestart";
	public final String Third_RoleInfo_Report_Flag_GameExit = "gameexit";
	
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static CPPManager mTPM = null;
	
	public CPPManager() {
		// setCurActivity and finishAllActivity rely on this list being non-null.
		mActivityLists = new ArrayList<Activity>();
	}
	
	public static CPPManager getInstance(){
		if (mTPM == null) {
			mTPM = new CPPManager();
		}
		return mTPM;
	}
	
	public Activity getCurActivity(){
		return mActivity;
	}
	
	/**
	 * Also appends the activity to mActivityLists unless the same instance is already there, so
	 * re-setting it adds no duplicate.
	 */
	public void setCurActivity(Activity curActivity){
		mActivity = curActivity;
		if(!isExistActivity(mActivity))
		{
			mActivityLists.add(mActivity);
		}
	}
	
	/**
	 * The three preference helpers share one private preferences file opened through mActivity, so
	 * setCurActivity must have run first; a missing key reads back as an empty string.
	 */
	public String readLocalFile(String key){
		SharedPreferences sp = mActivity.getSharedPreferences("",Activity.MODE_PRIVATE);
		return sp.getString(key, "");
	}
	
	public void writeLocalFile(String key,String value){
		SharedPreferences sp = mActivity.getSharedPreferences("",Activity.MODE_PRIVATE);
		// commit() writes synchronously, so this method blocks the calling thread for two disk
		// writes: the removal, then the new value.
		sp.edit().remove(key).commit();
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key,value);
		editor.commit();
	}
	
	public void removeLocalFile(String key){
		SharedPreferences sp = mActivity.getSharedPreferences("",Activity.MODE_PRIVATE);
		sp.edit().remove(key).commit();
	}
	
	/**
	 * Width and height are cached: -1 marks them unread, and one getScreenParameters call fills
	 * both, so later size changes are not picked up.
	 */
	public int getWidth() {
		if(mWidth<0)
		{
			getScreenParameters();
		}	
		return mWidth;
	}

	public int getHeight() {
		if(mHeight<0)
		{
			getScreenParameters();
		}	
		return mHeight;
	}
	
	/**
	 * Must run before the activity sets its content view, because requestWindowFeature is rejected
	 * after that; only window flags change here, not orientation.
	 */
	public void setScreenOrientationLandscape(Activity curActivity){
		  //隐藏标题
		 curActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		  //设置全屏
		 curActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,  
				 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		  //保持屏幕常亮
		 curActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON ,  
				 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Ignores param and param1; an unknown name returns an empty string, and
	 * Third_Install_Apk_Zip_Filter_C2J, for example, yields "pkm".
	 */
	public String returnResultToCPP(String which, String param, String param1)
	{
		String cppReturns = "";		
		
		if(which.equals(Third_Install_Apk_Zip_Dir_C2J)){
			// Reads the installed APK path through VerifyActivity's instance, which must therefore
			// exist.
			cppReturns = VerifyActivity.getInstance().getApplicationInfo().sourceDir;
		}else if(which.equals(Third_Install_Apk_Zip_Filter_C2J)){
			cppReturns = "pkm";
		}else if(which.equals(Third_Login_UserName_C2J)){
			cppReturns = GameActivity.nameP;
		}else if(which.equals(Third_Login_UserPassword_C2J)){
			cppReturns = GameActivity.pwP;
		}else if(which.equals(Third_Login_IP_C2J)){ 
			cppReturns = GameApplication.getKey("LOGIN_IP");
		}else if(which.equals(Third_Login_Port_C2J)){ 
			cppReturns = GameApplication.getKey("LOGIN_PORT_SOCKET");
		}else if(which.equals(Third_Login_UniondId_C2J)){ 
			cppReturns = GameApplication.getKey("UNION_ID");
		}else if(which.equals(Third_GameRes_Path_C2J)){
			cppReturns = GameApplication.getGamePath();
		}else if(which.equals(Third_Mobile_Model_C2J)){
			String modelName = "Unsupported";
			try {
				// URL-encodes the model as UTF-8 so spaces survive transport, e.g. "Model X 1"
				// becomes "Model+X+1"; the fallback text stays only if encoding throws.
				modelName = URLEncoder.encode(android.os.Build.MODEL, "utf-8");
			} catch (UnsupportedEncodingException e) {
			}
			cppReturns = modelName;
		}else if(which.equals(Third_Local_ResVersion_C2J)){
			cppReturns = String.valueOf(ResourceVersionHelper.getInstance().getResourceVersion());
		}
		
		return cppReturns;
	}
		
	/**
	 * Before initialization this returns the fixed placeholder text, which callers that parse
	 * JSON, such as getRoleInfo, cannot parse.
	 */
	public String getResultFromCPP(String eventType, String param, String param1){
		if(isInitCPPManager){
			return Cocos2dxHelper.getResultFromCPP(eventType, param, param1);
		}else{
			return "Has not been initialized!";
		}
	}
	
	/**
	 * param1 must be JSON object text; if it fails to parse, e.g. "abc", the event is logged and
	 * dropped without reaching recv.
	 */
	public void recvMsgFromCPlusPlus(String eventType, String param, String param1){
		try {
			JSONObject obj = new JSONObject(param1);
			recv(eventType,param,obj);
		} catch (JSONException e) {
			L.d(CPPManager.class.getName() + ":" + e.getMessage());
		}
	}

	/**
	 * Messages sent before C++ reports creation are discarded, not queued.
	 */
	public void send(String eventType, String param, String param1){
		if(isInitCPPManager){
			Cocos2dxHelper.sendMsgToCPlusPlus(eventType, param, param1);
		}
	}
	
	public String getUserDefineData() {
		return "";
	}
	
	/**
	 * Pulls role data from C++ and reads roleId, roleName, roleLevel, serverId, serverName and rmb
	 * only to check they exist with usable types. A missing key, wrong type or unparsable reply
	 * returns null; otherwise the whole parsed object comes back.
	 */
	public JSONObject getRoleInfo(){
		
		try {
			String roleDataStr = getResultFromCPP(Third_Get_RoleInfo_J2C,"","");
			
			JSONObject _json = new JSONObject(roleDataStr);
			String roleId = _json.getString("roleId");
			String roleName = _json.getString("roleName");
			int roleLevel = _json.getInt("roleLevel");
			int serverId = _json.getInt("serverId");
			String serverName = _json.getString("serverName");
			int rmb = _json.getInt("rmb");
			
			return _json;
			
		} catch (Exception e) {
		}
		
		return null;
	}

	public void releaseGameRes () {
		
		// For union "91051" the last complete role report is sent as "gameexit" before shutdown;
		// then tracked activities are finished, finishAll runs on DownloadChecker and
		// UnzipChecker, and the process is killed.
		if(ThirdUnionMgr.GetUnionId().equalsIgnoreCase("91051")){
			if(mRoleInfo != null){
				SFOnlineHelper.setData(GameActivity.getInstance(), "gameexit", mRoleInfo.toString());
				Log.e("--- report info", "gameexit");
			}
		}
		
		finishAllActivity();
		DownloadChecker.finishAll();
		UnzipChecker.finishAll();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
	
	/**
	 * Sends "1" to C++ for quit and "0" otherwise; like any send, it is dropped before
	 * initialization.
	 */
	public void exitGame(boolean isQuit){
		if (isQuit) {
			send(Third_Exit_Game_J2C,"1","");
		}else{
			send(Third_Exit_Game_J2C,"0","");
		}
	}
	
	/**
	 * param carries plain text and args the parsed JSON; unrecognized event names are only logged.
	 */
	private void recv(String event,String param,JSONObject args){
		if (event.equals(Third_ThirdPlatformManager_Has_Created_C2J)) {
			// Set before the acknowledgement, which calls Cocos2dxHelper directly rather than
			// through send.
			isInitCPPManager = true;
			
			checkEmulatorAndDebug();//检查模拟器和调试器
			
			Cocos2dxHelper.sendMsgToCPlusPlus(Third_CPPPlarformManager_Has_Created_J2C, "2", "");
			
		}else if(event.equals(Third_RoleInfo_Has_Finished_C2J)){
			
			L.d("role data:" + param);
			// Derives an id from the role text in param, appends "Z1" and passes the result to
			// CreateDialogService as the "info" extra.
			String userDefineData = OrderIdCreator.createOrderId(param) + "Z1";
					
			Intent intent = new Intent(mActivity, CreateDialogService.class);
		    intent.putExtra("info", userDefineData);
		    mActivity.startService(intent);
			
			// Renames serverId/serverName to zoneId/zoneName for SFOnlineHelper, and for union
			// "91052" also sends the JSON as enterServer and gameinfo. A missing field silently
			// skips the rest of this block, but the service above has already started.
			try {
				
				String roleId = args.getString("roleId");
				String roleName = args.getString("roleName");
				int roleLevel = args.getInt("roleLevel");
				int serverId = args.getInt("serverId");
				String serverName = args.getString("serverName");
		
				JSONObject _json = new JSONObject();
				_json.put("roleId", roleId);
				_json.put("roleName", roleName);
				_json.put("roleLevel", roleLevel);
				_json.put("zoneId", serverId);
				_json.put("zoneName", serverName);
				
				SFOnlineHelper.setRoleData(GameActivity.getInstance(), roleId, roleName, String.valueOf(roleLevel), String.valueOf(serverId), serverName);

				if(ThirdUnionMgr.GetUnionId().equalsIgnoreCase("91052")){
					SFOnlineHelper.setData(GameActivity.getInstance(), "enterServer", _json.toString());
					SFOnlineHelper.setData(GameActivity.getInstance(), "gameinfo", _json.toString());
				}
				
				Log.e("", "提交游戏扩展数据功能调用成功");
				
			} catch (Exception e) {
			}
			
			L.d("user define data:" + userDefineData);
		}else if(event.equals(Third_RoleInfo_Report)){
			
			try {
				String flag = args.getString("flag");
				String roleId = args.getString("roleId");
				String roleName = args.getString("roleName");
				int roleLevel = args.getInt("roleLevel");
				int serverId = args.getInt("serverId");
				String serverName = args.getString("serverName");
				int rmb = args.getInt("rmb");
				int roleVip = args.getInt("roleVip");
				String unionId = args.getString("unionId");
				
				JSONObject _json = new JSONObject();
				_json.put("roleId", roleId);
				_json.put("roleName", roleName);
				_json.put("roleLevel", roleLevel);
				_json.put("zoneId", serverId);
				_json.put("zoneName", serverName);
				_json.put("roleBalance", rmb);
				_json.put("roleVip", roleVip);
				_json.put("roleUserParty", unionId);
				// Stored only after every field parsed, so mRoleInfo holds the last complete
				// report, which releaseGameRes sends on exit.
				mRoleInfo = _json;
				
				// Only union "91051" reports: createrole sends nothing, levelup sends levelup, and
				// gamestart sends createrole then gamestart; other flags send nothing.
				if(ThirdUnionMgr.GetUnionId().equalsIgnoreCase("91051")){
					if(flag.equalsIgnoreCase(Third_RoleInfo_Report_Flag_CreateRole)){
						// 创建角色时不上报
					}else if(flag.equalsIgnoreCase(Third_RoleInfo_Report_Flag_LevelUp)){
						SFOnlineHelper.setData(GameActivity.getInstance(), "levelup", _json.toString());
						Log.e("--- report info", "levelup");
					}else if (flag.equalsIgnoreCase(Third_RoleInfo_Report_Flag_GameStart)) {
						SFOnlineHelper.setData(GameActivity.getInstance(), "createrole", _json.toString());
						Log.e("--- report info", "createrole");
						SFOnlineHelper.setData(GameActivity.getInstance(), "gamestart", _json.toString());
						Log.e("--- report info", "gamestart");
					}
				}
				
				Log.e("--- report info", "--- jsonStr:"+_json.toString());
				
			} catch (Exception e) {
			}
		}else if (event.equals(Third_Show_Login_C2J)) {
			// The guard checks GameActivity, but the message goes to VerifyActivity's handler, so
			// that instance must exist too.
			if (GameActivity.getInstance()!= null)	{
				// 102: show the SDK login UI
				VerifyActivity.getInstance().handler.sendEmptyMessage(102);
			}
				
		}else if (event.equals(Third_Local_Service_C2J)) {
			Intent intentService = new Intent(mActivity, LocalDialogService.class);
			intentService.putExtra("info", param);
			mActivity.startService(intentService);
			
		}else if(event.equals(Third_Show_Payment_C2J)){
			// The first ten '#'-separated fields map in order to the PAY_ keys; fewer than ten
			// drops the request and extras are ignored. String.split discards trailing empty
			// fields, so "1#2#3#4#5#6#7#8#9#" counts as nine. With "1#2#3#4#5#6#7#8#9#10",
			// PAY_SERVER_ID is 1 and PAY_LEVEL is 10.
			String itemarr[] = param.split("#");
			if (null != itemarr && itemarr.length >= 10) {
				Bundle b = new Bundle();
				b.putString("PAY_SERVER_ID", itemarr[0]);
				b.putString("PAY_LOGIN_ID", itemarr[1]);
				b.putString("PAY_UUID", itemarr[2]);
				b.putString("PAY_GOODS_ID", itemarr[3]);
				b.putString("PAY_GOODS_NAME", itemarr[4]);
				b.putString("PAY_GOODS_PRICE", itemarr[5]);
				b.putString("PAY_GOODS_NUM", itemarr[6]);
				b.putString("PAY_EXTRA_MSG", itemarr[7]);
				b.putString("PAY_NICKNAME", itemarr[8]);
				b.putString("PAY_LEVEL", itemarr[9]);
								
				ThirdMrg.getInstance().doPay(GameActivity.getInstance(), b);
			}
		}else if(event.equals(Third_Log_Debug_C2J)){
			L.d("debug:" + param);
		}else{
			L.d("no eventType :" + event);
		}

	}
	
	
	/**
	 * Called on the creation event; each check only logs and changes no state.
	 */
	private void checkEmulatorAndDebug() {
		if ((GameActivity.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
	        Log.e("com.droider.antidebug", "程序被修改为可调试状态");
			
	    if (android.os.Debug.isDebuggerConnected())
	        Log.e("com.droider.antidebug", "检测到测试器");
	    
	    if(isRunningInEmulator()){
			Log.e("com.droider.antidebug", "检测到模拟器");
		}
	}
	
	private void finishAllActivity() {
		// Finishes each tracked activity that is not already finishing; entries are never removed
		// from the list.
		for (int i = 0; i < mActivityLists.size(); i++) {
			if(mActivityLists.get(i) != null && !mActivityLists.get(i).isFinishing()){
				mActivityLists.get(i).finish();
			}
		}
	}

	/**
	 * Deletes depth-first, because File.delete fails on a non-empty directory; a null listing is
	 * treated as empty, and failed deletes are ignored.
	 */
	public static void deleteFile(File file) {
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File files[] = file.listFiles();
			if(files==null||files.length==0){
				file.delete();
				return;
			}
			for (int i = 0; i < files.length; i++) {
				deleteFile(files[i]);
			}
			file.delete();
		}
	}
	
	/**
	 * 获得设备屏幕的相关参数
	 */
	private void getScreenParameters() {
		// Both sizes come from one DisplayMetrics read, in pixels.
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
	}
	
	/**
	 * Identity (==), not equals, decides whether an activity is already tracked.
	 */
	private boolean isExistActivity(Activity activity)
	{
		boolean rst = false;
		for(int i=0;i<mActivityLists.size();i++)
		{
			if(activity==mActivityLists.get(i))
			{
				rst = true;
				break;
			}
		}
		return rst;
	}
	
	/**
	 * Runs getprop for ro.kernel.qemu and reports an emulator only when the first output line
	 * parses to 1. A missing or non-numeric line, or any exec failure, leaves false. The "exit"
	 * written to stdin and waitFor let the child finish before its output is read.
	 */
	boolean isRunningInEmulator() {
		boolean isEmu = false;
		String cmdString = "getprop ro.kernel.qemu";
		String ret = "";
		DataOutputStream dos = null;
		Process process = null;

		try {
			process = Runtime.getRuntime().exec(cmdString);
			dos = new DataOutputStream(process.getOutputStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream(), "GBK"));
			dos.writeBytes("exit\n");
			dos.flush();
			process.waitFor();
			ret = reader.readLine();
			int value = Integer.valueOf(ret);
			if (value == 1) {
				isEmu = true;
			}
		} catch (Exception e) {
		} finally {
			try {
				if (dos != null)
					dos.close();
				// Exceptions thrown during cleanup are swallowed.
				process.destroy();
			} catch (Exception e) {
			}
		}
		return isEmu;
	}
	
	private static boolean isEmpty(String str) {
	    return (str == null || str.equals(""));
	}
	
	/**
	 * 获取应用版本号
	 */
	public static String getVersionCode(Context context) {
	    // Returns the package's versionCode as text; if the package cannot be found, a fixed
	    // fallback string is returned rather than null.
	    String appVersionCode = null;
	    try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			appVersionCode = String.valueOf(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			appVersionCode = "10200?";
		}
	    return appVersionCode;
	}
	
	
	
	/**
	 * False until the creation event arrives, and never reset; it gates send and getResultFromCPP.
	 */
	private boolean isInitCPPManager;//c++ 平台是否初始化
	private int mWidth =-1;
	private int mHeight = -1;
	/**
	 * Latest activity from setCurActivity; the preference, screen-size and service-starting calls
	 * all dereference it.
	 */
	private Activity mActivity = null;
	/**
	 * Holds the zone/balance key layout built in recv, not the C++ field names.
	 */
	private JSONObject mRoleInfo = null;//C++上报的角色信息
	
	/**
	 * 监听到需要退出的Activity列表(存放所有运行的Activity)
	 */
	private List<Activity> mActivityLists;
	
}
