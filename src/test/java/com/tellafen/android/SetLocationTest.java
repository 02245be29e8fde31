/*
 * Drives the manual location search: it types a place into the field, presses search, and checks
 * what the fake geocoder's answer leads to. A found place becomes the alternate location and its
 * weather is fetched at once. An empty field only shows a toast, and a place the geocoder cannot
 * find leaves the activity open and stores nothing.
 */
package com.tellafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SetLocationTest extends TellaFenTestCase {

	/**
	 * Builds a fresh activity on each call, fills the location field and presses search. The
	 * lookup finishes later, so callers wait for its effects.
	 */
	private SetLocation search(String place) {
		SetLocation activity = Robolectric.buildActivity(SetLocation.class).setup().get();
		((EditText) activity.findViewById(R.id.txt_location)).setText(place);
		activity.findViewById(R.id.btn_search).performClick();
		return activity;
	}

	@Test
	public void aFoundPlaceBecomesTheManualLocation() throws Exception {
		// The answer has no postal code, so the alternate postal is stored as the "locality, admin
		// area" text.
		FakeGeocoder.answer("Reykjavik", "Capital Region", null, 64.15, -21.94);
		final SetLocation activity = search("reykjavik");
		waitFor(() -> activity.isFinishing());

		assertEquals("Reykjavik, Capital Region", PreferencesActivity.getAltPostal());
		assertEquals("Reykjavik, Capital Region", PreferencesActivity.getAltLocation());
		assertEquals(64.15F, PreferencesActivity.getAltLatitude(), 0.001);
		assertFalse(FakeGeocoder.calledOnMainThread);
		assertEquals("Light Snow", new ForecastHelper(app).getCurrentCondition());
		// A found place sets the next update time back to 0 and leaves one alarm scheduled.
		assertEquals(0, PreferencesActivity.getNextUpdate());
		assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms().size());
	}

	@Test
	public void anEmptyFieldAsksForAPlace() {
		search("");
		assertEquals("Please enter a location", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUnknownPlaceIsNotTaken() throws Exception {
		final SetLocation activity = search("Atlantis");
		// The lookup is not done by the time search returns, so the test waits for the toast
		// before checking.
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("Location not found: Atlantis", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertNull(PreferencesActivity.getAltPostal());
	}
}
