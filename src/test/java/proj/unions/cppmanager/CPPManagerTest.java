/*
 * Exercises CPPManager, the bridge between C++ and Java. Tests feed it events through
 * recvMsgFromCPlusPlus and queries through returnResultToCPP and getResultFromCPP. They then read
 * what it produced: messages recorded in Cocos2dxHelper.sent, services started on the application,
 * and the static DATA, ROLE and lastPay kept by SFOnlineHelper. Most tests launch a GameActivity
 * first, and several depend on the platform-created event having arrived, since CPPManager sends
 * nothing before it. setUp clears the SDK's static state because it outlives each test.
 */
package proj.unions.cppmanager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import proj.AppDriver;
import proj.core.GameApplication;
import proj.entry.ResourceVersionHelper;
import proj.pushservice.CreateDialogService;
import proj.pushservice.LocalDialogService;
import proj.syjt.GameActivity;
import proj.syjt.GameActivityTest;
import proj.syjt.VerifyActivity;
import proj.unions.third.ThirdUnionMgr;

@RunWith(RobolectricTestRunner.class)
public class CPPManagerTest {
	static final String CREATED = "Third_ThirdPlatformManager_Has_Created_C2J";
	/**
	 * Role JSON left without its closing brace, so tests append extra fields, or just "}", to
	 * build each payload.
	 */
	static final String ROLE = "{\"roleId\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":7,\"serverId\":3,\"serverName\":\"S3\"";
	final Application app = RuntimeEnvironment.getApplication();
	CPPManager cpp;
	GameActivity game;

	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
		SFOnlineHelper.DATA.clear();
		SFOnlineHelper.ROLE.clear();
		SFOnlineHelper.lastPay = null;
		cpp = CPPManager.getInstance();
	}

	void startGame() {
		game = AppDriver.launch(GameActivity.class, new Intent());
	}

	/**
	 * Flattens each recorded message to "event|number|text" so that a whole sequence compares as
	 * one list.
	 */
	static List<String> sent() {
		List<String> out = new ArrayList<String>();
		for (String[] m : Cocos2dxHelper.sent) {
			out.add(String.join("|", m));
		}
		return out;
	}

	// Platform created, nothing before it, not-JSON, debug and unknown events dropped
	@Test
	public void platformCreatedRepliesAndOpensTheWayToCpp() {
		startGame();
		cpp.exitGame(true);
		// Before the platform-created event, exitGame sends nothing and queries get this fixed
		// answer.
		assertEquals("Has not been initialized!", cpp.getResultFromCPP("Third_Get_RoleInfo_J2C", "", ""));
		// A payload that is not JSON does not count as the created event; the debug and unknown
		// events after it send nothing either.
		cpp.recvMsgFromCPlusPlus(CREATED, "", "not json");
		cpp.recvMsgFromCPlusPlus("Third_Log_Debug_C2J", "hello", "{}");
		cpp.recvMsgFromCPlusPlus("No_Such_Event", "", "{}");
		assertTrue(sent().isEmpty());
		// The valid created event is answered with Third_CPPPlarformManager_Has_Created_J2C
		// carrying 2; after it, exitGame(true) and exitGame(false) send 1 and 0.
		cpp.recvMsgFromCPlusPlus(CREATED, "", "{}");
		cpp.exitGame(true);
		cpp.exitGame(false);
		assertEquals(asList("Third_CPPPlarformManager_Has_Created_J2C|2|", "Third_Exit_Game_J2C|1|",
				"Third_Exit_Game_J2C|0|"), sent());
	}

	// Role info finished (union 91052), and a role with a field missing
	@Test
	public void roleInfoStartsThePushServiceAndGivesTheSdkTheRole() throws Exception {
		startGame();
		ThirdUnionMgr.SetUnionId("91052");
		// With union 91052, finished role info starts CreateDialogService and hands the role to
		// the SDK, where the JSON's serverId and serverName become zoneId and zoneName;
		// enterServer and gameinfo hold the same JSON.
		cpp.recvMsgFromCPlusPlus("Third_RoleInfo_Has_Finished_C2J", "r1#3", ROLE + "}");
		Intent push = shadowOf(app).getNextStartedService();
		assertEquals(CreateDialogService.class.getName(), push.getComponent().getClassName());
		assertEquals("7bfa26763b70ad64fb75fdb462fd6077Z1", push.getStringExtra("info"));
		assertEquals("{roleId=r1, roleName=Hero, roleLevel=7, zoneId=3, zoneName=S3}", SFOnlineHelper.ROLE.toString());
		assertEquals(3, new JSONObject(SFOnlineHelper.DATA.get("enterServer")).getInt("zoneId"));
		assertEquals(SFOnlineHelper.DATA.get("enterServer"), SFOnlineHelper.DATA.get("gameinfo"));
		SFOnlineHelper.ROLE.clear();
		SFOnlineHelper.DATA.clear();
		// A role with only roleId still starts the push service but gives the SDK nothing.
		cpp.recvMsgFromCPlusPlus("Third_RoleInfo_Has_Finished_C2J", "r2", "{\"roleId\":\"r2\"}");
		assertNotNull(shadowOf(app).getNextStartedService());
		assertTrue(SFOnlineHelper.ROLE.isEmpty() && SFOnlineHelper.DATA.isEmpty());
	}

	// Show login (102 to VerifyActivity) and local service
	@Test
	public void showLoginAndLocalService() throws Exception {
		VerifyActivity verify = GameActivityTest.verifyBehind();
		// With no GameActivity yet, show-login posts nothing to VerifyActivity.
		cpp.recvMsgFromCPlusPlus("Third_Show_Login_C2J", "", "{}");
		assertFalse("no game yet", verify.handler.hasMessages(102));
		startGame();
		cpp.recvMsgFromCPlusPlus("Third_Show_Login_C2J", "", "{}");
		assertTrue(verify.handler.hasMessages(102));
		// Removed so the queued 102 cannot run later in this test.
		verify.handler.removeMessages(102);
		// The local-service params pass unchanged to LocalDialogService as its info extra.
		cpp.recvMsgFromCPlusPlus("Third_Local_Service_C2J", "add#k1#hi#8#30#0", "{}");
		Intent local = shadowOf(app).getNextStartedService();
		assertEquals(LocalDialogService.class.getName(), local.getComponent().getClassName());
		assertEquals("add#k1#hi#8#30#0", local.getStringExtra("info"));
	}

	// Show payment, 10 fields and 9
	@Test
	public void paymentNeedsTenFields() {
		startGame();
		// Ten '#' fields in PaymentTest.KEYS order. Price 6.5 reaches the SDK as 650 (times 100),
		// with item gem and count 2. The order id starts with the server, login and uuid ids
		// 1_2_3, then the union 91041, goods id 4 and count 2.
		cpp.recvMsgFromCPlusPlus("Third_Show_Payment_C2J", "1#2#3#4#gem#6.5#2#extra#nick#9", "{}");
		assertTrue(SFOnlineHelper.lastPay, SFOnlineHelper.lastPay.startsWith("650|gem|2|1_2_3_91041_4_2_"));
		SFOnlineHelper.lastPay = null;
		// With the tenth field empty, no pay request reaches the SDK.
		cpp.recvMsgFromCPlusPlus("Third_Show_Payment_C2J", "1#2#3#4#gem#6.5#2#extra#nick#", "{}");
		assertNull(SFOnlineHelper.lastPay);
	}

	// Role report and release: union 91051 reports, release, GameApplication.exit with the game up
	@Test
	public void roleReportsGoToTheSdkAndTheLastLeavesWithTheRelease() throws Exception {
		VerifyActivity verify = GameActivityTest.verifyBehind();
		// VerifyActivity becomes the current activity so the test can check that release finishes
		// it along with the game.
		cpp.setCurActivity(verify);
		startGame();
		ThirdUnionMgr.SetUnionId("91051");
		// While the game is up, GameApplication.exit does not end the process; the SDK answers
		// onNoExiterProvide, so the game's own exit dialog shows once the looper runs.
		assertFalse(AppDriver.exits(() -> ((GameApplication) app).exit()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the exit dialog instead", ShadowDialog.getLatestDialog().isShowing());
		// releaseGameRes does end the process: both activities finish and the process is killed.
		// With no role reported yet, no gameexit entry is written.
		assertTrue(AppDriver.exits(cpp::releaseGameRes));
		assertFalse("no report yet", SFOnlineHelper.DATA.containsKey("gameexit"));
		assertTrue(game.isFinishing() && verify.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		String report = ",\"rmb\":50,\"roleVip\":2,\"unionId\":\"91051\",\"flag\":";
		// rmb, roleVip, unionId and flag follow the role fields, and the flag names the report. A
		// createrole report on its own leaves DATA empty.
		cpp.recvMsgFromCPlusPlus("Third_RoleInfo_Report", "", ROLE + report + "\"createrole\"}");
		assertTrue(SFOnlineHelper.DATA.isEmpty());
		cpp.recvMsgFromCPlusPlus("Third_RoleInfo_Report", "", ROLE + report + "\"levelup\"}");
		// rmb becomes roleBalance and unionId becomes roleUserParty.
		JSONObject levelUp = new JSONObject(SFOnlineHelper.DATA.get("levelup"));
		assertEquals(50, levelUp.getInt("roleBalance"));
		assertEquals("91051", levelUp.getString("roleUserParty"));
		// The replace turns roleLevel 7 into 8; it is the only 7 in ROLE.
		cpp.recvMsgFromCPlusPlus("Third_RoleInfo_Report", "", ROLE.replace("7", "8") + report + "\"gamestart\"}");
		// DATA keeps insertion order, so createrole was stored after the levelup entry and before
		// gamestart.
		assertEquals(asList("levelup", "createrole", "gamestart"), new ArrayList<String>(SFOnlineHelper.DATA.keySet()));
		assertTrue(AppDriver.exits(cpp::releaseGameRes));
		// Release now writes gameexit as a copy of the last gamestart report, hence roleLevel 8.
		assertEquals(SFOnlineHelper.DATA.get("gamestart"), SFOnlineHelper.DATA.get("gameexit"));
		assertEquals(8, new JSONObject(SFOnlineHelper.DATA.get("gameexit")).getInt("roleLevel"));
	}

	// Queries
	@Test
	public void queriesAnswerEachKey() throws Exception {
		VerifyActivity verify = GameActivityTest.verifyBehind();
		startGame();
		// The model is answered URL-encoded: "Pixel 7" becomes "Pixel+7".
		ShadowBuild.setModel("Pixel 7");
		GameActivity.nameP = "tok#u";
		GameActivity.pwP = "123";
		String[][] answers = { { "Third_Install_Apk_Zip_Dir_C2J", verify.getApplicationInfo().sourceDir },
				{ "Third_Install_Apk_Zip_Filter_C2J", "pkm" }, { "Third_Login_UserName_C2J", "tok#u" },
				{ "Third_Login_UserPassword_C2J", "123" }, { "Third_Login_IP_C2J", "127.0.0.1" },
				{ "Third_Login_Port_C2J", "8001" }, { "Third_Login_UniondId_C2J", "91041" },
				{ "Third_GameRes_Path_C2J", Environment.getExternalStorageDirectory() + "/superhero_cn/" + ResourceVersionHelper.apkResVersion },
				{ "Third_Mobile_Model_C2J", "Pixel+7" },
				{ "Third_Local_ResVersion_C2J", "" + ResourceVersionHelper.getInstance().getResourceVersion() },
				{ "No_Such_Key", "" } };
		for (String[] a : answers) {
			// The key doubles as the failure message; an unknown key is answered with an empty
			// string.
			assertEquals(a[0], a[1], cpp.returnResultToCPP(a[0], "", ""));
		}
		// Guards against the first case passing only because sourceDir and the answer were both
		// null.
		assertNotNull(answers[0][1]);
		assertEquals(game.getResources().getDisplayMetrics().widthPixels, cpp.getWidth());
		assertEquals(game.getResources().getDisplayMetrics().heightPixels, cpp.getHeight());
		assertEquals("1", CPPManager.getVersionCode(game));
		// nameP and pwP are static, so they are cleared for later tests.
		GameActivity.nameP = "";
		GameActivity.pwP = "";
	}

	// getRoleInfo
	@Test
	public void roleInfoIsReadFromCppWhenWhole() throws Exception {
		startGame();
		// Cocos2dxHelper.results holds the answer C++ gives for each key.
		Cocos2dxHelper.results.put("Third_Get_RoleInfo_J2C", ROLE + ",\"rmb\":50}");
		assertNull("not created yet", cpp.getRoleInfo());
		cpp.recvMsgFromCPlusPlus(CREATED, "", "{}");
		assertEquals("Hero", cpp.getRoleInfo().getString("roleName"));
		Cocos2dxHelper.results.put("Third_Get_RoleInfo_J2C", ROLE + "}");
		// Without rmb the answer counts as incomplete and getRoleInfo returns null.
		assertNull("no rmb", cpp.getRoleInfo());
	}

	// Key-value store
	@Test
	public void localFileKeepsReplacesAndRemovesValues() {
		startGame();
		// A missing key reads as an empty string, a second write replaces the first, and removal
		// brings the empty answer back.
		assertEquals("", cpp.readLocalFile("account"));
		cpp.writeLocalFile("account", "a1");
		cpp.writeLocalFile("account", "a2");
		assertEquals("a2", cpp.readLocalFile("account"));
		cpp.removeLocalFile("account");
		assertEquals("", cpp.readLocalFile("account"));
	}
}
