package com.tellafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.Preference;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PreferencesActivityTest extends TellaFenTestCase {

	private PreferencesActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(PreferencesActivity.class, launcher).setup().get();
	}

	@Test
	public void launcherOpensSettingsWithSummaries() {
		PreferencesActivity activity = launch();
		Preference clockTap = activity.findPreference(PreferencesActivity.KEY_CLOCK_TAP);
		assertEquals("Open TellaFen settings", clockTap.getSummary());
		assertEquals("2 hours", activity.findPreference(PreferencesActivity.KEY_REFRESH_INTERVAL).getSummary());
		assertTrue(activity.findPreference(PreferencesActivity.KEY_REFRESH_STATUS).getSummary().toString()
				.startsWith("Last refresh: never"));
		assertEquals("About TellaFen 1.0", activity.findPreference(PreferencesActivity.KEY_ABOUT).getTitle());
	}
}
