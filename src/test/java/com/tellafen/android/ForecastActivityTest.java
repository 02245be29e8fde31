/*
 * Checks the forecast list against stored forecast data. One test fetches and persists a reply for
 * a manual Boston location, then inspects the rows and the browser intent a row tap sends. The
 * other stores a forecast four days old and expects an empty list with the plain title.
 */
package com.tellafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.tellafen.android.weather.GoogleWeather;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForecastActivityTest extends TellaFenTestCase {

	@Test
	public void listsTheFourStoredDaysAndOpensTheWeatherSite() {
		useManualLocation("Boston", "Boston, MA", 42.36F, -71.06F);
		// With Celsius on, the high and low below read with a °C suffix.
		prefs().edit().putBoolean(PreferencesActivity.KEY_USE_CELSIUS, true).commit();
		GoogleWeather weather = new GoogleWeather(app, "Boston");
		// request must succeed before persist stores the reply that ForecastActivity then lists.
		assertTrue(weather.request());
		weather.persist();

		ForecastActivity activity = Robolectric.buildActivity(ForecastActivity.class).setup().get();
		assertEquals("Forecast for Boston", activity.getTitle());
		ListView list = activity.getListView();
		assertEquals(4, list.getAdapter().getCount());
		View today = list.getAdapter().getView(0, null, list);
		// The first row is named for today's weekday in US English, so the expected text is
		// computed rather than fixed.
		assertEquals(new SimpleDateFormat("EEEE", Locale.US).format(new Date()), text(today, R.id.list_day));
		assertEquals("Sunny", text(today, R.id.list_condition));
		assertEquals("24°C", text(today, R.id.list_high));
		assertEquals("14°C", text(today, R.id.list_low));
		assertEquals("Rain", text(list.getAdapter().getView(2, null, list), R.id.list_condition));

		// A row tap sends ACTION_VIEW for the weather site, with the effective location name as
		// its query.
		list.performItemClick(today, 0, 0);
		Intent site = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://mw.weather.com/setloc?q=Boston", site.getDataString());
	}

	@Test
	public void aForecastOlderThanThreeDaysIsNotListed() {
		ForecastHelper helper = new ForecastHelper(app);
		helper.setCondition(0, "Sunny");
		// Four days back is past the three-day limit. Even with a condition set, no rows appear
		// and the title drops the place name.
		helper.setForecastTime(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
		ForecastActivity activity = Robolectric.buildActivity(ForecastActivity.class).setup().get();
		assertEquals(0, activity.getListView().getAdapter().getCount());
		assertEquals("Weather forecast", activity.getTitle());
	}
}
