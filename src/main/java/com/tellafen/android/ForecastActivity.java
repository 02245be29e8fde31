/*
 * Shows a short day-by-day forecast list read from ForecastHelper, and opens a weather web page
 * for the saved postal code when a row is tapped. onCreate styles the window title and creates the
 * adapter once. Each onResume reloads preferences, sets the title to the city and, when the stored
 * forecast is recent enough, refills the adapter by index before attaching it to the list. The
 * inner adapter renders each WeatherForecast into a forecast_row using the Celsius flag read in
 * onResume. onStart and onStop open and close an analytics session.
 */
package com.tellafen.android;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.android.weather.WeatherUtils;
import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ForecastActivity extends ListActivity implements AdapterView.OnItemClickListener {
	
	private static final String TAG = ForecastActivity.class.getSimpleName();
	/**
	 * Serves two purposes: it is the maximum age in days of a forecast that is still shown, and it
	 * is the last index of the fill loop, so four rows (0 through 3) are filled.
	 */
	private static final int MAX_FORECAST_DAYS = 3;
	private static final String WEATHER_URL = "http://mw.weather.com/setloc?q=";
	
	private ForecastAdapter mAdapter;
	/**
	 * Set in onResume and read by the adapter's getView, so rows rendered after a preference
	 * change pick up the new unit.
	 */
	private boolean useCelsius;

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	ExceptionHandler.register(this, "http://www.widgetdev.example/bugs/");
        setContentView(R.layout.forecast_list);
        
        // Only some window styles have this view; the instanceof test also covers a null result.
        View title = findViewById(android.R.id.title);
		if (title instanceof TextView) {
			TextView tv = (TextView) title;
			int pad = (int) getResources().getDimension(R.dimen.dialog_padding);
			tv.setSingleLine();
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setBackgroundColor(getResources().getColor(R.color.white));
			tv.setTextColor(getResources().getColor(R.color.semi_black));
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setPadding(pad, pad, pad, pad);
		}
        
        // Built once per activity; onResume reuses it and overwrites entries by position.
        mAdapter = new ForecastAdapter(this);
        getListView().setOnItemClickListener(this);
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onResume() {
		super.onResume();

		PreferencesActivity.initPreferences(this);
		useCelsius = PreferencesActivity.useCelsius();
		
		String location = PreferencesActivity.getEffectiveLocation();
		if (location != null && location.length() != 0) {
			setTitle(getString(R.string.forecast_for, WeatherUtils.getCityName(location)));
			
		} else {
			setTitle(getString(R.string.weather_forecast));
		}
		
		ForecastHelper fcHelper = new ForecastHelper(this);
		if (fcHelper != null) {
			long fcTime = fcHelper.getForecastTime(); // Timestamp of last forecast
			long curTime = System.currentTimeMillis();
			// Example: a forecast saved at time T stays visible until T + 3 * 86,400,000 ms = T +
			// 259,200,000 ms. After that, nothing is loaded.
			if (fcTime + (MAX_FORECAST_DAYS * DateUtils.DAY_IN_MILLIS) > curTime) { 
				for (int i = 0; i <= MAX_FORECAST_DAYS; i++) {
					String day = fcHelper.getDayofWeek(i);
					String condi = fcHelper.getCondition(i);
					int high = fcHelper.getHigh(i);
					int low = fcHelper.getLow(i);
					WeatherForecast fc = new WeatherForecast(day, condi, high, low);
					// setItem replaces existing positions, so repeated resumes keep four rows
					// instead of appending more.
					mAdapter.setItem(i, fc);
				}
			}
		}
		
		// Attached even when no forecast was loaded, which gives an empty list.
		setListAdapter(mAdapter);
    }
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Uses the postal value rather than the display location; a tap does nothing when it is
		// null or empty.
		String location = PreferencesActivity.getEffectivePostal();
		if (location != null && location.length() > 0) {
			String url = WEATHER_URL + URLEncoder.encode(location);
			Log.d(TAG, url);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(ForecastActivity.this, R.string.action_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public class ForecastAdapter extends BaseAdapter {

		private List<WeatherForecast> mItems = new ArrayList<WeatherForecast>();
		private Context mContext;

		public ForecastAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * An out-of-range position appends to the end instead of placing the item at that index.
		 * For example, setItem(2, x) on an empty list puts x at index 0.
		 */
		public void setItem(int position, WeatherForecast it) {
			if (position >= 0 && position < mItems.size()) {
				mItems.set(position, it);
			} else {
				mItems.add(it);
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled rows are reused as they are; every field below is reset on each call,
				// so no values from an earlier row remain.
				convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.forecast_row, null);
			}

			ImageView icon = (ImageView) convertView.findViewById(R.id.list_icon);
			TextView day = (TextView) convertView.findViewById(R.id.list_day);
			TextView condition = (TextView) convertView.findViewById(R.id.list_condition);
			TextView low = (TextView) convertView.findViewById(R.id.list_low);
			TextView high = (TextView) convertView.findViewById(R.id.list_high);

			day.setText(mItems.get(position).dayOfWeek);
			String conditionString = mItems.get(position).condition;
			// A missing condition is replaced with "N/A" before the text and icon lookups.
			if (conditionString == null || conditionString.length() == 0) {
				conditionString = "N/A";
			}
			condition.setText(WeatherUtils.getWeatherCondition(getResources(), conditionString));
			icon.setImageResource(WeatherUtils.getWeatherIcon(conditionString, true)); // Always use the daytime icon for now

			int tempLow = mItems.get(position).low;
			int tempHigh = mItems.get(position).high;
			// Integer.MIN_VALUE marks a missing temperature. If either value is missing, both
			// cells show N/A.
			if (tempLow != Integer.MIN_VALUE && tempHigh != Integer.MIN_VALUE) {
				low.setText(WeatherUtils.formatTemp(getResources(), tempLow, useCelsius));
				high.setText(WeatherUtils.formatTemp(getResources(), tempHigh, useCelsius));
			} else {
				low.setText("N/A");
				high.setText("N/A");
			}

			return convertView;
		}
	}
	
	/**
	 * Holds the values for one list row; filled from ForecastHelper in onResume.
	 */
	private class WeatherForecast {

		public String dayOfWeek;
		public String condition;
		public int high;
		public int low;

		public WeatherForecast(String dayOfWeek, String condition, int high, int low) {
			this.dayOfWeek = dayOfWeek;
			this.condition = condition;
			this.high = high;
			this.low = low;
		}
	}
}
