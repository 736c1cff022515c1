/*
 * Runs the library's entry points one after another on one Robolectric activity and prints what
 * each returns, in the order device facts, toast, badge service, then blob storage. The launcher
 * and version name are set on the package manager first, because the badge and facts calls read
 * them. Robolectric only records a started service, so the run builds and starts it by hand to get
 * the heart-beat alarm scheduled. Each blob call is followed by a wait that collects its Unity
 * messages before the next call goes out.
 */
package com.brivarex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.brivarex.android.azure.AzStorage;
import com.brivarex.android.azure.AzStorageTest;
import com.brivarex.android.badge.BadgeTest;
import com.brivarex.android.badge.Main;
import com.brivarex.android.badge.RedPointService;
import com.brivarex.android.utilities.NativeToast;
import com.brivarex.android.utilities.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/**
 * The game's part: calls every entry point as the game's C# does and prints what comes back.
 * Not a test; run it with stubs/with-azurite mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Application app = activity.getApplication();
		// Registered before any badge call, since the badge broadcasts depend on finding the
		// launcher activity.
		BadgeTest.registerLauncher(app);
		// The game's manifest declares its version.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.4.0";

		PackageManager facts = PackageManager.instance();
		facts.setContext(activity);
		System.out.println("packageName " + facts.packageName() + ", osVersion " + facts.osVersion() + ", appVersion "
				+ facts.appVersion() + ", isoRegion " + facts.isoRegion() + ", isoLanguage " + facts.isoLanguage());

		NativeToast.instance().setContext(activity);
		NativeToast.instance().show("Welcome back to the farm");
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		Main.startService(activity, 3600);
		Intent started = shadowOf(app).getNextStartedService();
		System.out.println("service started: " + started.getComponent().getClassName());
		// startCommand is what schedules the alarm that heartBeat reads on the next line.
		Robolectric.buildService(RedPointService.class, started).create().startCommand(0, 1);
		ScheduledAlarm alarm = BadgeTest.heartBeat(app);
		System.out.println("alarm every " + alarm.getIntervalMs() + " ms: " + shadowOf(alarm.operation).getSavedIntent());
		Main.showNumber(7);
		Main.removeNumber();
		Main.startService(activity, "21:00:00");
		// The start, showNumber(7), removeNumber() and the second start each broadcast a count, so
		// this prints them in that order.
		System.out.println("badge counts broadcast: " + BadgeTest.badges(app));

		String sas = AzStorageTest.containerSas("game");
		AzStorage.UploadBlobBySas("save-1", sas, "save.txt", "coins=120");
		// Each result goes to two receivers, so waiting for two messages drains the upload's
		// result before the download starts.
		AzStorageTest.await(2);
		AzStorage.DownloadBlobBySas("load-1", sas, "save.txt");
		AzStorageTest.await(2);
	}
}
