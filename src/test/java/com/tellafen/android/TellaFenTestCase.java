/*
 * Gives every Robolectric test the same starting point. Before each test it makes sure a local
 * WeatherServer is listening on the http.proxyPort port. It then empties static fields of
 * PreferencesActivity and UpdateService by reflection, rebuilds the preferences and clears
 * FakeGeocoder's answer. FakeGeocoder is installed as a shadow through Config. Subclasses then
 * write settings, bind widget ids, read the drawn views, and call waitFor to let background work
 * reach the main looper before they check it.
 */
package com.tellafen.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.BindException;
import java.util.Queue;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import weatherstub.WeatherServer;

/** Starts the stand-in weather server once and clears the app's per-process state before each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGeocoder.class)
public abstract class TellaFenTestCase {

	protected Application app;

	@Before
	public void resetProcess() throws Exception {
		// The http.proxyPort system property must hold an integer, or unboxing the null from
		// getInteger throws. The first test binds the port; each later test gets BindException and
		// keeps using that one server.
		try {
			WeatherServer.start(Integer.getInteger("http.proxyPort"), WeatherServer.DEFAULT_PLACES);
		} catch (BindException alreadyRunning) {
		}
		app = RuntimeEnvironment.getApplication();
		// A new test is a new process: the static preferences and update queue start empty
		setStatic(PreferencesActivity.class, "mPrefs", null);
		setStatic(UpdateService.class, "sThreadRunning", false);
		setStatic(UpdateService.class, "sLocationUpdate", false);
		// The queue object is kept and emptied in place rather than replaced.
		Field ids = UpdateService.class.getDeclaredField("sAppWidgetIds");
		ids.setAccessible(true);
		((Queue<?>) ids.get(null)).clear();
		// Runs only after mPrefs has been set to null, so it starts from the reset field.
		PreferencesActivity.initPreferences(app);
		FakeGeocoder.address = null;
	}

	/**
	 * Sets private static fields, hence setAccessible and the null receiver. A renamed field makes
	 * getDeclaredField throw, and every test then fails in setup.
	 */
	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Uses the manual location: a place the weather stand-in knows. */
	protected void useManualLocation(String postal, String location, float latitude, float longitude) {
		prefs().edit().putBoolean(PreferencesActivity.KEY_USE_MY_LOCATION, false).commit();
		PreferencesActivity.setAltPostal(postal);
		PreferencesActivity.setAltLocation(location);
		PreferencesActivity.setAltLatitude(latitude);
		PreferencesActivity.setAltLongitude(longitude);
	}

	protected int bindWidget(int id) {
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(id, new ComponentName(app, TellaFen.class));
		return id;
	}

	protected View widgetView(int id) {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds, for work that the app does on other threads. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls about every 50 ms for up to 15 seconds. Each round idles the main looper first, so
		// work posted to it from other threads has run before the condition is read.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}
}
