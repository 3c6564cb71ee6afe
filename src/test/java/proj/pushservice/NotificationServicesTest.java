/*
 * Runs the two notification services directly. CreateDialogService is built and started, its first
 * scheduled poll is cancelled, and the test runs the poll task itself against a StandInServer that
 * serves each info's alerts, one line per notification. LocalDialogService receives
 * "add#key#content#hour#minute#flag" and "delete#key" commands, and the tests read its private
 * infoList by reflection to check each entry's Timer and TimerTask. setUp fixes the local clock
 * near noon so scheduled times can be worked out, and tearDown stops the server, restores the zone
 * and URL, and cancels every timer the local services left.
 */
package proj.pushservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.text.format.DateUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sydera.sdkres.R;

import proj.AppDriver;
import proj.core.GameApplication;
import proj.unions.third.ShowPicture;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationServicesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Each LocalDialogService built through local() is kept so tearDown can cancel its timers,
	 * which run on their own threads.
	 */
	private final List<LocalDialogService> locals = new ArrayList<>();
	private TimeZone zone;
	/**
	 * Saved because serve() overwrites this static property.
	 */
	private final String pushUrl = GameApplication.properties.getProperty("PUSH_SERVICES_URL");

	@Before
	public void setUp() throws Exception {
		AppDriver.reset();
		Field info = CreateDialogService.class.getDeclaredField("info");
		info.setAccessible(true);
		// info is static, so it is cleared to what a new process starts with.
		info.set(null, ""); // a new process
		// The services read the real clock through Calendar: make it about 12:00:00 local time.
		zone = TimeZone.getDefault();
		long now = Calendar.getInstance().getTimeInMillis();
		// The offset is 12 h minus the UTC time of day, so local time reads 12:00 now; at 03:00
		// UTC the offset is +9 h, at 18:00 UTC it is -6 h, and floorMod keeps it within 12 h
		// either way.
		TimeZone.setDefault(new SimpleTimeZone((int) (12 * DateUtils.HOUR_IN_MILLIS - Math.floorMod(now, DateUtils.DAY_IN_MILLIS)), "noon"));
	}

	@After
	public void tearDown() throws Exception {
		StandInServer.stop();
		TimeZone.setDefault(zone);
		GameApplication.properties.setProperty("PUSH_SERVICES_URL", pushUrl);
		for (LocalDialogService s : locals)
			for (LocalDialogService.DialogInfo d : infos(s))
				d.cancel();
	}

	// --- CreateDialogService

	private CreateDialogService push(Intent intent) {
		CreateDialogService s = Robolectric.buildService(CreateDialogService.class, intent).create().get();
		// create() alone does not start the service; this command schedules the first poll.
		s.onStartCommand(intent, 0, 1); // as Android calls it; null on a sticky restart
		// TimerTask.cancel returns true only for a task that was scheduled and has not yet run, so
		// this proves the first poll was scheduled while stopping it; the timer is cancelled too,
		// so only poll() runs the task.
		assertTrue("first poll scheduled", s.task.cancel());
		s.timer.cancel();
		return s;
	}

	private void poll(CreateDialogService s) {
		// The task runs on the test thread; anything it posts to the main looper is handled by
		// idle.
		s.task.run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent intent(Class<?> type, String info) {
		return new Intent(app, type).putExtra("info", info);
	}

	private void serve(String info, String alerts) throws Exception {
		// An info's alerts are served from push/<info>.txt below the temporary root.
		File f = new File(tmp.getRoot(), "push/" + info + ".txt");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), alerts.getBytes("UTF-8"));
		StandInServer.start(0, tmp.getRoot()); // a free port: the service reads the URL when built
		// Set after start because the port is known only then, and before push() because the
		// service reads the URL when built.
		GameApplication.properties.setProperty("PUSH_SERVICES_URL", "http://127.0.0.1:" + StandInServer.getPort() + "/push");
	}

	private List<Notification> shown() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private String text(int id) {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
		// Each notification must open ShowPicture when tapped.
		assertEquals(ShowPicture.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The notification's RemoteViews are inflated into a throwaway parent to read its text
		// view.
		TextView t = n.contentView.apply(app, new FrameLayout(app)).findViewById(com.shanle.superhero.yj.R.id.text);
		return t.getText().toString();
	}

	@Test
	public void pollShowsOneNotificationPerAlertOpeningTheGame() throws Exception {
		// Two lines give two notifications, with ids 0 and 1 in line order.
		serve("9001Z1", "Gold is back\n双倍经验\n");
		poll(push(intent(CreateDialogService.class, "9001Z1")));
		assertEquals(2, shown().size());
		assertEquals("Gold is back", text(0));
		assertEquals("双倍经验", text(1));
		View view = shown().get(0).contentView.apply(app, new FrameLayout(app));
		assertEquals(app.getString(R.string.app_name), ((TextView) view.findViewById(R.style.floatwindowStyle)).getText());
		assertNotNull(((ImageView) view.findViewById(R.style.recommend_isntall_style)).getDrawable());
	}

	@Test
	public void failedPollShowsNothing() throws Exception {
		serve("9001Z1", "Gold is back");
		// With the server stopped, the poll's request fails.
		StandInServer.stop();
		poll(push(intent(CreateDialogService.class, "9001Z1")));
		assertEquals(0, shown().size());
	}

	@Test
	public void infoSurvivesARestartWithNoIntentAndTheServicesOwnRestart() throws Exception {
		serve("9001Z1", "Gold is back");
		// A full create, start and destroy; destroy starts the service again, and that start is
		// taken below.
		Robolectric.buildService(CreateDialogService.class, intent(CreateDialogService.class, "9001Z1")).create()
				.startCommand(0, 1).destroy().get().timer.cancel();
		Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // from onDestroy
		Field info = CreateDialogService.class.getDeclaredField("info");
		info.setAccessible(true);
		info.set(null, ""); // killed; the system restarts the sticky service with a null intent
		// Both the static info and the intent are empty, yet the alert is still shown, so the info
		// is kept somewhere the static reset does not reach.
		poll(push(null));
		assertEquals("after a restart with a null intent", 1, shown().size());
		assertEquals("Gold is back", text(0));
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// The restart intent has no extras and must still lead to the same alert.
		poll(push(again));
		assertEquals("after the service's own restart (no extras)", 1, shown().size());
		assertEquals("Gold is back", text(0));
	}

	// --- LocalDialogService

	private LocalDialogService local(String... commands) {
		// Built with no intent; each command then arrives through onStartCommand as a separate
		// start.
		LocalDialogService s = Robolectric.buildService(LocalDialogService.class, null).create().get();
		locals.add(s);
		for (String c : commands)
			s.onStartCommand(intent(LocalDialogService.class, c), 0, 1);
		return s;
	}

	@SuppressWarnings("unchecked")
	private static List<LocalDialogService.DialogInfo> infos(LocalDialogService s) throws Exception {
		Field f = LocalDialogService.class.getDeclaredField("infoList");
		f.setAccessible(true);
		return (List<LocalDialogService.DialogInfo>) f.get(s);
	}

	/**
	 * Returns the entry with the given key, or null when none has it.
	 */
	private static LocalDialogService.DialogInfo info(LocalDialogService s, String key) throws Exception {
		for (LocalDialogService.DialogInfo d : infos(s))
			if (d.key.equals(key))
				return d;
		return null;
	}

	/** Today (day 0) or tomorrow (day 1) at hour:minute, local time. */
	private static long at(int day, int hour, int minute) {
		// Calendar follows the zone set in setUp, so these times are relative to a local clock
		// near noon.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, day);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** The next run of a task scheduled with the given period (0 for once). */
	private static void assertNext(long expected, TimerTask task, long period) {
		// For a task that has not run yet, scheduledExecutionTime is its first run minus the
		// period (0 for a one-shot task), so adding the period gives the next run; 3 seconds
		// covers drift from setUp's noon, and a task never scheduled reads 0.
		assertEquals(expected, task.scheduledExecutionTime() + period, 3000);
	}

	private static void assertCancelled(Timer timer) {
		try {
			// Scheduling on a cancelled Timer throws IllegalStateException; on a live one the
			// dummy task is queued a minute out and the test fails.
			timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 60000);
			fail("timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	@Test
	public void addNowShowsTheNotificationOpeningTheGame() throws Exception {
		// Flag 1 shows the notification at once.
		local("add#energy#Your energy is full#12#0#1");
		// Up to 300 rounds of 10 ms, 3 seconds in all, for the notification to appear.
		for (int i = 0; i < 300 && shown().isEmpty(); i++) { // the service's Timer runs in real time
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Your energy is full", text(0));
	}

	@Test
	public void eachFlagSchedulesItsTime() throws Exception {
		// With the clock at noon: 13:00 with flag 0 runs later today; 11:00 with flag 0 is past,
		// so it is kept but never scheduled and its scheduledExecutionTime stays 0; 10:30 with
		// flag 3 repeats daily and first runs tomorrow at 10:30.
		LocalDialogService s = local("add#later#a#13#0#0", "add#past#b#11#0#0", "add#daily#c#10#30#3");
		assertNext(at(0, 13, 0), info(s, "later").task, 0);
		assertNotNull(info(s, "past"));
		assertEquals("past time today: never scheduled", 0, info(s, "past").task.scheduledExecutionTime());
		assertNext(at(1, 10, 30), info(s, "daily").task, DateUtils.DAY_IN_MILLIS);
	}

	@Test
	public void hourlyWithATimeMoreThanAnHourAgoRunsAtTheNextHour() throws Exception {
		// Flag 2 repeats hourly; 10:30 is more than an hour past at noon, so the first run moves
		// to 12:30 today.
		LocalDialogService s = local("add#hourly#d#10#30#2");
		assertNext(at(0, 12, 30), info(s, "hourly").task, DateUtils.HOUR_IN_MILLIS);
	}

	@Test
	public void replaceAndDeleteStopTheOldTimerAndTheRestartReplaysTheLastCommands() throws Exception {
		LocalDialogService s = local("add#a#A1#13#0#0", "add#b#B#13#0#0");
		LocalDialogService.DialogInfo a1 = info(s, "a"), b = info(s, "b");
		// Replacing a, deleting b, a line with no '#', deleting an absent key, a non-numeric hour
		// and a command missing its time together leave only the new a.
		for (String c : new String[] { "add#a#A2#14#0#0", "delete#b", "junk", "delete#none", "add#c#C#noon#0#0", "add#d#D" }) // junk: no '#', ignored
			s.onStartCommand(intent(LocalDialogService.class, c), 0, 2);
		// The replaced and deleted entries' timers are cancelled.
		assertCancelled(a1.timer);
		assertCancelled(b.timer);
		assertEquals(1, infos(s).size());
		assertEquals("A2", info(s, "a").content);
		s.onDestroy(); // restarts itself with no extras
		Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNull(again.getStringExtra("info"));
		// A fresh instance given the restart intent, which has no info extra, ends with the last a
		// entry, scheduled at 14:00.
		LocalDialogService r = local();
		r.onStartCommand(again, 0, 1);
		assertEquals(1, infos(r).size());
		assertEquals("A2", info(r, "a").content);
		assertNext(at(0, 14, 0), info(r, "a").task, 0);
	}
}
