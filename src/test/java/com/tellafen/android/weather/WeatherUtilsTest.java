/*
 * Robolectric tests of WeatherUtils and SunriseSunset. They cover condition texts and icons,
 * temperature units, city names, and the day or night decision from the sun's position at a place
 * on one fixed June date.
 */
package com.tellafen.android.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.tellafen.android.R;

import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeatherUtilsTest {

	private final Resources res = RuntimeEnvironment.getApplication().getResources();

	/** 2026-06-21 at the given UTC hour. */
	private static Date juneAt(int hourUtc) {
		// Rounds the constant down to a whole UTC day of 86400000 ms, then adds hourUtc hours of
		// 3600000 ms each.
		return new Date(1782000000000L - 1782000000000L % 86400000L + hourUtc * 3600000L);
	}

	@Test
	public void conditionsAreTranslatedOrKeptAsGiven() {
		// Known conditions match regardless of case. Unknown ones come back unchanged, and null
		// gives an empty string.
		assertEquals("Chance of T-storm", WeatherUtils.getWeatherCondition(res, "chance of tstorm"));
		assertEquals("Light Fog", WeatherUtils.getWeatherCondition(res, "Light Fog"));
		assertEquals("", WeatherUtils.getWeatherCondition(res, null));
	}

	@Test
	public void conditionsMatchWhateverTheDeviceLanguage() {
		Locale before = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			assertEquals("Light Rain", WeatherUtils.getWeatherCondition(res, "light rain"));
			assertEquals(R.drawable.weather_lightrain, WeatherUtils.getWeatherIcon("Light Rain", true));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void iconsHaveNightVariantsOnlyWhereDrawn() {
		assertEquals(R.drawable.weather_sunny, WeatherUtils.getWeatherIcon("Clear", true));
		assertEquals(R.drawable.weather_sunny_n, WeatherUtils.getWeatherIcon("Clear", false));
		assertEquals(R.drawable.weather_cloudy, WeatherUtils.getWeatherIcon("Overcast", false));
		assertEquals(R.drawable.weather_sunny, WeatherUtils.getWeatherIcon("Hot", false));
		assertEquals(0, WeatherUtils.getWeatherIcon("Light Fog", true));
		assertEquals(0, WeatherUtils.getWeatherIcon(null, true));
	}

	@Test
	public void temperaturesAreStoredInFahrenheitAndShownInEitherUnit() {
		// Conversions round to the nearest degree. 100°F is 37.8°C, shown as 38, and 0°F is -17.8,
		// shown as -18. 75°F is 23.9°C, so it formats as 24°C.
		assertEquals(38, WeatherUtils.toCelsius(100));
		assertEquals(-18, WeatherUtils.toCelsius(0));
		assertEquals(212, WeatherUtils.toFahrenheit(100));
		assertEquals("75°F", WeatherUtils.formatTemp(res, 75, false));
		assertEquals("24°C", WeatherUtils.formatTemp(res, 75, true));
		assertEquals("Springfield", WeatherUtils.getCityName("Springfield, IL, USA"));
	}

	@Test
	public void dayOrNightFollowsTheSunAtThePlace() {
		assertTrue(WeatherUtils.isDaytime(42.36, -71.06, juneAt(20), 0));
		assertFalse(WeatherUtils.isDaytime(42.36, -71.06, juneAt(3), 0));
		// Boston's June evening runs past midnight UTC
		assertTrue(WeatherUtils.isDaytime(42.36, -71.06, juneAt(0), 0));
		// Sydney is ten hours ahead of UTC, so 02:00 UTC is midday there and 10:00 UTC is evening
		// in its June winter.
		assertTrue(WeatherUtils.isDaytime(-33.87, 151.21, juneAt(2), 0));
		assertFalse(WeatherUtils.isDaytime(-33.87, 151.21, juneAt(10), 0));
		// 23:00 on a clock four hours behind UTC is 03:00 UTC, night in Boston
		assertFalse(WeatherUtils.isDaytime(42.36, -71.06, juneAt(23), -4));
	}

	@Test
	public void whereTheSunNeitherRisesNorSetsTheClockDecides() {
		// At latitude 78.22 in June the sun never sets, and at -78.22 it never rises, so
		// doCalculation gives false. isDaytime then has to agree with its no-argument, clock-based
		// form.
		assertFalse(new SunriseSunset(78.22, 15.65, juneAt(0), 0).doCalculation());
		assertFalse(new SunriseSunset(-78.22, 15.65, juneAt(12), 0).doCalculation());
		assertEquals(WeatherUtils.isDaytime(), WeatherUtils.isDaytime(78.22, 15.65, juneAt(0), 0));
	}
}
