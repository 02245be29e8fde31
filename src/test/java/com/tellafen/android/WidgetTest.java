/*
 * Drives the widget end to end in Robolectric. Each test binds widget ids and either sends a
 * broadcast to the TellaFen provider or starts UpdateService with an intent. It then waits until
 * the results show up, such as a scheduled alarm, a drawn view, or a stored condition or update
 * time. Finally it checks texts, drawable ids, view positions, alarms and started activities
 * through shadows. The expected weather texts are the ones the local WeatherServer returns for the
 * named place.
 */
package com.tellafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class WidgetTest extends TellaFenTestCase {

	/**
	 * Creates the service and calls onStartCommand with the intent, flags 0 and start id 1. The
	 * results arrive later, so each caller follows with waitFor.
	 */
	private void startService(Intent intent) {
		Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Gives the resource id the drawable was made from, or 0 when the ImageView is empty, so
	 * checks compare directly with R.drawable ids.
	 */
	private int image(View widget, int id) {
		Drawable drawable = ((ImageView) widget.findViewById(id)).getDrawable();
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	/** Top of the view in the widget, so that views in different rows of the layout can be compared. */
	private static int top(View widget, int id) {
		// getTop is relative to the parent, so summing it for the view and each ancestor below the
		// root gives the offset in the widget. The view must lie inside widget, and the values are
		// set only after measure and layout.
		int top = 0;
		for (View v = widget.findViewById(id); v != widget; v = (View) v.getParent()) {
			top += v.getTop();
		}
		return top;
	}

	/**
	 * Gives the last alarm scheduled, or null when there is none. Tests treat an alarm as the sign
	 * that the service has finished a pass.
	 */
	private ScheduledAlarm alarm() {
		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms();
		return alarms.isEmpty() ? null : alarms.get(alarms.size() - 1);
	}

	private Intent tap(View widget, int id) {
		widget.findViewById(id).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void placingTheWidgetDrawsClockAndWeather() throws Exception {
		final int id = bindWidget(7);
		useManualLocation("Boston", "Boston, MA", 42.36F, -71.06F);
		// The update broadcast is expected to start UpdateService, which the test then runs
		// itself.
		new TellaFen().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
		startService(started);
		waitFor(() -> alarm() != null);

		View widget = widgetView(id);
		assertEquals("Boston", text(widget, R.id.location));
		assertEquals("Clear", text(widget, R.id.condition));
		assertEquals("68°F", text(widget, R.id.temp));
		assertEquals("Hi", text(widget, R.id.high));
		assertEquals("75°F", text(widget, R.id.highTemp));
		assertEquals("58°F", text(widget, R.id.lowTemp));
		// Measuring at exactly 320 by 200 pixels and then laying out sets the positions that top()
		// reads.
		widget.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		widget.layout(0, 0, 320, 200);
		// "Hi 75°F" on one line, "Lo 58°F" on the next.
		assertEquals(top(widget, R.id.high), top(widget, R.id.highTemp));
		assertEquals(top(widget, R.id.low), top(widget, R.id.lowTemp));
		assertTrue(top(widget, R.id.low) > top(widget, R.id.high));
		assertTrue(text(widget, R.id.date).length() > 0);
		Calendar now = Calendar.getInstance();
		assertEquals(now.get(Calendar.AM_PM) == Calendar.AM ? R.drawable.flip_am : R.drawable.flip_pm,
				image(widget, R.id.ampm));
		// Calendar.HOUR is 0 at twelve o'clock, so it maps to 12. At 3 o'clock hourMiddle must
		// show flip_0 + 3, which relies on flip_0 to flip_9 being consecutive ids. At 10, 11 or
		// 12, hourLeft shows flip_1.
		int hour = now.get(Calendar.HOUR) == 0 ? 12 : now.get(Calendar.HOUR);
		assertEquals(hour < 10 ? R.drawable.flip_0 + hour : R.drawable.flip_1,
				image(widget, hour < 10 ? R.id.hourMiddle : R.id.hourLeft));
		assertTrue(image(widget, R.id.minuteLeft) >= R.drawable.flip_0
				&& image(widget, R.id.minuteLeft) <= R.drawable.flip_5);
	}

	@Test
	public void settingsChangeHowTheWidgetDraws() throws Exception {
		final int id = bindWidget(3);
		useManualLocation("Boston", "Boston, MA", 42.36F, -71.06F);
		// Sets the 24-hour clock, Celsius and compatibility mode together. The AM/PM image is then
		// empty, and the server's 68°F is shown as 20°C.
		prefs().edit().putBoolean(PreferencesActivity.KEY_USE_24HR, true)
				.putBoolean(PreferencesActivity.KEY_USE_CELSIUS, true)
				.putBoolean(PreferencesActivity.KEY_COMPATIBILITY_MODE, true).commit();
		startService(new Intent(UpdateService.ACTION_UPDATE_ALL));
		waitFor(() -> alarm() != null);

		View widget = widgetView(id);
		assertEquals("20°C", text(widget, R.id.temp));
		assertEquals(0, image(widget, R.id.ampm));
		// Compatibility mode draws widget_main_alt, whose texts are the small ones
		TextView location = (TextView) widget.findViewById(R.id.location);
		assertEquals(12f * app.getResources().getDisplayMetrics().scaledDensity, location.getTextSize(), 0.01);
	}

	@Test
	public void removingOneOfSeveralWidgetsKeepsTheService() {
		bindWidget(4);
		Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED);
		deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9);
		new TellaFen().onReceive(app, deleted);
		assertNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void removingWithNoWidgetLeftStopsTheService() {
		Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED);
		deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 4);
		new TellaFen().onReceive(app, deleted);
		assertEquals(UpdateService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void timeTickRedrawsEveryWidget() throws Exception {
		final int first = bindWidget(1);
		final int second = bindWidget(2);
		// Only create is run, with no start command, so the tick broadcast alone must redraw both
		// widgets.
		Robolectric.buildService(UpdateService.class).create();
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		waitFor(() -> widgetView(first) != null && widgetView(second) != null);
		assertTrue(text(widgetView(second), R.id.date).length() > 0);
	}

	@Test
	public void alarmRefreshesTheWeatherWhenDueAndSetsTheNextOne() throws Exception {
		bindWidget(5);
		useManualLocation("Sydney", "Sydney, NSW", -33.87F, 151.21F);
		// The last update is three hours old, which is past the two-hour interval these tests
		// expect, so the alarm's intent should fetch Sydney's weather.
		PreferencesActivity.setLastUpdate(System.currentTimeMillis() - 3 * AlarmManager.INTERVAL_HOUR);
		UpdateService.scheduleUpdate(app, 0);
		// The intent is taken from the alarm's PendingIntent and run as a start command, just as
		// the alarm would deliver it.
		Intent fired = shadowOf(alarm().operation).getSavedIntent();
		assertEquals(UpdateService.ACTION_UPDATE_ALL, fired.getAction());

		final long before = System.currentTimeMillis();
		startService(fired);
		// After a fetch, the next alarm must lie at least two hours after the test began, and the
		// stored next update time must be back at 0.
		waitFor(() -> alarm().triggerAtTime >= before + 2 * AlarmManager.INTERVAL_HOUR);
		assertEquals("Mostly Cloudy", new ForecastHelper(app).getCurrentCondition());
		assertEquals(0, PreferencesActivity.getNextUpdate());
	}

	@Test
	public void alarmBeforeTheIntervalOnlyRedraws() throws Exception {
		bindWidget(5);
		useManualLocation("Sydney", "Sydney, NSW", -33.87F, 151.21F);
		final long last = System.currentTimeMillis() - AlarmManager.INTERVAL_HOUR;
		PreferencesActivity.setLastUpdate(last);
		startService(new Intent(UpdateService.ACTION_UPDATE_ALL));
		// An update only one hour old is not fetched again. The alarm is set exactly two hours
		// after the last update, and no condition is stored.
		waitFor(() -> alarm() != null && alarm().triggerAtTime == last + 2 * AlarmManager.INTERVAL_HOUR);
		assertNull(new ForecastHelper(app).getCurrentCondition());
	}

	@Test
	public void failedRefreshIsRetriedInAnHour() throws Exception {
		useManualLocation("Sydney", "Sydney, NSW", -33.87F, 151.21F);
		String port = System.getProperty("http.proxyPort");
		// Pointing the proxy at port 1 makes the fetch fail here. The failure must push the next
		// update at least an hour ahead. The old port is restored in finally so that later tests
		// reach WeatherServer.
		System.setProperty("http.proxyPort", "1");
		try {
			final long before = System.currentTimeMillis();
			startService(new Intent(UpdateService.ACTION_UPDATE_ALL));
			waitFor(() -> PreferencesActivity.getNextUpdate() >= before + AlarmManager.INTERVAL_HOUR);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertNull(new ForecastHelper(app).getCurrentCondition());
	}

	@Test
	public void locationFixBecomesThePlaceWhoseWeatherIsFetched() throws Exception {
		FakeGeocoder.answer("Boston", "Massachusetts", "02108", 42.36, -71.06);
		final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With a location update requested, the service is expected to register a listener with
		// the LocationManager. The fix is sent only after that listener exists.
		UpdateService.requestLocationUpdate();
		startService(new Intent(UpdateService.ACTION_UPDATE_ALL));
		waitFor(() -> !shadowOf(manager).getLocationUpdateListeners().isEmpty());

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(42.36);
		fix.setLongitude(-71.06);
		fix.setAccuracy(100);
		// The fix must be reverse geocoded off the main thread into a postal code, "city, state"
		// and coordinates. Its weather is then fetched and the listener removed.
		shadowOf(manager).simulateLocation(fix);
		waitFor(() -> "Clear".equals(new ForecastHelper(app).getCurrentCondition()));
		assertEquals("02108", PreferencesActivity.getPostal());
		assertEquals("Boston, Massachusetts", PreferencesActivity.getLocation());
		assertEquals(42.36F, PreferencesActivity.getLatitude(), 0.001);
		assertFalse(FakeGeocoder.calledOnMainThread);
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void tapsOpenSettingsForecastOrTheChosenApp() throws Exception {
		final int id = bindWidget(6);
		// With the date-tap setting at "1", the date opens the stored package and activity.
		// Starting an activity from outside an activity needs FLAG_ACTIVITY_NEW_TASK, which is
		// checked below.
		PreferencesActivity.setTapPackage(PreferencesActivity.KEY_DATE_TAP_PKG, "com.example.calendar");
		PreferencesActivity.setTapActivity(PreferencesActivity.KEY_DATE_TAP_ACT, "com.example.calendar.Month");
		prefs().edit().putString(PreferencesActivity.KEY_DATE_TAP, "1").commit();
		startService(new Intent(UpdateService.ACTION_UPDATE_ALL));
		// The service thread sets the next alarm once both passes have drawn the widget
		waitFor(() -> alarm() != null);

		assertEquals(PreferencesActivity.class.getName(), tap(widgetView(id), R.id.hourBase).getComponent().getClassName());
		assertEquals(ForecastActivity.class.getName(), tap(widgetView(id), R.id.weather).getComponent().getClassName());
		Intent date = tap(widgetView(id), R.id.date);
		assertEquals("com.example.calendar.Month", date.getComponent().getClassName());
		assertTrue((date.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void clearSkyAtNightShowsTheNightIcon() throws Exception {
		// Where the sun is at its lowest now, near the equator: always night there
		long now = System.currentTimeMillis();
		// now % 86400000 is the time since midnight UTC. The sun crosses one degree of longitude
		// each 240000 ms, so the negated quotient is where local solar midnight is now. At 06:00
		// UTC that is 21600000 / 240000 = 90, giving -90. At 18:00 UTC it is -270, which the next
		// line wraps to 90.
		float midnight = (float) (-(now % 86400000L) / 240000.0);
		useManualLocation("Boston", "Boston, MA", 1.5F, midnight < -180 ? midnight + 360 : midnight);
		// The condition is stored directly with no fetch, and screen-on alone must redraw the
		// widget with the night icon for Clear.
		new ForecastHelper(app).setCurrentCondition("Clear");
		final int id = bindWidget(8);
		Robolectric.buildService(UpdateService.class).create();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		waitFor(() -> widgetView(id) != null);
		assertEquals(R.drawable.weather_sunny_n, image(widgetView(id), R.id.weather));
	}
}
