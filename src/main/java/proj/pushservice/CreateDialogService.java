/*
 * Polls a push endpoint in the background and shows each returned alert as a status-bar
 * notification. onStart keeps the "info" extra in a static field, or reloads the last saved value
 * from the "ids" preferences. A Timer task posts that value as a form field to the configured URL,
 * parses the JSON array reply into alert maps, and messages a Handler. The Handler runs on the
 * thread that created the service and turns every entry into a notification, numbering them from
 * id 0. Stopping the service cancels the timer and starts a new instance.
 */
package proj.pushservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.sydera.sdkres.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

import proj.core.GameApplication;
import proj.entry.Constant;
import proj.unions.general.L;
import proj.unions.third.ShowPicture;

public class CreateDialogService extends Service implements Constant {
	
	private NotificationManager manager;
	
	Timer timer = new Timer();
	private boolean reminder_flag = true;
	/**
	 * Read once, when the service is constructed, from the application key "PUSH_SERVICES_URL".
	 */
	private String requestUrl = GameApplication.getKey("PUSH_SERVICES_URL");
	private String jsonStr = null;
	/**
	 * Static, so a restarted instance still sends the last value until onStart reads the extra or
	 * the preferences again.
	 */
	private static String info="";
	private List<Map<String,String>> datalist = new ArrayList<Map<String,String>>();
	
	/**
	 * The first poll runs 10 seconds after creation, then every 2 hours (7,200,000 ms).
	 */
	private int delay_time = 1000 * 10;
	private int period_time = 1000 * 60 * 60 * 2;
	
	@Override
	public IBinder onBind(Intent arg0) { return null;}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The Timer runs the task on its own background thread, so network work stays off the main
		// thread and results return through myHandler.
		timer.schedule(task,delay_time,period_time);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The restarted instance schedules its own polls.
		timer.cancel();
		Intent intent = new Intent();
		intent.setClass(this, CreateDialogService.class);
		startService(intent);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try
		{
			// A null intent, as on a sticky restart, or one without the extra, as on the restart
			// from onDestroy, throws here, and the catch falls back to the saved value.
			info = java.util.Objects.requireNonNull(intent.getStringExtra("info"));
			L.d("get info data:"+info);
			SharedPreferences sp = getSharedPreferences("ids", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("info", info);
			editor.commit();
		}catch (NullPointerException e) {
			
			SharedPreferences sp = getSharedPreferences("ids", Context.MODE_PRIVATE);
			info = sp.getString("info", "");
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A Handler built without a Looper binds to the thread constructing the service, so showDialog
	 * runs there, not on the timer thread; only what == 1 is acted on.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case 1:
					
					showDialog();
					break;
			}
		}
	};
	
	TimerTask task = new TimerTask(){
		public void run() 
		{
			if(reminder_flag)
			{
				MyHttpUtil http = new MyHttpUtil();
				// jsonStr is null after a failed request and "" after a non-200 reply;
				// analyseJsonData turns both into an empty list, so that poll shows nothing.
				jsonStr = http.getHttpStrByPost(requestUrl,info);				
				datalist = http.analyseJsonData(jsonStr);
				Message msg = new Message();
				msg.what = 1;
				myHandler.sendMessage(msg);
			}
		}
	};
	
	/**
	 * Tapping the notification opens ShowPicture in a new task, and auto-cancel removes it. Every
	 * call uses the same request code with FLAG_UPDATE_CURRENT, so all these notifications share
	 * one PendingIntent that is updated in place.
	 */
	private void create_notification(int notif_Id, String title, String content) {
		String appname = getString(R.string.app_name);
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.ic_launcher, appname,System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		Intent notificationIntent = new Intent(CreateDialogService.this, ShowPicture.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, R.string.app_name,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		RemoteViews remoteviews = new RemoteViews(getPackageName(), com.shanle.superhero.yj.R.layout.custom_notification);
		remoteviews.setImageViewResource(R.style.recommend_isntall_style, R.drawable.ic_launcher);
		remoteviews.setTextViewText(com.shanle.superhero.yj.R.id.text, content);
		remoteviews.setTextViewText(R.style.floatwindowStyle,appname);
		notification.contentView=remoteviews;
		notification.contentIntent = contentIntent;
		// Notifying with an id already shown replaces that notification, so alert i of a later
		// poll replaces alert i of an earlier one.
		manager.notify(notif_Id, notification);
	}
	
	private void showDialog() {
		// Ids follow list positions: a reply with three alerts posts ids 0, 1 and 2.
		if(datalist.size()!=0)
		{
			for(int i=0;i<datalist.size();i++){
				create_notification(i,"标题",datalist.get(i).get("alert"));
			}
			
		}
	}
	
	class MyHttpUtil
	{
		public MyHttpUtil(){};
		//FOR GET
		public String getHttpJsonDataByGet(String reqUrl)
		{
			String result = null;
			HttpGet get = new HttpGet(reqUrl);
			HttpClient client = new DefaultHttpClient();
			try {
				HttpResponse response = client.execute(get);
				if (response != null) {
					BufferedReader rd = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
					result = "";
					String line = "";
					while ((line = rd.readLine()) != null) {
						result += line;
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				result=null;
			} catch (IOException e) {
				e.printStackTrace();
				result=null;
			}
			return result;
		}

		
		//FOR POST
		public String getHttpStrByPost(String reqUrl,String info)
		{
			L.d("use info data:"+info);
			String result = "";
			 HttpPost post = new HttpPost(reqUrl); 
			 List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(); 
			 params.add(new BasicNameValuePair("info",info)); 
			try { 
				post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				HttpClient client = new DefaultHttpClient();
				HttpResponse response; 
				response = client.execute(post);
				int  ret =  response.getStatusLine().getStatusCode();
				// only a 200 response replaces the empty result
				if (ret == HttpStatus.SC_OK) { 
				result = EntityUtils.toString(response.getEntity()); 
				}
			} catch (Exception e) { 
				return null;
			}
			L.d("pushservice data:"+result);
			return result;
		}
		
		//FOR JSON
		public List<Map<String,String>> analyseJsonData(String jsonStr)
		{
			List<Map<String,String>> alerts= new ArrayList<Map<String,String>>();
			try {
				if (jsonStr!= null&&jsonStr.length()!=0) {
					JSONArray jsonArr = new JSONArray(jsonStr);
					for(int i=0; i<jsonArr.length(); i++) {
						Map<String,String> map = new HashMap<String, String>();
						try {
							
							map.put("alert", jsonArr.getJSONObject(i).getString("alert"));
							alerts.add(map);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
			e.printStackTrace();
			}
			return alerts;
		}
	}
}
