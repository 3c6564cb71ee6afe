/*
 * Builds a full-screen login screen from asset images scaled and placed at fixed design
 * coordinates, backed by a private preferences store named "login_data". Saved values come in
 * through getSaveStr and getSaveInt to prefill the fields and the remember toggle, and go out
 * through save after a successful login or one-tap registration. The login and one-tap
 * registration buttons each send an HTTP GET on a background thread and read "rescode" from the
 * JSON reply. On success they close the given activity and then either start GameActivity or call
 * enterSecond on its running instance. scaledX and scaledY return unscaled design values until
 * loginMainUi has copied the scale factors in.
 */
package proj.unions.official;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import proj.core.GameApplication;
import proj.core.ViewProtocol;
import proj.entry.Constant;
import proj.syjt.GameActivity;
import proj.unions.cppmanager.CPPManager;
import proj.unions.third.ThirdConstDefine;
import proj.util.Resources;
import proj.util.Utils;

public class OfficialLoginUI implements Constant {

	/**
	 * Copied from ViewProtocol at the start of loginMainUi; the default of 1 makes scaledX and
	 * scaledY return design values unchanged before then.
	 */
	static float scaleY = 1;
	static float scaleX = 1;
	/**
	 * Prefix for per-account entries: each remembered account is stored as this prefix plus the
	 * name, mapped to its password.
	 */
	static String sub_login_key = "login_s_";
	/**
	 * Written with the row picked in the account chooser; the chooser itself always opens with row
	 * 0 checked.
	 */
	static int mSelectedItem = 0;

	/**
	 * Multiplies a design x by scaleX and truncates, e.g. 335 with scaleX 0.5 gives 167.
	 */
	public static int scaledX(int x) {
		return (int) (x * scaleX);
	}

	public static int scaledY(int y) {
		return (int) (y * scaleY);
	}

	/**
	 * Keeps only keys with the account prefix and strips it, so "login_s_abc" yields "abc" while
	 * "name", "pw" and "needsave" are skipped. Order follows the map returned by getAll, and the
	 * list is empty when no account is stored.
	 */
	public static List<String> getAllName() {
		SharedPreferences spf = CPPManager.getInstance().getCurActivity()
				.getSharedPreferences("login_data", Context.MODE_PRIVATE);
		List<String> result = new ArrayList<String>();

		for (String k : spf.getAll().keySet()) {
			if (k.startsWith(sub_login_key)) {
				result.add(k.substring(sub_login_key.length()));
			}
		}

		return result;
	}

	/**
	 * Values are stored as strings: a missing or empty value gives 0, "1" gives 1, and non-numeric
	 * text makes parseInt throw NumberFormatException.
	 */
	public static int getSaveInt(String key) {
		SharedPreferences sp = CPPManager.getInstance().getCurActivity()
				.getSharedPreferences("login_data", Context.MODE_PRIVATE);
		String data = sp.getString(key, "");
		if (data == null || "".equals(data)) {
			return 0;
		} else {
			return Integer.parseInt(data);
		}
	}

	/**
	 * Returns "" when the key is absent, so the fields start empty on first use.
	 */
	public static String getSaveStr(String key) {
		SharedPreferences sp = CPPManager.getInstance().getCurActivity()
				.getSharedPreferences("login_data", Context.MODE_PRIVATE);
		String data = sp.getString(key, "");
		return data;
	}

	/**
	 * Builds views and calls setContentView on the given activity, so it must run on that
	 * activity's UI thread.
	 */
	public static void loginMainUi(final Activity act) {
		// 界面按钮图片
		Bitmap bg = null;
		Bitmap go = null; // 进入游戏
		Bitmap name = null; // 用户名图片
		Bitmap name1 = null; // 用户名图片
		Bitmap pw = null; // 密码图片
		Bitmap reg = null; // 注册
		Bitmap regone = null; // 快速注册图片
		Bitmap remember = null;
		Bitmap remember2 = null;
		Bitmap tipimg = null;
		Bitmap arrow = null;

		// Scale and font size are read once per call, so sizes and positions follow ViewProtocol
		// as it is when the screen is built.
		scaleX = ViewProtocol.ScaleX;
		scaleY = ViewProtocol.ScaleY;
		int textsize = ViewProtocol.fontSize();

		// Each image is decoded from the assets and resized by the same scale factors that scaledX
		// and scaledY use, so image sizes and positions stay in proportion.
		try {
			bg = Utils.resizeImage(BitmapFactory.decodeStream(Resources.getAssetManager().open("login/login_bg.png")),
					scaleX, scaleY);
			go = Utils.resizeImage(BitmapFactory.decodeStream(Resources.getAssetManager().open("login/login_go.png")),
					scaleX, scaleY);
			Utils.resizeImage(
					BitmapFactory.decodeStream(Resources.getAssetManager().open("login/login_manger.png")), scaleX,
					scaleY);
			name = Utils.resizeImage(BitmapFactory.decodeStream(Resources.getAssetManager().open("login/login_name.png")),
					scaleX, scaleY);
			regone = Utils.resizeImage(
					BitmapFactory.decodeStream(Resources.getAssetManager().open("login/login_one_reg.png")), scaleX,
					scaleY);
			name1 = Utils.resizeImage(
					BitmapFactory.decodeStream(Resources.getAssetManager().open("login/login_name1.png")), scaleX,
					scaleY);
			pw = Utils.resizeImage(BitmapFactory.decodeStream(Resources.getAssetManager().open("login/login_pw.png")),
					scaleX, scaleY);
			reg = Utils.resizeImage(BitmapFactory.decodeStream(Resources.getAssetManager().open("login/login_reg.png")),
					scaleX, scaleY);

			remember = Utils.resizeImage(
					BitmapFactory.decodeStream(Resources.getAssetManager().open("login/login_remember.png")), scaleX,
					scaleY);
			remember2 = Utils.resizeImage(
					BitmapFactory.decodeStream(Resources.getAssetManager().open("login/login_remember2.png")), scaleX,
					scaleY);

			tipimg = Utils.resizeImage(BitmapFactory.decodeStream(Resources.getAssetManager().open("login/reg_tip.png")),
					scaleX, scaleY);

			arrow = Utils.resizeImage(
					BitmapFactory.decodeStream(Resources.getAssetManager().open("login/login_select.png")), scaleX,
					scaleY);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// 中心布局
		AbsoluteLayout core = new AbsoluteLayout(act);
		core.setBackgroundDrawable(new BitmapDrawable(bg)); // 设置背景图片

		// 用户名
		TextView nameView = new TextView(core.getContext());
		nameView.setBackgroundDrawable(new BitmapDrawable(name));
		// The width and height come from the already-scaled bitmap, while the position goes
		// through scaledX and scaledY.
		core.addView(nameView,
				new AbsoluteLayout.LayoutParams(name.getWidth(), name.getHeight(), scaledX(335), scaledY(176)));

		// 用户名输入
		final EditText et = new EditText(core.getContext());
		et.setPadding(scaledY(0), scaledX(0), 0, 0);
		et.setBackgroundColor(Color.TRANSPARENT);
		core.addView(et,
				new AbsoluteLayout.LayoutParams(name1.getWidth(), name1.getHeight(), scaledX(535), scaledY(300)));
		et.setHint("请输入帐号");
		et.setSingleLine(true);
		// Prefilled from "name", which is written after a successful login with remember on, or
		// after a one-tap registration.
		et.setText(getSaveStr("name"));
		et.setTypeface(Typeface.SANS_SERIF);
		et.setTextColor(Color.WHITE);
		et.setTextSize(textsize);
		// Puts the cursor after the prefilled text.
		et.setSelection(et.getText().toString().length());
		// Shows a Done action and keeps the keyboard from opening a full-screen extract editor.
		et.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		// 密码
		final EditText pwet = new EditText(core.getContext());
		pwet.setPadding(scaledY(0), 0, 0, 0);
		pwet.setHint("请输入密码");
		pwet.setSingleLine(true);
		pwet.setText(getSaveStr("pw"));
		pwet.setTransformationMethod(PasswordTransformationMethod.getInstance());
		pwet.setTypeface(Typeface.SANS_SERIF);
		pwet.setBackgroundColor(Color.TRANSPARENT);
		pwet.setTextColor(Color.WHITE);
		pwet.setTextSize(textsize);
		pwet.setSelection(pwet.getText().toString().length());
		pwet.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		core.addView(pwet,
				new AbsoluteLayout.LayoutParams(pw.getWidth(), pw.getHeight(), scaledX(535), scaledY(386)));

		// Final copies so the click listener below can swap between the two images.
		final Bitmap remember_final = remember;
		final Bitmap remember2_final = remember2;
		// 是否保存密码
		Bitmap _remember = null;
		// A "needsave" of 1 shows the remember image; 0 or a missing value shows remember2.
		if (getSaveInt("needsave") == 1) { // 如果是记住密码的，显示记住密码的按钮
			_remember = remember;
		} else {
			_remember = remember2;
		}

		final TextView checkremember = new TextView(core.getContext());
		checkremember.setBackgroundDrawable(new BitmapDrawable(_remember));
		core.addView(checkremember,
				new AbsoluteLayout.LayoutParams(_remember.getWidth(), _remember.getHeight(), scaledX(956), scaledY(390)));
		checkremember.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The toggle reads the stored flag, not the view, so image and value stay in step:
				// 0 switches to remember and stores "1", and any other value switches to remember2
				// and stores "0".
				if (getSaveInt("needsave") == 0) {
					checkremember.setBackgroundDrawable(new BitmapDrawable(remember_final));
					save("needsave", "1");
				} else {
					checkremember.setBackgroundDrawable(new BitmapDrawable(remember2_final));
					save("needsave", "0");
				}
			}
		});

		// 选择用户
		TextView select = new TextView(core.getContext());
		select.setBackgroundDrawable(new BitmapDrawable(arrow));

		core.addView(select,
				new AbsoluteLayout.LayoutParams(arrow.getWidth(), arrow.getHeight(), scaledX(880), scaledY(310)));
		select.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// Names are reread on each tap, so accounts saved after the screen was built still
				// appear. Picking a row fills the name and the password stored under the prefixed
				// key.
				final List<String> names = getAllName();

				AlertDialog.Builder builder = new AlertDialog.Builder(act).setTitle("选择帐号");

				builder.setSingleChoiceItems(names.toArray(new String[names.size()]), 0, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						mSelectedItem = which;
						String n = names.get(which);
						String p = getSaveStr(sub_login_key + n);
						et.setText(n);
						pwet.setText(p);

						dialog.dismiss();
					}
				}).create();
				
				builder.show();
			}
		});

		// 进入游戏
		TextView enter = new TextView(core.getContext());
		enter.setBackgroundDrawable(new BitmapDrawable(go));
		core.addView(enter,
				new AbsoluteLayout.LayoutParams(go.getWidth(), go.getHeight(), scaledX(760), scaledY(478)));
		zoomState(enter);
		enter.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The fields are copied into GameActivity's static fields before the thread
				// starts, and the thread builds its request from those copies.
				GameActivity.nameP = et.getText().toString();
				GameActivity.pwP = pwet.getText().toString();
				Toast.makeText(act, "正在登录,请稍后...", Toast.LENGTH_SHORT).show();
				new Thread(new Runnable() {

					public void run() {
						try {
							// Name and password are joined with a backtick and URL-encoded as one
							// path segment after "check/", e.g. "a" and "b" become "a%60b".
							String url = ThirdConstDefine.getLoginUrl() + "check/" + URLEncoder.encode(GameActivity.nameP + "`" + GameActivity.pwP , "UTF-8");
							HttpGet request = new HttpGet(url);
							HttpClient httpClient = new DefaultHttpClient();
							HttpResponse response;
							response = httpClient.execute(request);
							HttpEntity httpEntity = response.getEntity();
							String result = EntityUtils.toString(httpEntity, "utf-8");
							// Drops a leading byte order mark so the text parses as JSON.
							if (result != null && result.startsWith("\ufeff")) {
								result = result.substring(1);
							}
							System.out.println("===request json====" + result);
							JSONObject json = new JSONObject(result);
							String rescode = json.getString("rescode");
							// A rescode of "1" is a success. The credentials are stored only when
							// the remember flag is 1: once as the last account for prefilling and
							// once under the prefixed key for the chooser.
							if (rescode.equals("1")) {
								if (getSaveInt("needsave") == 1) {
									save("name", GameActivity.nameP);
									save("pw", GameActivity.pwP);
									save(sub_login_key + GameActivity.nameP, GameActivity.pwP);
								}
								// Closes the login activity. With no GameActivity instance, a new
								// one is started from the current activity and that activity is
								// finished too; otherwise the running instance continues through
								// enterSecond.
								act.finish();

								if (GameActivity.getInstance() == null) {
									Intent intent = new Intent(CPPManager.getInstance().getCurActivity(), GameActivity.class);
									Bundle bundle = new Bundle();
									intent.putExtras(bundle);
									CPPManager.getInstance().getCurActivity().startActivity(intent);
									CPPManager.getInstance().getCurActivity().finish();
								} else {
									GameActivity.getInstance().enterSecond();
								}

							} else {
								// Any other rescode is reported as a wrong password. Toasts go
								// through runOnUiThread because this code runs on the worker
								// thread.
								act.runOnUiThread(new Runnable() {

									public void run() {
										Toast.makeText(act, "密码错误", Toast.LENGTH_SHORT).show();
									}
								});
							}
						} catch (HttpHostConnectException e) {
							act.runOnUiThread(new Runnable() {

								public void run() {
									Toast.makeText(act, "登录服务器失败", Toast.LENGTH_SHORT).show();
								}
							});
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});

		// 注册
		TextView reg1 = new TextView(core.getContext());
		reg1.setBackgroundDrawable(new BitmapDrawable(regone));
		core.addView(reg1,
				new AbsoluteLayout.LayoutParams(regone.getWidth(), regone.getHeight(), scaledX(356), scaledY(478)));
		zoomState(reg1);
		reg1.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				Toast.makeText(act, "注册中,请稍后..", Toast.LENGTH_SHORT).show();

				new Thread(new Runnable() {
					public void run() {
						try {
							// 发送Get请求到服务器
							String url = ThirdConstDefine.getLoginUrl() + "reg/" + URLEncoder.encode("``" + GameActivity.unionId, "UTF-8");
							HttpGet request = new HttpGet(url);
							HttpClient httpClient = new DefaultHttpClient();
							// The device model is URL-encoded and sent in a "user_agent" header.
							request.addHeader("user_agent", URLEncoder.encode(android.os.Build.MODEL, "utf-8"));
							HttpResponse response;
							response = httpClient.execute(request);
							HttpEntity httpEntity = response.getEntity();
							String result = EntityUtils.toString(httpEntity, "utf-8");
							if (result != null && result.startsWith("\ufeff")) {
								result = result.substring(1);
							}
							JSONObject json = new JSONObject(result);
							String rescode = json.getString("rescode");
							// "0" is a registration, as in RegUI; any other code enters nothing.
							if (!rescode.equals("0")) {
								act.runOnUiThread(new Runnable() {

									public void run() {
										Toast.makeText(act, "注册失败", Toast.LENGTH_SHORT).show();
									}
								});
								return;
							}
							// The server-issued name and password are saved whatever the remember
							// flag says, so the new account prefills the next screen and appears
							// in the chooser.
							GameActivity.nameP = json.getString("name");
							GameActivity.pwP = json.getString("pw");

							save("name", GameActivity.nameP);
							save("pw", GameActivity.pwP);
							save(sub_login_key + GameActivity.nameP, GameActivity.pwP);
							GameActivity.qu = "1";
							act.finish();

							if (GameActivity.getInstance() == null) {
								Intent intent = new Intent(CPPManager.getInstance().getCurActivity(), GameActivity.class);
								Bundle bundle = new Bundle();
								intent.putExtras(bundle);
								CPPManager.getInstance().getCurActivity().startActivity(intent);
								CPPManager.getInstance().getCurActivity().finish();
							} else {
								GameActivity.getInstance().enterSecond();
							}

						} catch (HttpHostConnectException e) {
							// A refused connection shows a toast; unlike the login path, no stack
							// trace is printed.
							act.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(act, "服务器连接失败", Toast.LENGTH_SHORT).show();

								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}).start();
			}
		});

		// 账号注册，指定渠道不显示
		if (!GameApplication.getKey("UNION_ID").equals("999999")) {
			TextView regView = new TextView(core.getContext());
			regView.setBackgroundDrawable(new BitmapDrawable(reg));
			core.addView(regView,
					new AbsoluteLayout.LayoutParams(reg.getWidth(), reg.getHeight(), scaledX(560), scaledY(478)));
			zoomState(regView);
			regView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					RegUI.regMainUi(act);
				}
			});
		}

		// 中间布局提示
		TextView tip = new TextView(core.getContext());
		tip.setBackgroundDrawable(new BitmapDrawable(tipimg));
		core.addView(tip,
				new AbsoluteLayout.LayoutParams(tipimg.getWidth(), tipimg.getHeight(), scaledX(355), scaledY(660)));

		// 显示布局 -----用于左右黑边
		AbsoluteLayout show = new AbsoluteLayout(act);
		show.setBackgroundColor(Color.BLACK);
		show.addView(core, new AbsoluteLayout.LayoutParams((int) ViewProtocol.ViewPortRect[2],
				(int) ViewProtocol.ViewPortRect[3], (int) ViewProtocol.ViewPortRect[0],
				(int) ViewProtocol.ViewPortRect[1]));

		act.setContentView(show);
	}

	public static void main(String[] args) {

	}

	/**
	 * commit writes synchronously; this runs from UI listeners and from the worker threads after a
	 * login or registration.
	 */
	public static void save(String key, String value) {
		Editor ed = CPPManager.getInstance().getCurActivity()
				.getSharedPreferences("login_data", Context.MODE_PRIVATE).edit();
		ed.putString(key, value);
		ed.commit();
	}

	/**
	 * Enlarges the view to 110% on press and restores it on release or cancel. Returning false
	 * leaves the touch unconsumed, so the click listener still fires.
	 */
	private static void zoomState(final TextView tv) {
		tv.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: // Down
					ViewHelper.setScaleX(tv, 1.1f);
					ViewHelper.setScaleY(tv, 1.1f);
					break;
				case MotionEvent.ACTION_UP: // Up
					ViewHelper.setScaleX(tv, 1.0f);
					ViewHelper.setScaleY(tv, 1.0f);
					break;
				case MotionEvent.ACTION_CANCEL:
					ViewHelper.setScaleX(tv, 1.0f);
					ViewHelper.setScaleY(tv, 1.0f);
					break;
				}
				return false;
			}
		});
	}
}
