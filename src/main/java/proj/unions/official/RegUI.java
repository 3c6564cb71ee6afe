/*
 * Builds a full-screen account registration form inside the given activity, sends it to a login
 * server, and reads and writes strings in the "login_data" shared preferences. regMainUi first
 * copies the scale factors from ViewProtocol into the static scaleX/scaleY. It then loads and
 * resizes the asset bitmaps and places each widget at fixed design coordinates passed through
 * scaledX/scaledY, so those factors must be set before layout starts. The register button checks
 * the three fields on the UI thread, then a worker thread sends a GET request. On success the
 * credentials are stored through save and the game is entered; otherwise a toast is posted back to
 * the UI thread.
 */
package proj.unions.official;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import com.nineoldandroids.view.ViewHelper;

import proj.core.ViewProtocol;
import proj.entry.Constant;
import proj.syjt.GameActivity;
import proj.unions.cppmanager.CPPManager;
import proj.unions.third.ThirdConstDefine;
import proj.util.I18n;
import proj.util.Resources;
import proj.util.Utils;

public class RegUI implements Constant {
	/**
	 * Shared factors from design coordinates to screen pixels. Both start at 1 and are overwritten
	 * by each regMainUi call, so scaledX and scaledY return unscaled values until the first call.
	 */
	static float scaleY = 1;
	static float scaleX = 1;

	/**
	 * The cast truncates toward zero rather than rounding: with scaleX at 0.75, scaledX(335) gives
	 * 251.25 and returns 251.
	 */
	public static int scaledX(int v){
		    return (int) (scaleX * v);
	}
	
	public static int scaledY(int v){			
		return (int) (scaleY * v);
	}
	
	/**
	 * Reads a value stored as a string and parses it as an int. A missing key gives 0, while a
	 * stored non-numeric string makes Integer.parseInt throw NumberFormatException.
	 */
	public static int getSaveInt(String tag) {

		SharedPreferences sharedPreferences = CPPManager.getInstance()
				.getCurActivity().getSharedPreferences("login_data",
						Context.MODE_PRIVATE);

		String str = sharedPreferences.getString(tag, "");

		// The empty default passed to getString above is what lets a missing key fall into this
		// branch and return 0.
		if (str == "" || str.isEmpty()) {
			return 0;
		}
		return Integer.parseInt(str);
	}

	/**
	 * Returns the raw string for tag from the same "login_data" file that save writes, or an empty
	 * string when the key was never stored.
	 */
	public static String getSaveStr(String tag) {

		SharedPreferences sharedPreferences = CPPManager.getInstance()
				.getCurActivity().getSharedPreferences("login_data",
						Context.MODE_PRIVATE);
		return sharedPreferences.getString(tag, "");
	}

	/**
	 * Replaces act's content view with the registration form. Widget positions are design
	 * coordinates scaled through scaledX/scaledY, while widget sizes come from the already-scaled
	 * bitmaps.
	 */
	public static void regMainUi(final Activity act) {

		// Must run before any scaledX/scaledY call below, because every layout position reads
		// these statics.
		scaleX = ViewProtocol.ScaleX;
		scaleY = ViewProtocol.ScaleY;

		Bitmap loginBg = null, goLogin = null, backLogin = null, nameBg = null, pwdBg = null, pwdSureBg = null, rightBg = null, b400Bg = null;
		Bitmap tipBg = null;

		// All nine images load inside one try block. A failure on any one prints the trace and
		// leaves that bitmap and every one after it still null.
		try {

			loginBg = BitmapFactory.decodeStream(Resources.getAssetManager()
					.open("login/login_bg.png"));
			// Each bitmap is resized by the same factors as the coordinates, so its width and
			// height can serve directly as the size of the widget that shows it.
			loginBg = Utils.resizeImage(loginBg,
					scaleX, scaleY);

			goLogin = BitmapFactory.decodeStream(Resources.getAssetManager()
					.open("login/reg_go.png"));
			goLogin = Utils.resizeImage(goLogin,
					scaleX, scaleY);

			nameBg = BitmapFactory.decodeStream(Resources.getAssetManager()
					.open("login/reg_name.png"));
			nameBg = Utils.resizeImage(nameBg,
					scaleX, scaleY);

			pwdBg = BitmapFactory.decodeStream(Resources.getAssetManager()
					.open("login/reg_pw.png"));
			pwdBg = Utils.resizeImage(pwdBg,
					scaleX, scaleY);

			pwdSureBg = BitmapFactory.decodeStream(Resources.getAssetManager()
					.open("login/reg_pwsure.png"));
			pwdSureBg = Utils.resizeImage(pwdSureBg,
					scaleX, scaleY);

			rightBg = BitmapFactory.decodeStream(Resources.getAssetManager()
					.open("login/reg_right.png"));
			rightBg = Utils.resizeImage(rightBg,
					scaleX, scaleY);

			backLogin = BitmapFactory.decodeStream(Resources.getAssetManager()
					.open("login/reg_back.png"));
			backLogin = Utils.resizeImage(backLogin,
					scaleX, scaleY);

			b400Bg = BitmapFactory.decodeStream(Resources.getAssetManager()
					.open("login/reg_400.png"));
			b400Bg = Utils.resizeImage(b400Bg,
					scaleX, scaleY);

			tipBg = BitmapFactory.decodeStream(Resources.getAssetManager()
					.open("login/reg_tip.png"));
			tipBg = Utils.resizeImage(tipBg,
					scaleX, scaleY);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// One font size, taken once, is shared by all three input fields.
		int size = ViewProtocol.fontSize();

		// res holds the form in design layout; near the end it is nested inside a black frame
		// placed at the viewport rectangle.
		AbsoluteLayout res = new AbsoluteLayout(CPPManager.getInstance()
				.getCurActivity());
		res.setBackgroundDrawable(new BitmapDrawable(loginBg));

		android.widget.TextView nameTextView = new android.widget.TextView(
				res.getContext());
		nameTextView.setBackgroundDrawable(new BitmapDrawable(nameBg));
		// AbsoluteLayout.LayoutParams takes width, height, x and y in that order. Here the scaled
		// name image sets the box size and scaledX/scaledY give its position.
		res.addView(nameTextView, new AbsoluteLayout.LayoutParams(
				nameBg.getWidth(), nameBg.getHeight(), scaledX(335), scaledY(110)));
		final EditText et = new EditText(res.getContext());
		et.setPadding(scaledY(0), scaledX(0), 0, 0);
		et.setHint("请输入帐号");
		et.setSingleLine(true);
		et.setBackgroundColor(Color.TRANSPARENT);
		et.setTextColor(Color.WHITE);
		et.setTextSize(size);
		// IME_FLAG_NO_EXTRACT_UI stops the soft keyboard from switching to full-screen extract
		// mode in landscape, and IME_ACTION_DONE shows a Done action on the keyboard.
		et.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		res.addView(et, new AbsoluteLayout.LayoutParams(pwdBg.getWidth(),
				pwdBg.getHeight(), scaledX(541), scaledY(235)));
		// Static labels beside the account and password fields. The 6 to 16 range they show
		// matches the length checks run on submit.
		TextView textView = new TextView(res.getContext());
		textView.setText("(6-16位,字母或数字)");
		res.addView(textView, new AbsoluteLayout.LayoutParams(pwdBg.getWidth(),
				pwdBg.getHeight(), scaledX(956), scaledY(238)));

		final EditText pwet = new EditText(res.getContext());
		pwet.setPadding(scaledY(0), 0, 0, 0);
		pwet.setHint("请输入密码");
		pwet.setSingleLine(true);
		pwet.setBackgroundColor(Color.TRANSPARENT);
		pwet.setTextColor(Color.WHITE);
		pwet.setTextSize(size);
		pwet.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		res.addView(pwet, new AbsoluteLayout.LayoutParams(pwdBg.getWidth(),
				pwdBg.getHeight(), scaledX(541), scaledY(322)));
		TextView textView2 = new TextView(res.getContext());
		textView2.setText("(6-16位,字母或数字)");
		res.addView(textView2, new AbsoluteLayout.LayoutParams(pwdBg.getWidth(),
				pwdBg.getHeight(), scaledX(956), scaledY(322)));

		// The confirmation field is only compared for equality with the password on submit and is
		// never sent to the server.
		final EditText pwset = new EditText(res.getContext());
		pwset.setSingleLine(true);
		pwset.setBackgroundColor(Color.TRANSPARENT);
		pwset.setTextColor(Color.WHITE);
		pwset.setTextSize(size);
		pwset.setPadding(scaledY(0), 0, 10, 0);
		pwset.setHint("再次输入密码");
		pwset.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		res.addView(pwset, new AbsoluteLayout.LayoutParams(
				pwdSureBg.getWidth(), pwdSureBg.getHeight(), scaledX(541), scaledY(410)));

		TextView rightTextView = new TextView(res.getContext());
		rightTextView.setBackgroundDrawable(new BitmapDrawable(rightBg));
		res.addView(rightTextView, new AbsoluteLayout.LayoutParams(
				rightBg.getWidth(), rightBg.getHeight(), scaledX(670), scaledY(468)));
		
		// Tapping the terms image opens a dialog with the full service terms. The app name is
		// inserted from the I18n string table at each place where the text names the game.
		rightTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle ("服务条款")
				.setMessage("为了贯彻执行文化部颁布的《网络游戏管理暂行办法》、《关于贯彻实施<网络游戏管理暂行办法>的通知》以及《未成年人健康参与网络游戏提示》，星河游戏工作室（以下称“星河游戏工作室”）特此制定本《星河游戏工作室游戏用户个人信息及隐私保护政策》。\n"
						+"星河游戏工作室在此特别提醒用户仔细阅读本《星河游戏工作室游戏用户个人信息及隐私保护政策》中的各个条款（未成年人应当在其法定监护人陪同下阅读），并选择接受或者不接受本《星河游戏工作室游戏用户个人信息及隐私保护政策》。\n"
						+"1、游戏前提：主动控制游戏时间。游戏只是学习、生活的调剂。养成积极健康的游戏心态。\n"
						+"2、用户同意：个人隐私信息是指那些能够对用户进行个人辨识或涉及个人通信的信息，包括下列信息：用户的姓名，有效身份证件号码，家庭地址、电话号码，IP地址，电子邮件地址信息。而非个人隐私信息是指用户对本软件的操作状态以及使用习惯等一些明确且客观反映在星河游戏工作室服务器端的基本记录信息和其他一切个人隐私信息范围外的普通信息。\n"
						+"3、星河游戏工作室对用户账号进行以下管理申明：\n"
						+"（1）星河游戏工作室有权审查用户注册所提供的身份信息是否真实、有效，并应积极地采取技术与管理等合理措施保障用户账号的安全、有效；用户有义务妥善保管其账号及密码，并正确、安全地使用其账号及密码；\n"
						+"（2）用户对登录后所持账号产生的行为依法享有权利和承担责任；\n"
						+"（3）用户发现其账号或密码被他人非法使用或有使用异常的情况的，应及时根据星河游戏工作室公布的处理方式通知星河游戏工作室，并有权通知星河游戏工作室采取措施暂停该账号的登录和使用；\n"
						+"（4）星河游戏工作室接受用户的通知采取措施暂停用户账号的登录和使用时，有权利要求用户提供并核实与其注册身份信息相一致的个人有效身份信息；\n"
						+"（5）用户没有提供其个人有效身份证件或者提供的个人有效身份证件与所注册的身份信息不一致的，星河游戏工作室有权拒绝用户上述请求；\n"
						+"（6）用户为了维护其合法权益，向星河游戏工作室提供与所注册的身份信息相一致的个人有效身份信息时，星河游戏工作室将为用户提供账号注册人证明、原始注册信息等必要的协助和支持，并根据需要向有关行政机关和司法机关提供相关证据信息资料。\n"
						+"4、一般而言，星河游戏工作室公司基于下列原因需要使用到用户的信息资源：\n"
						+"（1）执行软件验证服务；\n"
						+"（2）执行软件升级服务；\n"
						+"（3）网络同步服务；\n"
						+"（4）提高用户的使用安全性并提供客户支持；\n"
						+"（5）因用户使用本软件特定功能或因用户要求星河游戏工作室或合作单位提供特定服务时，星河游戏工作室或合作单位则需要把用户的信息提供给与此相关联的第三方；\n"
						+"（6）执行星河游戏工作室的《隐私权声明》,用户可访问星河游戏工作室网站查阅该声明。\n"
						+"（7）其他有利于用户和星河游戏工作室利益的。\n"
						+"5、星河游戏工作室注重对用户信息资源的保护，会使用各种安全技术和程序来保护用户信息资源不被未经授权的访问、使用和泄漏。除法律或政府要求或用户同意等原因外，星河游戏工作室未经用户同意不向除合作单位以外的第三方公开、 透露用户信息资源。 但因下列原因而披露给第三方的除外：\n"
						+"（1）基于国家法律法规的规定而对外披露；\n"
						+"（2）应国家司法机关及其他有关机关基于法定程序的要求而披露；\n"
						+"（3）为保护星河游戏工作室或您的合法权益而披露；\n"
						+"（4）在紧急情况下，为保护其他用户及第三方人身安全而披露；\n"
						+"（5）用户本人或用户监护人授权披露的；\n"
						+"（6）应用户监护人合法要求而提供用户个人身份信息时。\n"
						+"6、游戏运营期间，星河游戏工作室始终保持对用户关于进入游戏、进行游戏、以及游戏疑问解答等服务，但因下列原因则除外：\n"
						+"（1）发布违法信息、严重违背社会公德、以及其他违反法律禁止性规定的行为；\n"
						+"（2）在接受星河游戏工作室服务时实施如盗号、骗号、骗取道具等不正当行为；\n"
						+"（3）提供虚假注册身份信息；\n\n"
						+"【游戏管理规则】\n"
						+"为了维护良好的游戏环境，星河游戏工作室要求玩家必须遵守以下规则。请仔细阅读以下游戏管理规则，如果您不同意以下任何一点，请立即终止使用。\n\n"		
						+"【帐号处罚细则】\n"
						+"警告：对轻微违反游戏既定规则的玩家进行口头警告\n"		
						+"禁言：停止玩家使用【部分/全部】游戏内聊天频道【一段时间/永久】\n"		
						+"强制离线：强制让违规玩家踢出服务器，结束玩家当前游戏线上程序部分的执行。 \n"		
						+"封停帐号：暂停违规玩家帐号登录游戏的权利。 \n"		
						+"删除档案：将违规玩家在游戏世界中的人物档案删除，不让该人物再出现在游戏世界。 \n"		
						+"承担法律责任：对于玩家的不当行为对他人或者星河游戏工作室造成损害或者与现行法律规定相违背的，违规玩家要依法承担相应的民事、行政或刑事责任。\n\n"

						+"【反骚扰管理规则】\n"		
						+"对于冒充系统散布与宗教、色情、诈骗、政治等等相关信息，进行违反国家法律或者违背社会道德文明准则行为一经发现，则对于有以上行为之用户帐号视情节给予禁言/强制离线/封停帐号/删除档案/承担法律责任的处罚，请勿以身试法。\n\n"

						+"【关于虚拟财产买卖】\n"
						+"《"+I18n.getLocalizedString("app_name")+"》由星河游戏工作室版权所有，星河游戏工作室拥有其所有虚拟物品的所有权，用户拥有的是临时性（在服务器开放的状态下）对于虚拟物品的使用权。\n"
						+"星河游戏工作室不认可任何线下交易行为。对帐号诈骗、盗号及盗号相关行为（包括但不限于盗取帐号、游戏数据、玩家个人资料、协助盗号者操作及转移物品等行为）将予以严厉打击和处 罚。一经查证属实或应有权机关的要求，星河游戏工作室有权视具体情况立即采取暂时隔离、永久隔离、封停帐号、删除档案等措施，情节严重的，星河游戏工作室保留对涉案玩 家追究法律责任的权利。在查证玩家被盗事件的过程中，为能够快速调查、处理问题，星河游戏工作室将会请相关玩家协助调查，其方式包括但不限于隔离调查、线上交流、线下交流等。\n\n"
						+"【命名管理规则】\n"
						+"虽然人物昵称、公会名称、摊位名称、商店名称、宠物名称等名称可以由您来命名，但是为了维护游戏世界中的洁净与和谐，星河游戏工作室的游戏不允许出现包括但不限于涉及种族/宗教、国家政治、淫秽的/粗俗的、诽谤/恐吓、宗教或宗教人物、工作人员、攻击性的、污辱性的以及可能引起误会的、违禁药品等内容的名称。如若发现，根据情况将有可能受到以下处罚：强制更名/封停帐号。\n\n"
						+"【游戏世界管理规则】\n"
						+"我们努力为玩家提供一个公平、和谐的游戏环境。任何破坏游戏公平的行为在我们的游戏世界里都不受欢迎，并将可能接受严厉的处罚。让我们一起为维护游戏世界的公平而努力，开心体验，健康游戏。\n"
						+"利用游戏BUG：游戏BUG是指游戏系统、程序、设定等方面存在的漏洞或不合理的现象。玩家有义务向GM报告在游戏中出现的BUG。严禁直接或间接利用游戏BUG、程序漏洞等获利或扰乱游戏秩序，或者利用BUG、漏洞以达到个人目的。如果玩家有该等行为，一经查实，我们将对其采取严厉的处罚措施。\n"
						+"未经许可的第三方软件：第三方软件是指用于在游戏中获取优势，但不属于《"+I18n.getLocalizedString("app_name")+"》软件的一部分的任何文件或程序，包括作弊性质的共存包、加速包以及相关辅助性质的外挂等（包括但不限于除游戏系统自带之功能外的自动打怪、自动练级、自动吃药、自动完成任务、加速性质或超出游戏设定范围等操作）。如若发现使用作弊性质的外挂以及相关辅助性质的外挂等，我们将对其采取严厉的处罚措施：强制离线/封停帐号/删除档案。\n"
						+"*星河游戏工作室有权利在任何时候终止对玩家提供《"+I18n.getLocalizedString("app_name")+"》的服务。\n"
						+"*用户并非任何时候都可以登陆服务器。\n"
						+"*在不可抗力因素下（如核战争、自然灾害、机房事故）引起的玩家虚拟财产消失，星河游戏工作室不负任何责任。\n\n"
						+"【重要提示】\n"
						+"星河游戏工作室在中国法律许可范围内对本文件《用户服务条款》拥有修改/杜撰/最终解释权；\n"
						+"用户必须接受此协议以享受《"+I18n.getLocalizedString("app_name")+"》所提供的服务，否则星河游戏工作室有权利要求玩家立即停用本软件并从手机上将其删除。");
				
				// The single button only dismisses the dialog; nothing here records that the terms
				// were read.
				builder.setNegativeButton("确定",  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				}).show();
			}
		});
		
		TextView goLoginImageView = new TextView(res.getContext());
		goLoginImageView.setBackgroundDrawable(new BitmapDrawable(goLogin));
		res.addView(goLoginImageView, new AbsoluteLayout.LayoutParams(
				goLogin.getWidth(), goLogin.getHeight(), scaledX(440), scaledY(548)));
		// Adds press-to-enlarge feedback. The touch listener returns false, so the click listener
		// set next still fires.
		zoomState(goLoginImageView);
		goLoginImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The checks run in a fixed order and stop at the first failure with one toast:
				// empty account, empty password, password and confirmation differ, account length,
				// then password length. For example, account "abc" with matching passwords
				// "123456" passes the first three checks and fails on account length.
				String nameP = et.getText().toString();
				String pwP = pwet.getText().toString();
				String pwsP = pwset.getText().toString();
				
				if (nameP == null || nameP.equals("")) {
					Toast.makeText(
							CPPManager.getInstance().getCurActivity(),
							"帐号不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				if (pwP == null || pwP.equals("")) {
					Toast.makeText(
							CPPManager.getInstance().getCurActivity(),
							"密码不能为空", Toast.LENGTH_LONG).show();
					return;
				}
				
				if (!pwP.equals(pwsP)) {
					Toast.makeText(
							CPPManager.getInstance().getCurActivity(),
							"确认密码和密码输入不相同", Toast.LENGTH_LONG).show();
					return;
				}
				
				// Both bounds are inclusive: 6 and 16 characters pass, 5 and 17 fail. The length
				// is counted in UTF-16 chars.
				if (nameP.length() > 16 || nameP.length() < 6) {
					Toast.makeText(
							CPPManager.getInstance().getCurActivity(),
							"帐号必需为6-16位字符", Toast.LENGTH_LONG).show();
					return;
				}
				
				if (pwP.length() > 16 || pwP.length() < 6) {
					Toast.makeText(
							CPPManager.getInstance().getCurActivity(),
							"密码必需为6-16位字符", Toast.LENGTH_LONG).show();
					return;
				}
				
				Toast.makeText(
						CPPManager.getInstance().getCurActivity(),
						"注册中,请稍后..", Toast.LENGTH_SHORT).show();
				
				//开启注册线程
				new Thread(new Runnable() {

					@Override
					public void run() {
						// This runs off the UI thread, so every toast from here goes through
						// act.runOnUiThread.
						try {
							// The account, password and GameActivity.unionId are joined with
							// backticks and URL-encoded as one path segment after the login URL
							// and "reg/". For account "abc123", password "xyz789" and unionId 5,
							// the encoded text is "abc123`xyz789`5".
							HttpGet httpGet = new HttpGet(ThirdConstDefine.getLoginUrl()+"reg/"+URLEncoder.encode(nameP+"`"+pwP+"`"+GameActivity.unionId, "UTF-8"));
							HttpClient client = new DefaultHttpClient();
							// The device model goes in a header named user_agent. It is
							// URL-encoded so that spaces and other characters reach the server
							// intact.
							httpGet.addHeader("user_agent",URLEncoder.encode(android.os.Build.MODEL, "utf-8"));
							HttpResponse httpResponse = client.execute(httpGet);
							HttpEntity entity = httpResponse.getEntity();

							String strRet = EntityUtils.toString(entity, "utf-8");
							
							// Drops a leading byte order mark that the server may prepend, so the
							// JSON text starts at its opening brace.
							if (strRet!=null&&strRet.startsWith("\ufeff")) {
								strRet = strRet.substring(1);
							}
							
							System.out.println("===request json===="+strRet);
							
							JSONObject result = new JSONObject(strRet);
							
							// getString throws JSONException when rescode is absent. That falls to
							// the generic catch, which only prints a trace and shows no toast.
							String resCode = result.getString("rescode");
							
							// On "0" the credentials go into GameActivity statics and into
							// preferences under "name" and "pw", and the registration activity is
							// finished. The game is then launched fresh, or told to continue
							// through enterSecond when an instance already exists.
							if (resCode.equals("0")) {
								//注册成功
								GameActivity.nameP = nameP;
								GameActivity.pwP = pwP;
								save("name", GameActivity.nameP);
								save("pw", GameActivity.pwP);
								act.finish();
								if(GameActivity.getInstance()==null){
							      Intent intent = new Intent(CPPManager.getInstance().getCurActivity(), GameActivity.class);
	                              intent.putExtras(new Bundle());
	                              CPPManager.getInstance().getCurActivity().startActivity(intent);
	                              CPPManager.getInstance().getCurActivity().finish();
								}else{
									GameActivity.getInstance().enterSecond();
								}
							}else {
								//服务器错误
								//做出各种错误的提示
								
								final String codemsg = resCode;
								// Each known failure code maps to its own toast, and any other
								// code gets a generic failure message. The returns inside the
								// branches only end this Runnable.
								act.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if (codemsg.equals("1")) {
											Toast.makeText(
													CPPManager.getInstance().getCurActivity(),
													"用户名不能为空", Toast.LENGTH_LONG).show();
											return;
										}else if (codemsg.equals("2")) {
											Toast.makeText(
													CPPManager.getInstance().getCurActivity(),
													"密码不能为空", Toast.LENGTH_LONG).show();
											return;
										}else if (codemsg.equals("3") ){
											Toast.makeText(
													CPPManager.getInstance().getCurActivity(),
													"该帐号已被注册", Toast.LENGTH_LONG).show();
											return;
										}else if (codemsg.equals("6") ){
											Toast.makeText(
													CPPManager.getInstance().getCurActivity(),
													"请更换DM或再次下载游戏", Toast.LENGTH_LONG).show();
											return;
										}else if (codemsg.equals("7") ){
											Toast.makeText(
													CPPManager.getInstance().getCurActivity(),
													"获取单机ID错误1", Toast.LENGTH_LONG).show();
											return;
										}else if (codemsg.equals("8") ){
											Toast.makeText(
													CPPManager.getInstance().getCurActivity(),
													"获取单机ID错误2", Toast.LENGTH_LONG).show();
											return;
										}else{
											Toast.makeText(
													CPPManager.getInstance().getCurActivity(),
													"注册失败", Toast.LENGTH_LONG).show();
											return;
										}
									}
								});
								
							}
						} catch (HttpHostConnectException e) {
							//弹出网络的的提示
							act.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									// Only a failed connection to the host reaches this network
									// toast.
									Toast.makeText(
											CPPManager.getInstance().getCurActivity(),
											"网络不给力,再试试吧..",
											Toast.LENGTH_LONG).show();
								}
							});

						} catch (Exception e) {
							// Any other failure, such as a timeout or a malformed response, is
							// only printed. The user sees nothing after the earlier "registering"
							// toast.
							e.printStackTrace();
						}
					}
				}).start();

			}
		});
		
		// The back button sits at the top-left. It rebuilds the login screen in the same activity
		// through OfficialLoginUI.loginMainUi, which replaces this form's content view.
		TextView backLand = new TextView(res.getContext());
		zoomState(backLand);
		backLand.setBackgroundDrawable(new BitmapDrawable(backLogin));
		res.addView(backLand, new AbsoluteLayout.LayoutParams(
				backLogin.getWidth(), backLogin.getHeight(), scaledX(28), scaledY(30)));

		backLand.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//界面切换到登陆界面.
				OfficialLoginUI.loginMainUi(act);

			}
		});
		
		// Two images near the bottom of the form; neither one has a click listener.
		TextView b400TextView = new TextView(res.getContext());
		b400TextView.setBackgroundDrawable(new BitmapDrawable(b400Bg));
		res.addView(b400TextView, new AbsoluteLayout.LayoutParams(
				b400Bg.getWidth(), b400Bg.getHeight(), scaledX(450), scaledY(650)));
		
		TextView tipTextView = new TextView(res.getContext());
		tipTextView.setBackgroundDrawable(new BitmapDrawable(tipBg));
		res.addView(tipTextView, new AbsoluteLayout.LayoutParams(
				tipBg.getWidth(), tipBg.getHeight(), scaledX(400), scaledY(670)));

		// ViewPortRect entries 2 and 3 are used as width and height, and entries 0 and 1 as x and
		// y. Any area of the activity outside that rectangle stays black.
		AbsoluteLayout frameLayoutItem = new AbsoluteLayout(act);
		frameLayoutItem.setBackgroundColor(Color.BLACK);
		frameLayoutItem.addView(res, new AbsoluteLayout.LayoutParams(
				(int) ViewProtocol.ViewPortRect[2], (int) ViewProtocol.ViewPortRect[3], (int) ViewProtocol.ViewPortRect[0],
				(int) ViewProtocol.ViewPortRect[1]));
		act.setContentView(frameLayoutItem);

	}

	/**
	 * Stores s under tag in "login_data". commit writes synchronously and blocks the caller until
	 * it is done. getSaveStr and getSaveInt read back from the same file.
	 */
	public static void save(String tag, String s) {
		SharedPreferences sharedPreferences = CPPManager.getInstance()
				.getCurActivity().getSharedPreferences("login_data",
						Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putString(tag, s);

		editor.commit();
	}

	/**
	 * Scales the view to 110% on press and back to 100% on release or cancel. Returning false
	 * leaves the event unconsumed, so the view's click listener still runs.
	 */
	private static void zoomState(final TextView view) {

		view.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View vv, MotionEvent arg1) {

				// Moves other than down, up and cancel leave the scale as it is, so a drag keeps
				// the view enlarged until up or cancel arrives.
				switch (arg1.getAction()) {
				case MotionEvent.ACTION_DOWN:
					ViewHelper.setScaleX(view, 1.1f);
					ViewHelper.setScaleY(view, 1.1f);
					break;
				case MotionEvent.ACTION_UP:
					ViewHelper.setScaleX(view, 1f);
					ViewHelper.setScaleY(view, 1f);
					break;
				case MotionEvent.ACTION_CANCEL:
					ViewHelper.setScaleX(view, 1f);
					ViewHelper.setScaleY(view, 1f);
					break;
				}
				return false;
			}
		});
	}
}
