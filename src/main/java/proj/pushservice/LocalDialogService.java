/*
 * Schedules local notifications from command strings passed in the "info" extra. Each command is
 * saved in the "localService_keys" preferences under "key_" plus its key, then parsed. An "add"
 * becomes a DialogInfo that owns a Timer and shows its content once, at a time of day, hourly or
 * daily. A "delete" cancels and drops the entry with that key. When started without an extra,
 * every saved command is replayed to rebuild the schedules. On destroy, all timers are cancelled
 * and the service starts itself again.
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
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.sydera.sdkres.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import proj.entry.Constant;
import proj.unions.third.ShowPicture;

public class LocalDialogService extends Service implements Constant {
	
	private static String pre_key = "key_";
    private ArrayList<DialogInfo> infoList = new ArrayList<DialogInfo>();
	
	/**
	 * One scheduled notification. A TimerTask can be scheduled only once and a cancelled Timer
	 * accepts no new tasks, so start is meant to be called once per instance.
	 */
	class DialogInfo
	{	    
		public Service service = null;
		public Timer timer = new Timer();
		public String key = "";
		public String content = "";
		
		public DialogInfo(Service parent_service, String dialog_key){
			service = parent_service;
			key = dialog_key;
		}
		
	    /**
	     * Bound to the thread that constructs the DialogInfo, which is the thread running onStart,
	     * so notifications are built there.
	     */
	    Handler myHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{					
					case 1:
						// Every notification uses id 0, so each one replaces whatever this service
						// showed before, across all keys.
						create_notification(0, "标题", content);
						break;
				}
			}
		};
		
		public TimerTask task = new TimerTask(){
			
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				myHandler.sendMessage(msg);
			}
		};
		
		public boolean start(String strContent, int hour, int minute, int nFlag) {

			content = strContent;

			// The target is today at hour:minute:00 in the default time zone. Example: at 14:30
			// with 9:00 requested, lTimeSpan is −5.5 hours (−19,800,000 ms).
			Calendar calendarTmp = Calendar.getInstance();
			Calendar calendarSet = Calendar.getInstance();
			int nYear = calendarTmp.get(Calendar.YEAR);
			int nMonth = calendarTmp.get(Calendar.MONTH);
			int nDay = calendarTmp.get(Calendar.DATE);

			calendarSet.set(nYear, nMonth, nDay, hour, minute, 0);

			long lTimeSpan = calendarSet.getTimeInMillis() - calendarTmp.getTimeInMillis();
			// 延时
			if (nFlag == 0) {
				if (lTimeSpan <= 0) {
					lTimeSpan = -1;
				}
				if (lTimeSpan >= 0) {
					timer.schedule(task, lTimeSpan);
				}
			}

			// 立即
			else if (nFlag == 1) {
				timer.schedule(task, 0);
			}

			// 每小时
			else if (nFlag == 2) {
				// Continuing the 14:30 example: floorMod(−19,800,000, 3,600,000) is 1,800,000, so
				// the first notice comes at 15:00, then hourly.
				if (lTimeSpan <= 0) {
					if (lTimeSpan < 0)
						// The next whole hour after now, however many hours ago the time was.
						lTimeSpan = Math.floorMod(lTimeSpan, DateUtils.HOUR_IN_MILLIS);
					else
						lTimeSpan = 0;
				}
				timer.schedule(task, lTimeSpan, DateUtils.HOUR_IN_MILLIS);
			}

			// 每天
			else if (nFlag == 3) {
				// Adding one day is enough because the target is today: −5.5 h + 24 h = 18.5 h,
				// which is tomorrow at 9:00.
				if (lTimeSpan <= 0) {
					if (lTimeSpan < 0)
						lTimeSpan += DateUtils.DAY_IN_MILLIS;
					else
						lTimeSpan = 0;
				}
				timer.schedule(task, lTimeSpan, DateUtils.DAY_IN_MILLIS);
			}

			else if (nFlag == 4) {
				timer.schedule(task, 0);
			}

			else if (nFlag == 5) {
				timer.schedule(task, 0);
			}

			// Always true, so the caller keeps the entry even when nothing was scheduled.
			return true;
		}

		public void cancel() {
			timer.cancel();
		}

		private void create_notification(int notif_Id, String title, String content) {
			String appname = service.getString(R.string.app_name);
			// getSystemService and getPackageName resolve to the enclosing LocalDialogService,
			// while the strings and PendingIntent come from the service field.
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.ic_launcher, appname, System.currentTimeMillis());
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			Intent notificationIntent = new Intent(service, ShowPicture.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(service, R.string.app_name, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			RemoteViews remoteviews = new RemoteViews(getPackageName(), com.shanle.superhero.yj.R.layout.custom_notification);
			remoteviews.setImageViewResource(R.style.recommend_isntall_style, R.drawable.ic_launcher);
			remoteviews.setTextViewText(com.shanle.superhero.yj.R.id.text, content);
			remoteviews.setTextViewText(R.style.floatwindowStyle, appname);
			notification.contentView = remoteviews;
			notification.contentIntent = contentIntent;
			manager.notify(notif_Id, notification);
			Log.d("localDialogService", "content = " + content);
		}
	}

	
	@Override
	public IBinder onBind(Intent arg0) { return null;}
	
	/**
	 * Expects "add#key#content#hour#minute#flag" or "delete#key", so content cannot contain "#".
	 * An "add" with fewer than 6 fields, or with non-numeric numbers, only removes the key's old
	 * schedule.
	 */
	private void parseInfoStr(String info) {
		Log.d("localDialogService", "info = " + info);

		// Example: "add#daily#Come back#20#0#3" shows "Come back" daily at 20:00.
		String[] strArray = info.split("#");
		int len = strArray.length;

		if (len >= 2) {
			String cmd = strArray[0];
			String key = strArray[1];
			if (cmd.equals("add")) {
				// Removing first keeps at most one live schedule per key, so re-adding a key
				// replaces its schedule.
				removeInfo(key);

				try {
					String strContent = strArray[2];
					int hour = Integer.parseInt(strArray[3]);
					int minute = Integer.parseInt(strArray[4]);
					int nFlag = Integer.parseInt(strArray[5]);
					DialogInfo dialogInfo = new DialogInfo(this, key);
					if (dialogInfo.start(strContent, hour, minute, nFlag)) {
						infoList.add(dialogInfo);
					}
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					// A missing or non-numeric field schedules nothing, here and on every replay.
					e.printStackTrace();
				}
			} else if (cmd.equals("delete")) {
				removeInfo(key);
			}
		}
	}

	/**
	 * The scan keeps the last match; cancelling before removal stops its pending task from firing
	 * later.
	 */
	private void removeInfo(String key) {
		DialogInfo findInfo = null;
		for (DialogInfo info : infoList) {
			if (info.key.equals(key)) {
				findInfo = info;
			}
		}
		if (findInfo != null) {
			findInfo.cancel();
			infoList.remove(findInfo);
		}
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		for (DialogInfo info : infoList) {
			info.cancel();
		}
		infoList.clear();
		
		Log.d("localDialogService","LocalDialogService:onDestroy");
		Intent intent = new Intent();
		intent.setClass(this, LocalDialogService.class);
		// The new instance gets no "info" extra, so its onStart takes the replay path.
		startService(intent);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		
		super.onStart(intent, startId);
		
		try{
			// A null intent or a missing extra makes split throw NullPointerException, which leads
			// to the replay branch.
			String info = intent.getStringExtra("info");
			String[] strArray = info.split("#");
			int len = strArray.length;
			
			if (len >= 2) {
				String key = strArray[1];
				SharedPreferences sp = getSharedPreferences("localService_keys", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// A "delete" is saved under the same key as the "add" and overwrites it, so later
				// replays delete rather than re-add. Commands are saved before parsing, so
				// malformed ones are kept too.
				editor.putString(pre_key+key, info);
				editor.commit();
			}
			
			parseInfoStr(info);

		} catch (NullPointerException e){
			
			SharedPreferences sp = getSharedPreferences("localService_keys", Context.MODE_PRIVATE);		
			List<String> infoStrList = new ArrayList<String>(); 
			Map<String, ?> dataList = sp.getAll(); 
			// Preference map order is unspecified. Replay re-fires flags 1, 4 and 5 immediately on
			// every restart, and because all notices share id 0, order decides which one stays
			// visible.
			for(String key : dataList.keySet()) { 
				if (key.startsWith(pre_key)) {
					infoStrList.add(sp.getString(key,""));
				}
			}
			for (String str : infoStrList) {
				parseInfoStr(str);
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
}
