/*
 * Checks the badge flow. Main.startService stores the chosen mode and launch time, clears the
 * badge and starts RedPointService. The service schedules a 30 s heart-beat alarm only while the
 * battery is above its low level. When the heart beat fires, PeriodicTaskReceiver shows a badge of
 * 1 once the interval or the day's time has passed since the last launch. Counts are read back
 * from the BADGE_COUNT_UPDATE broadcasts. The static helpers are also used by GameExample.
 */
package com.brivarex.android.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class BadgeTest {
	/**
	 * The action the heart-beat alarm's intent must carry.
	 */
	static final String HEART_BEAT = "com.brivarex.android.badge.PERIODIC_TASK_HEART_BEAT";
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The preferences file named after the test app's package, which Main's keys are read from
	 * here.
	 */
	SharedPreferences prefs = app.getSharedPreferences("com.zenvario", 0);

	/** The game's manifest declares the Unity player as the launcher, which the badger looks up. */
	public static void registerLauncher(Application app) throws Exception {
		ComponentName launcher = new ComponentName(app, "com.unity3d.player.UnityPlayerActivity");
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		// The activity and a MAIN/LAUNCHER filter are both needed, so a launcher query on this
		// package resolves to the Unity player activity.
		packages.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(launcher, filter);
	}

	public static List<Integer> badges(Application app) {
		List<Integer> counts = new ArrayList<>();
		// Only badge broadcasts are kept. A missing count extra shows as -1.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction()))
				counts.add(intent.getIntExtra("badge_count", -1));
		return counts;
	}

	public static ScheduledAlarm heartBeat(Application app) {
		// Gives null when no alarm is scheduled, which the low-battery tests rely on.
		return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
	}

	@Before
	public void setUp() throws Exception {
		registerLauncher(app);
		// Main keeps its context in a static field across tests, so it is cleared here. This is
		// why showNumber before any start broadcasts nothing.
		Main._activityContext = null;
	}

	void startWithBattery(int level) {
		// With a scale of 100 the level is a percentage. The sticky broadcast stays available when
		// the service reads the battery state on start.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
		Robolectric.buildService(RedPointService.class).create().startCommand(0, 1);
	}

	void broadcast(String action) {
		app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
		// Idling runs the receivers the broadcast queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The heart beat arrives as the alarm fires its pending intent. */
	void heartBeatFires() throws Exception {
		// Sending the saved pending intent does what the alarm would do when it fires.
		heartBeat(app).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The service is started, both modes are stored with the launch time, and the badge is removed. */
	void assertStarted(long before, String time, int interval) {
		assertEquals(RedPointService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(time, prefs.getString(Main.BADGE_SPECIFIC_TIME, null));
		assertEquals(interval, prefs.getInt(Main.BADGE_INTERVAL, -1));
		assertTrue(prefs.getLong(Main.LAST_LAUNCH_TIMESTAMP, 0) >= before);
		// A start always broadcasts a single count of 0 to remove the badge.
		assertEquals(List.of(0), badges(app));
	}

	@Test
	public void startInDailyTimeMode() {
		long before = System.currentTimeMillis();
		Main.startService(app, "21:00:00");
		assertStarted(before, "21:00:00", 0);
	}

	@Test
	public void startInIntervalMode() {
		long before = System.currentTimeMillis();
		Main.startService(app, 3600);
		assertStarted(before, "", 3600);
	}

	@Test
	public void showNumberOnlyAfterAStart() {
		Main.showNumber(5);
		assertEquals(List.of(), badges(app));

		Main.startService(app, 3600);
		// Setting the timestamp back to 1 shows below that showNumber refreshes the launch time.
		prefs.edit().putLong(Main.LAST_LAUNCH_TIMESTAMP, 1).apply();
		Main.showNumber(5);
		assertEquals(List.of(0, 5), badges(app));
		assertTrue(prefs.getLong(Main.LAST_LAUNCH_TIMESTAMP, 0) > 1);
	}

	@Test
	public void removeNumber() {
		Main.startService(app, 3600);
		Main.showNumber(5);
		Main.removeNumber();
		assertEquals(List.of(0, 5, 0), badges(app));
	}

	@Test
	public void serviceSchedulesTheHeartBeatOnlyAboveTheLowBatteryLevel() {
		startWithBattery(90);
		assertTrue(prefs.getBoolean(Main.BACKGROUND_SERVICE_BATTERY_CONTROL, false));
		ScheduledAlarm alarm = heartBeat(app);
		// The heart beat repeats every 30 s, which is 30,000 ms.
		assertEquals(30 * 1000, alarm.getIntervalMs());
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(HEART_BEAT, fired.getAction());
		assertEquals(PeriodicTaskReceiver.class.getName(), fired.getComponent().getClassName());
	}

	@Test
	public void serviceSchedulesNothingBelowTheLowBatteryLevel() {
		startWithBattery(5);
		assertFalse(prefs.getBoolean(Main.BACKGROUND_SERVICE_BATTERY_CONTROL, true));
		assertNull(heartBeat(app));
	}

	@Test
	public void heartBeatBadgesOnceTheIntervalHasPassed() throws Exception {
		Main.startService(app, 60);
		startWithBattery(90);
		// Right after the start, less than the 60 s interval has passed, so this beat adds no
		// badge.
		heartBeatFires();
		assertEquals(List.of(0), badges(app));

		// With the launch moved 61 s back, 61 s is more than the 60 s interval, so the next beat
		// shows 1 and resets the launch time.
		prefs.edit().putLong(Main.LAST_LAUNCH_TIMESTAMP, System.currentTimeMillis() - 61 * 1000).apply();
		long before = System.currentTimeMillis();
		heartBeatFires();
		assertEquals(List.of(0, 1), badges(app));
		assertTrue(prefs.getLong(Main.LAST_LAUNCH_TIMESTAMP, 0) >= before);
	}

	@Test
	public void heartBeatBadgesOnceTodaysTimeHasPassedSinceTheLastLaunch() throws Exception {
		Main.startService(app, "00:00:00");
		startWithBattery(90);
		// A launch 24 h ago lies before today's 00:00:00, so the daily time has passed and the
		// beat shows 1.
		prefs.edit().putLong(Main.LAST_LAUNCH_TIMESTAMP, System.currentTimeMillis() - 24 * 3600 * 1000).apply();
		heartBeatFires();
		assertEquals(List.of(0, 1), badges(app));
	}

	@Test
	public void batteryLowStopsAndBatteryOkayRestartsTheHeartBeat() {
		startWithBattery(90);
		// BATTERY_LOW turns battery control off and cancels the alarm. BATTERY_OKAY turns it back
		// on and schedules the same heart beat again.
		broadcast(Intent.ACTION_BATTERY_LOW);
		assertFalse(prefs.getBoolean(Main.BACKGROUND_SERVICE_BATTERY_CONTROL, true));
		assertNull(heartBeat(app));

		broadcast(Intent.ACTION_BATTERY_OKAY);
		assertTrue(prefs.getBoolean(Main.BACKGROUND_SERVICE_BATTERY_CONTROL, false));
		assertEquals(HEART_BEAT, shadowOf(heartBeat(app).operation).getSavedIntent().getAction());
	}
}
