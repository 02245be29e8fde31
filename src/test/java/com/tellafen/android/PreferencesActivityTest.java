/*
 * Exercises the settings screen under Robolectric. It launches the screen from the app's launcher
 * intent, reads summaries and enabled states, and feeds values straight to each preference's
 * change listener. It clicks rows through the preference screen and counts alarms on the shadow
 * AlarmManager to see when an update was scheduled. The refresh-now tests run the real location
 * and weather path against a simulated network fix and the FakeGeocoder address, waiting until the
 * progress dialog closes. The last two tests call the static effective-location and
 * refresh-interval getters directly on stored preferences.
 */
package com.tellafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PreferencesActivityTest extends TellaFenTestCase {

	/**
	 * Starts from the intent the package manager reports for launching the app, as the home
	 * launcher would.
	 */
	private PreferencesActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(PreferencesActivity.class, launcher).setup().get();
	}

	/** What the settings list does with a tap on the preference. */
	private static void click(PreferencesActivity activity, String key) {
		Preference pref = activity.findPreference(key);
		ListAdapter adapter = activity.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matched by identity, because the adapter holds the same Preference objects that
			// findPreference returns. If the key is not in the list, nothing is clicked.
			if (adapter.getItem(i) == pref) {
				// Goes through the screen's own item-click handling, as a real tap would, so the
				// preference's click listener or intent runs.
				activity.getPreferenceScreen().onItemClick(activity.getListView(), null, i, i);
				return;
			}
		}
	}

	/** What a list or check box does when the user picks a value. */
	private static boolean change(PreferencesActivity activity, String key, Object value) {
		Preference pref = activity.findPreference(key);
		// Calls the listener directly, so nothing is saved unless the listener saves it. Returns
		// whether the value was accepted, and throws NullPointerException if the preference has no
		// listener.
		return pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
	}

	private int alarmCount() {
		// Counts alarms still pending on the shadow AlarmManager; each scheduled update shows up
		// here.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
	}

	private static String message(Dialog dialog) {
		// Reads the standard android.R.id.message view that alert dialogs use for their text.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void launcherOpensSettingsWithSummaries() {
		PreferencesActivity activity = launch();
		assertEquals("Open TellaFen settings", activity.findPreference(PreferencesActivity.KEY_CLOCK_TAP).getSummary());
		assertEquals("Show weather forecast", activity.findPreference(PreferencesActivity.KEY_WEATHER_TAP).getSummary());
		assertEquals("2 hours", activity.findPreference(PreferencesActivity.KEY_REFRESH_INTERVAL).getSummary());
		assertEquals("Last refresh: never", activity.findPreference(PreferencesActivity.KEY_REFRESH_STATUS).getSummary());
		assertEquals("About TellaFen 1.0", activity.findPreference(PreferencesActivity.KEY_ABOUT).getTitle());
		// On fresh preferences, the clock app picker and the manual location row start disabled
		// until their parent options allow them.
		assertFalse(activity.findPreference(PreferencesActivity.KEY_CLOCK_TAP_APP).isEnabled());
		assertFalse(activity.findPreference(PreferencesActivity.KEY_LOCATION).isEnabled());
	}

	@Test
	public void launchingAnAppEnablesItsPicker() {
		PreferencesActivity activity = launch();
		// "1" makes the summary read "Launch an app". It enables the clock app picker and leaves
		// one scheduled alarm.
		assertTrue(change(activity, PreferencesActivity.KEY_CLOCK_TAP, "1"));
		assertEquals("Launch an app", activity.findPreference(PreferencesActivity.KEY_CLOCK_TAP).getSummary());
		assertTrue(activity.findPreference(PreferencesActivity.KEY_CLOCK_TAP_APP).isEnabled());
		assertEquals(1, alarmCount());

		// The started intent carries the clock picker type, which AppPickerActivity maps to the
		// clock keys.
		click(activity, PreferencesActivity.KEY_CLOCK_TAP_APP);
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppPickerActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals(PreferencesActivity.KEY_APP_PICKER_CLOCK,
				picker.getStringExtra(PreferencesActivity.KEY_APP_PICKER_TYPE));
	}

	@Test
	public void leavingMyLocationEnablesSetLocation() {
		PreferencesActivity activity = launch();
		// Turning off my location enables the manual location row and sets a next update time
		// above zero.
		assertTrue(change(activity, PreferencesActivity.KEY_USE_MY_LOCATION, false));
		assertTrue(activity.findPreference(PreferencesActivity.KEY_LOCATION).isEnabled());
		assertTrue(PreferencesActivity.getNextUpdate() > 0);
		click(activity, PreferencesActivity.KEY_LOCATION);
		assertEquals(SetLocation.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void widgetOptionsScheduleAnUpdate() {
		PreferencesActivity activity = launch();
		assertTrue(change(activity, PreferencesActivity.KEY_USE_24HR, true));
		assertTrue(change(activity, PreferencesActivity.KEY_USE_CELSIUS, true));
		assertTrue(change(activity, PreferencesActivity.KEY_USE_GPS, true));
		// Three changes leave one pending alarm, not three.
		assertEquals(1, alarmCount());
		// Take that alarm off, so the one counted next is the compatibility mode's own
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		click(activity, PreferencesActivity.KEY_COMPATIBILITY_MODE);
		// A click alone on compatibility mode, with no value change, still schedules an update.
		assertEquals(1, alarmCount());
	}

	@Test
	public void refreshIntervalOfAnHourOrLessAsksForAttention() {
		// A recent last update lets the status summary add a next-refresh line.
		PreferencesActivity.setLastUpdate(System.currentTimeMillis());
		PreferencesActivity activity = launch();
		// "3" brings up no warning dialog, and the status summary gains the next refresh time.
		assertTrue(change(activity, PreferencesActivity.KEY_REFRESH_INTERVAL, "3"));
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(activity.findPreference(PreferencesActivity.KEY_REFRESH_STATUS).getSummary().toString()
				.contains("\nNext refresh: "));

		// "2" is the one-hour entry, and choosing it shows the battery and data warning.
		assertTrue(change(activity, PreferencesActivity.KEY_REFRESH_INTERVAL, "2"));
		assertEquals("1 hour", activity.findPreference(PreferencesActivity.KEY_REFRESH_INTERVAL).getSummary());
		assertEquals("Refreshing this often uses more battery and data.", message(ShadowDialog.getLatestDialog()));

		// With auto refresh off, the status summary drops the next-refresh line.
		assertTrue(change(activity, PreferencesActivity.KEY_AUTO_REFRESH, false));
		assertFalse(activity.findPreference(PreferencesActivity.KEY_REFRESH_STATUS).getSummary().toString()
				.contains("Next refresh"));
	}

	@Test
	public void aboutHelpAndDonate() {
		PreferencesActivity activity = launch();
		click(activity, PreferencesActivity.KEY_ABOUT);
		Intent site = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(PreferencesActivity.WEBSITE_URL, site.getDataString());

		click(activity, PreferencesActivity.KEY_HELP);
		// The help row opens a dialog whose message starts with the setup instructions.
		assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("Add the widget to your home screen."));

		click(activity, PreferencesActivity.KEY_DONATE);
		AlertDialog donate = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(donate.isShowing());
		// The donate button in the dialog starts a view of DONATE_PAYPAL_URI.
		donate.findViewById(R.id.DonatePaypalButton).performClick();
		assertEquals(PreferencesActivity.DONATE_PAYPAL_URI, shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void refreshNowFindsMyLocationAndFetchesItsWeather() throws Exception {
		// Sets the fake address before the refresh, so any lookup the refresh makes returns
		// Phoenix.
		FakeGeocoder.answer("Phoenix", "Arizona", "85001", 33.45, -112.07);
		final PreferencesActivity activity = launch();
		click(activity, PreferencesActivity.KEY_REFRESH_NOW);
		final Dialog loading = ShadowDialog.getLatestDialog();
		// Refresh now shows a progress dialog while it waits for a location fix.
		assertTrue(loading instanceof ProgressDialog && loading.isShowing());

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(33.45);
		fix.setLongitude(-112.07);
		// This fix claims 50 m accuracy; the coarse-fix test below uses 5000 m.
		fix.setAccuracy(50);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The fetch runs off the main thread, so the test polls until the dialog closes instead of
		// asserting at once.
		waitFor(() -> !loading.isShowing());

		// The fetched condition reaches ForecastHelper, and the fake address's postal code is
		// saved as the automatic postal code.
		assertEquals("Hot", new ForecastHelper(app).getCurrentCondition());
		assertEquals("85001", PreferencesActivity.getPostal());
		assertFalse(FakeGeocoder.calledOnMainThread);
		assertTrue(activity.findPreference(PreferencesActivity.KEY_REFRESH_STATUS).getSummary().toString()
				.startsWith("Last refresh: "));
		assertFalse(activity.findPreference(PreferencesActivity.KEY_REFRESH_STATUS).getSummary().toString()
				.contains("never"));
		// A successful refresh leaves exactly one pending update alarm.
		assertEquals(1, alarmCount());
	}

	@Test
	public void refreshNowStopsListeningAfterACoarseFix() throws Exception {
		FakeGeocoder.answer("Phoenix", "Arizona", "85001", 33.45, -112.07);
		click(launch(), PreferencesActivity.KEY_REFRESH_NOW);
		final Dialog loading = ShadowDialog.getLatestDialog();
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(33.45);
		fix.setLongitude(-112.07);
		// A 5000 m fix is still used for the weather, and afterwards no location listener stays
		// registered.
		fix.setAccuracy(5000);
		shadowOf(manager).simulateLocation(fix);
		waitFor(() -> !loading.isShowing());

		assertEquals("Hot", new ForecastHelper(app).getCurrentCondition());
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void cancellingRefreshNowFetchesNothing() throws Exception {
		PreferencesActivity activity = launch();
		click(activity, PreferencesActivity.KEY_REFRESH_NOW);
		Dialog loading = ShadowDialog.getLatestDialog();
		// Cancelling the dialog has to stop the background wait as well as hide the dialog.
		loading.cancel();
		assertFalse(loading.isShowing());

		// The task stops waiting for a fix and stops listening, so a later fix fetches nothing
		final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		waitFor(() -> shadowOf(manager).getLocationUpdateListeners().isEmpty());
		FakeGeocoder.answer("Phoenix", "Arizona", "85001", 33.45, -112.07);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(33.45);
		fix.setLongitude(-112.07);
		shadowOf(manager).simulateLocation(fix);
		// Gives any late work time to run and then drains the main looper, so the null condition
		// and the zero last-update time mean nothing ran.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(new ForecastHelper(app).getCurrentCondition());
		assertEquals(0, PreferencesActivity.getLastUpdate());
	}

	@Test
	public void effectiveLocationFollowsTheManualPlaceOnlyWithItsPostalCode() {
		// Automatic-location values are set directly; the manual place below has an empty postal
		// code.
		PreferencesActivity.setLocation("Here");
		PreferencesActivity.setPostal("11111");
		PreferencesActivity.setLatitude(1F);
		useManualLocation("", "There", 2F, 2F);
		// With an empty manual postal code, the manual place is passed over and the effective
		// getters return the automatic values.
		assertEquals("Here", PreferencesActivity.getEffectiveLocation());
		assertEquals("11111", PreferencesActivity.getEffectivePostal());
		assertEquals(1F, PreferencesActivity.getEffectiveLatitude(), 0);

		// Once the manual place has a postal code, all the effective getters switch to it.
		PreferencesActivity.setAltPostal("22222");
		assertEquals("There", PreferencesActivity.getEffectiveLocation());
		assertEquals("22222", PreferencesActivity.getEffectivePostal());
		assertEquals(2F, PreferencesActivity.getEffectiveLatitude(), 0);

		// Use-my-location wins over even a complete manual place.
		prefs().edit().putBoolean(PreferencesActivity.KEY_USE_MY_LOCATION, true).commit();
		assertEquals("Here", PreferencesActivity.getEffectiveLocation());
	}

	@Test
	public void refreshIntervalFollowsTheListAndFallsBackToTwoHours() {
		prefs().edit().putString(PreferencesActivity.KEY_REFRESH_INTERVAL, "0").commit();
		// "0" maps to 15 minutes and "7" maps to 24 hours, both in milliseconds.
		assertEquals(15 * 60 * 1000L, PreferencesActivity.getRefreshInterval());
		prefs().edit().putString(PreferencesActivity.KEY_REFRESH_INTERVAL, "7").commit();
		assertEquals(24 * 60 * 60 * 1000L, PreferencesActivity.getRefreshInterval());
		prefs().edit().putString(PreferencesActivity.KEY_REFRESH_INTERVAL, "soon").commit();
		// A value that is not a number falls back to the two-hour default.
		assertEquals(2 * 60 * 60 * 1000L, PreferencesActivity.getRefreshInterval());
	}
}
