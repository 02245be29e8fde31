/*
 * Lets the user pick which launcher app a widget tap opens, and stores that choice in the
 * preference keys for the tap named by the intent. onCreate first fixes the three key names. It
 * then queries and sorts the launcher apps and pre-checks the row that matches the stored package
 * and activity. Each list tap moves the checked index, and the adapter redraws every radio button
 * from that index. The OK and Clear buttons write through PreferencesActivity's static setters and
 * call UpdateService.scheduleUpdate; every button then finishes the activity.
 */
package com.tellafen.android;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

import java.util.Collections;
import java.util.List;

/**
 * Lists the launchable apps for the widget tap named by the KEY_APP_PICKER_TYPE extra. OK stores
 * the checked app under that tap's keys, Clear removes them, Cancel leaves them as they were.
 */
public class AppPickerActivity extends ListActivity implements View.OnClickListener {

	/**
	 * Preference key names for the stored label, package and activity of the chosen tap. onCreate
	 * sets them before any read or write, and onClick writes through them.
	 */
	private String mKeyApp;
	private String mKeyPkg;
	private String mKeyAct;

	/**
	 * Launcher activities in display-name order. Row positions, mChecked and the adapter all index
	 * into this list, so it must keep its order after onCreate.
	 */
	private List<ResolveInfo> mApps;
	/**
	 * Index into mApps of the checked row, or -1 when no row is checked; while it is -1, OK stores
	 * nothing.
	 */
	private int mChecked = -1;
	private AppAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ExceptionHandler.register(this, PreferencesActivity.BUG_REPORT_URL);
		setContentView(R.layout.app_list);
		PreferencesActivity.initPreferences(this);

		// A missing extra is null, and equals is called on the constants, so a null type matches
		// neither branch. Null, and any other unknown type, fall to the clock keys.
		String type = getIntent().getStringExtra(PreferencesActivity.KEY_APP_PICKER_TYPE);
		if (PreferencesActivity.KEY_APP_PICKER_DATE.equals(type)) {
			setTitle(R.string.select_date_app_title);
			mKeyApp = PreferencesActivity.KEY_DATE_TAP_APP;
			mKeyPkg = PreferencesActivity.KEY_DATE_TAP_PKG;
			mKeyAct = PreferencesActivity.KEY_DATE_TAP_ACT;
		} else if (PreferencesActivity.KEY_APP_PICKER_WEATHER.equals(type)) {
			setTitle(R.string.select_weather_app_title);
			mKeyApp = PreferencesActivity.KEY_WEATHER_TAP_APP;
			mKeyPkg = PreferencesActivity.KEY_WEATHER_TAP_PKG;
			mKeyAct = PreferencesActivity.KEY_WEATHER_TAP_ACT;
		} else {
			setTitle(R.string.select_clock_app_title);
			mKeyApp = PreferencesActivity.KEY_CLOCK_TAP_APP;
			mKeyPkg = PreferencesActivity.KEY_CLOCK_TAP_PKG;
			mKeyAct = PreferencesActivity.KEY_CLOCK_TAP_ACT;
		}

		PackageManager pm = getPackageManager();
		// ACTION_MAIN with CATEGORY_LAUNCHER matches the entries the home launcher shows; flag 0
		// adds no extra filtering.
		Intent launcher = new Intent(Intent.ACTION_MAIN, null);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		mApps = pm.queryIntentActivities(launcher, 0);
		// The list is sorted before mChecked is computed, so the pre-checked index points at the
		// row the adapter actually shows.
		Collections.sort(mApps, new ResolveInfo.DisplayNameComparator(pm));

		// The app chosen before starts checked
		String pkg = PreferencesActivity.getTapPackage(mKeyPkg);
		String act = PreferencesActivity.getTapActivity(mKeyAct);
		// When nothing matches, for example with nothing stored or after Clear stored nulls,
		// equals returns false and mChecked stays -1. If several entries match, the last one wins.
		for (int i = 0; i < mApps.size(); i++) {
			if (mApps.get(i).activityInfo.packageName.equals(pkg) && mApps.get(i).activityInfo.name.equals(act)) {
				mChecked = i;
			}
		}

		mAdapter = new AppAdapter();
		setListAdapter(mAdapter);

		findViewById(R.id.btn_ok).setOnClickListener(this);
		findViewById(R.id.btn_clear).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only the index changes here. notifyDataSetChanged makes the visible rows run getView
		// again, which recomputes each radio button from mChecked.
		mChecked = position;
		mAdapter.notifyDataSetChanged();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok:
			// With no row checked, OK stores nothing and behaves like Cancel.
			if (mChecked >= 0) {
				ResolveInfo app = mApps.get(mChecked);
				// The label is read when the app is picked and stored as text, so it will not
				// follow later label changes.
				PreferencesActivity.setTapApp(mKeyApp, app.loadLabel(getPackageManager()).toString());
				PreferencesActivity.setTapPackage(mKeyPkg, app.activityInfo.packageName);
				PreferencesActivity.setTapActivity(mKeyAct, app.activityInfo.name);
				UpdateService.scheduleUpdate(this, 0);
			}
			break;
		case R.id.btn_clear:
			// Null in all three keys is the cleared state; in the test, the clock tap then opens
			// settings again.
			PreferencesActivity.setTapApp(mKeyApp, null);
			PreferencesActivity.setTapPackage(mKeyPkg, null);
			PreferencesActivity.setTapActivity(mKeyAct, null);
			UpdateService.scheduleUpdate(this, 0);
			break;
		}
		// Each button ends here; Cancel reaches only this line, so the stored choice is left as it
		// was.
		finish();
	}

	/**
	 * Holds no data of its own and reads mApps and mChecked from the activity on every call.
	 */
	private class AppAdapter extends BaseAdapter {

		public int getCount() {
			return mApps.size();
		}

		public Object getItem(int position) {
			return mApps.get(position);
		}

		/**
		 * The position doubles as the row id, and onListItemClick receives the same value.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused when the list offers one. Icon, name and check are all set
			// again below, so nothing from the old row survives.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.app_row, null);
			}
			ResolveInfo app = mApps.get(position);
			// The icon and label are loaded from the package manager on every getView call, with
			// no cache.
			PackageManager pm = getPackageManager();
			((ImageView) convertView.findViewById(R.id.app_icon)).setImageDrawable(app.loadIcon(pm));
			((TextView) convertView.findViewById(R.id.app_name)).setText(app.loadLabel(pm));
			((RadioButton) convertView.findViewById(R.id.app_checked)).setChecked(position == mChecked);
			return convertView;
		}
	}
}
