/*
 * Runs a home-screen widget that shows a flip-style clock, the date and the current weather. For
 * update broadcasts, onReceive sets the next update time to now, queues location and widget
 * updates with UpdateService, and starts it. For deletion broadcasts, it calls onDeleted, which
 * stops the service once no instances of this widget remain. The static build methods fill a
 * RemoteViews supplied by the caller: buildTimeUpdate sets the digit images, the AM/PM image and
 * the date text, and buildWeatherUpdate sets the city, condition, icon and temperatures. Both
 * attach tap intents chosen by getTapIntent from stored preferences.
 */
package com.tellafen.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.widget.RemoteViews;

import com.tellafen.android.weather.WeatherUtils;
import com.nullwire.trace.ExceptionHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TellaFen extends AppWidgetProvider {

	private static final String TAG = TellaFen.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		ExceptionHandler.register(context, "http://www.widgetdev.example/bugs/");
		
		if (intent != null) {
			final String action = intent.getAction();

			if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
				// If the broadcast carries no IDs, every bound instance of this provider is looked
				// up. If that lookup throws, the IDs stay null and are passed on as null.
				int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				if (appWidgetIds == null) {
					try {
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
						ComponentName name = new ComponentName(context, TellaFen.class);
						appWidgetIds = appWidgetManager.getAppWidgetIds(name);
					} catch (Exception e) {

					}
				}
				
				// Force an update
				PreferencesActivity.initPreferences(context);
				// The requests are queued before startService, so they are already in place when
				// the service is started.
				PreferencesActivity.setNextUpdate(System.currentTimeMillis());
				UpdateService.requestLocationUpdate();
				UpdateService.requestUpdate(appWidgetIds);

				try {
					Intent updateIntent = new Intent(context, UpdateService.class);
					context.startService(updateIntent);
				} catch (Exception e) {
					Log.w(TAG, "Unable to start update service.");
				}
				// Returning here skips super.onReceive, so the base class does not also dispatch
				// this broadcast to onUpdate.
				return;
			} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
				int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					// onDeleted ignores this array and reads the remaining instances itself.
					onDeleted(context, new int[] { appWidgetId });
				}
				return;
			} else {
				super.onReceive(context, intent);
			}
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {

		try {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName name = new ComponentName(context, TellaFen.class);
			// The passed IDs are replaced by the instances still bound. The service stops only
			// when none remain, and if anything throws, the service is left running.
			appWidgetIds = appWidgetManager.getAppWidgetIds(name);

			if (appWidgetIds.length == 0) {
				Intent updateIntent = new Intent(context, UpdateService.class);
				context.stopService(updateIntent);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Maps a digit from 0 to 9 to its flip image. Any other value returns 0, the same value the
	 * callers pass to leave a slot blank.
	 */
	private static int getTimeIcon(int number) {
		int icon = 0;

		switch (number) {
		case 0:
			icon = R.drawable.flip_0;
			break;
		case 1:
			icon = R.drawable.flip_1;
			break;
		case 2:
			icon = R.drawable.flip_2;
			break;
		case 3:
			icon = R.drawable.flip_3;
			break;
		case 4:
			icon = R.drawable.flip_4;
			break;
		case 5:
			icon = R.drawable.flip_5;
			break;
		case 6:
			icon = R.drawable.flip_6;
			break;
		case 7:
			icon = R.drawable.flip_7;
			break;
		case 8:
			icon = R.drawable.flip_8;
			break;
		case 9:
			icon = R.drawable.flip_9;
			break;
		}

		return icon;
	}

	public static void buildTimeUpdate(Context context, RemoteViews updateViews) {
		boolean useAm = false;
		int hour = 0;
		int minute = 0;
		String date = "";
		PreferencesActivity.initPreferences(context);

		Date now = new Date();
		try {
			// The Calendar path is tried first. If it throws, the Date getters are used, and any
			// hour below 12 counts as AM.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			hour = cal.get(Calendar.HOUR_OF_DAY);
			minute = cal.get(Calendar.MINUTE);
			if (cal.get(Calendar.AM_PM) == Calendar.AM) {
				useAm = true;
			}
		} catch (Exception e) {
			hour = now.getHours();
			minute = now.getMinutes();
			if (hour < 12) {
				useAm = true;
			}
		}

		Resources res = context.getResources();
		boolean useAlt = false;
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat(res.getString(R.string.date_format));
			date = dateFormat.format(now);

			SimpleDateFormat fmt = new SimpleDateFormat("E");
			String weekDay = fmt.format(now);
			// Switches to the alternate format when the "E" pattern gives the weekday number
			// rather than a name. Example: on a Tuesday getDay() is 2, so the check matches only
			// if formatting returned "3".
			if (weekDay.equalsIgnoreCase(Integer.toString(now.getDay() + 1))) {
				useAlt = true;
			}
		} catch (Exception e) {
			useAlt = true;
		}

		if (useAlt) {
			date = "";
			try {
				SimpleDateFormat dateFormat = new SimpleDateFormat("E, MMM d", Locale.US);
				date = dateFormat.format(now);
			} catch (Exception e) {
				try {
					// Last fallback: a day name from the array, used only if it has exactly 7
					// entries, then month and day. getMonth is zero-based, so 5 March gives "3 /
					// 5".
					String[] array = res.getStringArray(R.array.day_of_week);
					if (array != null && array.length == 7) {
						date = array[now.getDay()] + ", ";
					}
					date = date + Integer.toString(now.getMonth() + 1) + " / " + Integer.toString(now.getDate());
				} catch (Exception e2) {
					date = "";
				}
			}
		}

		// Set the time
		if (PreferencesActivity.use24hr()) {
			// In 24-hour mode the AM/PM image is cleared and the hour keeps its 0 to 23 value.
			updateViews.setImageViewResource(R.id.ampm, 0);
		} else {
			// Converts to 12-hour form: 0 becomes 12, 12 stays 12, and 15 becomes 3. So 00:05
			// shows 12:05 with the AM image.
			if (hour == 0 || hour == 12) {
				hour = 12;
			} else if (hour > 12) {
				hour = hour - 12;
			}

			updateViews.setImageViewResource(R.id.ampm, (useAm ? R.drawable.flip_am : R.drawable.flip_pm));
		}

		// A one-digit hour is centred in the middle slot with both side slots cleared. A two-digit
		// hour is split across the sides, so 15 gives 1 and 5.
		if (hour < 10) {
			updateViews.setImageViewResource(R.id.hourLeft, 0);
			updateViews.setImageViewResource(R.id.hourRight, 0);
			updateViews.setImageViewResource(R.id.hourMiddle, getTimeIcon(hour));
		} else {
			updateViews.setImageViewResource(R.id.hourLeft, getTimeIcon(hour / 10));
			updateViews.setImageViewResource(R.id.hourRight, getTimeIcon(hour % 10));
			updateViews.setImageViewResource(R.id.hourMiddle, 0);
		}

		// Minutes always show two digits, so 7 gives 0 and 7.
		updateViews.setImageViewResource(R.id.minuteLeft, getTimeIcon(minute / 10));
		updateViews.setImageViewResource(R.id.minuteRight, getTimeIcon(minute % 10));
		updateViews.setTextViewText(R.id.date, date);
		
		// Setup generic intent for time base
		Intent intent = getTapIntent(context, PreferencesActivity.KEY_CLOCK_TAP, PreferencesActivity.KEY_CLOCK_TAP_PKG, PreferencesActivity.KEY_CLOCK_TAP_ACT, true);
		
		// Attach the onclick intent
		try {
			// One pending intent serves both clock halves. If creating or attaching it throws, the
			// clock has no tap action, but the rest of the update still applies.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			updateViews.setOnClickPendingIntent(R.id.hourBase, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.minuteBase, pendingIntent);
		} catch (Exception e) {

		}
		
		// Setup generic intent for date base
		Intent dateIntent = getTapIntent(context, PreferencesActivity.KEY_DATE_TAP, PreferencesActivity.KEY_DATE_TAP_PKG, PreferencesActivity.KEY_DATE_TAP_ACT, true);
		
		// Attach the onclick intent
		try {
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, dateIntent, 0);
			// The temperature fields share the date's tap target, so tapping them follows the
			// date-tap preference.
			updateViews.setOnClickPendingIntent(R.id.date, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.temp, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.high, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.low, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.highTemp, pendingIntent);
			updateViews.setOnClickPendingIntent(R.id.lowTemp, pendingIntent);
		} catch (Exception e) {

		}
	}

	public static void buildWeatherUpdate(Context context, RemoteViews updateViews) {
		PreferencesActivity.initPreferences(context);
		Resources res = context.getResources();
		boolean useCelsius = PreferencesActivity.useCelsius();
		float latitude = PreferencesActivity.getEffectiveLatitude();
		float longitude = PreferencesActivity.getEffectiveLongitude();
		// Day or night is worked out from the stored coordinates and the current time, and it
		// chooses between the day and night weather icons.
		boolean daytime = WeatherUtils.isDaytime(latitude, longitude, new Date(System.currentTimeMillis()), 0);

		// Display the city
		String location = PreferencesActivity.getEffectiveLocation();
		// A missing city shows blank text instead of keeping the previous value.
		if (location != null && location.length() > 0) {
			updateViews.setTextViewText(R.id.location, WeatherUtils.getCityName(location));
		} else {
			updateViews.setTextViewText(R.id.location, "");
		}

		// Display the condition
		ForecastHelper fcHelper = new ForecastHelper(context);
		if (fcHelper != null) {
			String condition = fcHelper.getCurrentCondition();
			updateViews.setTextViewText(R.id.condition, WeatherUtils.getWeatherCondition(res, condition));
			updateViews.setImageViewResource(R.id.weather, WeatherUtils.getWeatherIcon(condition, daytime));
			int tempNow = fcHelper.getCurrentTemp();
			// Integer.MIN_VALUE means no reading, so the field is cleared.
			if (tempNow != Integer.MIN_VALUE) {
				updateViews.setTextViewText(R.id.temp, WeatherUtils.formatTemp(res, tempNow, useCelsius));
			} else {
				updateViews.setTextViewText(R.id.temp, "");
			}

			int tempHigh = fcHelper.getCurrentHigh();
			int tempLow = fcHelper.getCurrentLow();
			// The high and low labels appear only when both values exist; otherwise all four
			// fields are blanked together.
			if (tempHigh != Integer.MIN_VALUE && tempLow != Integer.MIN_VALUE) {
				updateViews.setTextViewText(R.id.high, res.getString(R.string.temperature_high));
				updateViews.setTextViewText(R.id.highTemp, WeatherUtils.formatTemp(res, tempHigh, useCelsius));
				updateViews.setTextViewText(R.id.low, res.getString(R.string.temperature_low));
				updateViews.setTextViewText(R.id.lowTemp, WeatherUtils.formatTemp(res, tempLow, useCelsius));
			} else {
				updateViews.setTextViewText(R.id.high, "");
				updateViews.setTextViewText(R.id.highTemp, "");
				updateViews.setTextViewText(R.id.low, "");
				updateViews.setTextViewText(R.id.lowTemp, "");
			}
			
			// Setup generic intent for weather tap
			Intent intent = getTapIntent(context, PreferencesActivity.KEY_WEATHER_TAP, PreferencesActivity.KEY_WEATHER_TAP_PKG, PreferencesActivity.KEY_WEATHER_TAP_ACT, false);
			
			// Attach the onclick intent
			try {
				// Only the weather icon gets this tap target.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
				updateViews.setOnClickPendingIntent(R.id.weather, pendingIntent);
			} catch (Exception e) {

			}
		}
	}
	
	/**
	 * A tap action of 0 opens one of this app's own screens: PreferencesActivity when
	 * defaultConfig is true and ForecastActivity when it is false. Any other action uses the
	 * stored package and activity.
	 */
	private static Intent getTapIntent(Context context, String prefName, String prefPkgName, String prefActName, boolean defaultConfig) {
		Intent targetIntent = new Intent();
		String pref = ".PreferencesActivity";
		if (!defaultConfig) {
			pref = ".ForecastActivity";
		}
		
		if(PreferencesActivity.getTapAction(prefName) == 0) {
			targetIntent.setClassName(PreferencesActivity.PACKAGE_NAME, PreferencesActivity.PACKAGE_NAME+pref);
		} else {
			String pkgName = PreferencesActivity.getTapPackage(prefPkgName);
			String itemClass = PreferencesActivity.getTapActivity(prefActName);
			
			// If either stored name is null or empty, the app's own screen is used instead.
			// NEW_TASK is added only for the external target.
			if (pkgName != null && itemClass != null && pkgName.length() > 0 && itemClass.length() > 0) {
				targetIntent.setClassName(pkgName, itemClass);
				targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				targetIntent.setClassName(PreferencesActivity.PACKAGE_NAME, PreferencesActivity.PACKAGE_NAME+pref);
			}
		}
		
		
		return targetIntent;
	}
}
