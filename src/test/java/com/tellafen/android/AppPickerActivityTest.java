/*
 * Runs the app picker end to end under Robolectric. The test registers a fake launcher app with
 * the shadow package manager and sets the clock tap to launch an app. It then checks that picking,
 * cancelling and clearing change which activity a widget clock tap starts. Helpers open the picker
 * for the clock keys, find a row by its label, and build the widget's time views so the clock can
 * be clicked.
 */
package com.tellafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RemoteViews;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppPickerActivityTest extends TellaFenTestCase {

	/**
	 * The clock type selects the KEY_CLOCK_TAP_* keys and the clock title checked below.
	 */
	private AppPickerActivity openPicker() {
		Intent intent = new Intent(app, AppPickerActivity.class);
		intent.putExtra(PreferencesActivity.KEY_APP_PICKER_TYPE, PreferencesActivity.KEY_APP_PICKER_CLOCK);
		return Robolectric.buildActivity(AppPickerActivity.class, intent).setup().get();
	}

	/**
	 * Builds each row fresh through the adapter and returns the first position whose app_name text
	 * equals the label, or -1 when none does.
	 */
	private int row(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (label.equals(text(list.getAdapter().getView(i, null, list), R.id.app_name))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Applies the widget's time views to a throwaway parent, clicks the hour area, and returns the
	 * next activity intent that was started.
	 */
	private Intent clockTap() {
		RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.widget_main);
		TellaFen.buildTimeUpdate(app, views);
		views.apply(app, new FrameLayout(app)).findViewById(R.id.hourBase).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void theAppPickedForTheClockOpensOnAClockTap() {
		ResolveInfo notes = new ResolveInfo();
		notes.activityInfo = new ActivityInfo();
		notes.activityInfo.packageName = "com.example.notes";
		notes.activityInfo.name = "com.example.notes.NotesActivity";
		notes.nonLocalizedLabel = "Notes";
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Registers Notes for the launcher query, so the picker lists it next to the app itself.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, notes);
		// "1" is the option the settings test shows as "Launch an app". With no app chosen yet,
		// the tap still opens settings.
		prefs().edit().putString(PreferencesActivity.KEY_CLOCK_TAP, "1").commit();
		assertEquals(PreferencesActivity.class.getName(), clockTap().getComponent().getClassName());

		AppPickerActivity picker = openPicker();
		assertEquals("Select an app for clock tap", picker.getTitle());
		ListView list = picker.getListView();
		int position = row(list, "Notes");
		assertTrue(row(list, "TellaFen") >= 0);
		// The position is passed as the id too, matching the adapter's getItemId.
		list.performItemClick(null, position, position);
		picker.findViewById(R.id.btn_ok).performClick();
		assertTrue(picker.isFinishing());
		assertEquals("Notes", PreferencesActivity.getTapApp(PreferencesActivity.KEY_CLOCK_TAP_APP));
		assertEquals("com.example.notes.NotesActivity", clockTap().getComponent().getClassName());

		// The picked app starts checked; Cancel keeps it and Clear removes it
		picker = openPicker();
		View checkedRow = picker.getListView().getAdapter().getView(position, null, picker.getListView());
		assertTrue(((RadioButton) checkedRow.findViewById(R.id.app_checked)).isChecked());
		picker.findViewById(R.id.btn_cancel).performClick();
		assertEquals("com.example.notes", PreferencesActivity.getTapPackage(PreferencesActivity.KEY_CLOCK_TAP_PKG));
		openPicker().findViewById(R.id.btn_clear).performClick();
		assertNull(PreferencesActivity.getTapPackage(PreferencesActivity.KEY_CLOCK_TAP_PKG));
		// With the three keys nulled, the clock tap falls back to opening settings.
		assertEquals(PreferencesActivity.class.getName(), clockTap().getComponent().getClassName());
	}
}
