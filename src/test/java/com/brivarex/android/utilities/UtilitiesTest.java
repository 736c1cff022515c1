/*
 * Checks the device and app facts that PackageManager reports, and that NativeToast shows its
 * text. The facts come from the context set through setContext and from the default Locale at the
 * time each call is made.
 */
package com.brivarex.android.utilities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void deviceAndAppFacts() {
		// The version is set on the shadow package before the facts are read.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.zenvario").versionName = "2.5.1";
		PackageManager facts = PackageManager.instance();
		facts.setContext(app);
		assertEquals("com.zenvario", facts.packageName());
		assertEquals(Build.VERSION.RELEASE, facts.osVersion());
		assertEquals("2.5.1", facts.appVersion());

		// A locale with no country gives "UN" as the region. Language and country give a
		// hyphenated tag, such as "pt-BR".
		Locale.setDefault(new Locale("fr"));
		assertEquals("UN", facts.isoRegion());
		assertEquals("fr", facts.isoLanguage());
		Locale.setDefault(new Locale("pt", "BR"));
		assertEquals("BR", facts.isoRegion());
		assertEquals("pt-BR", facts.isoLanguage());
	}

	@Test
	public void appVersionFallsBackWhenThePackageIsUnknown() {
		shadowOf(app.getPackageManager()).removePackage("com.zenvario");
		PackageManager.instance().setContext(app);
		assertEquals("0.0.0.0", PackageManager.instance().appVersion());
	}

	@Test
	public void toastShowsTheMessage() {
		NativeToast.instance().setContext(app);
		NativeToast.instance().show("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}
}
