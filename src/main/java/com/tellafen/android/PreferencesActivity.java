/*
 * Runs the settings screen of a widget that shows a clock, the date and the weather, and gives the
 * rest of the app static getters and setters over the default SharedPreferences. The screen loads
 * its rows from R.xml.preferences. Change and click listeners keep row summaries current and ask
 * UpdateService to reschedule. The static accessors share mPrefs, which initPreferences must set
 * first; until then getters return their defaults and setters do nothing. A manual refresh runs
 * RefreshTask: it shows a spinner, may listen for a location fix for up to 30 seconds, then
 * fetches and stores weather through GoogleWeather and records the last and next update times.
 */
package com.tellafen.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.tellafen.android.weather.GoogleWeather;
import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The activity is the change listener for most rows and the cancel listener of the loading dialog,
 * so both callbacks are methods here.
 */
public class PreferencesActivity extends PreferenceActivity 
                                 implements OnPreferenceChangeListener, OnCancelListener {
  private static final String TAG = PreferencesActivity.class.getSimpleName();
  
  /**
   * Used to look up this app's own package info for the version name, and to build the donate
   * market search by adding ".donate".
   */
  static final String PACKAGE_NAME =                    "com.tellafen.android";
  
  static final String KEY_INSTALLED_VERSION =           "prefs_installed_version";
  static final String KEY_USE_CELSIUS =                 "prefs_use_celsius";
  
  /**
   * Each tap target has a list key holding its choice as a string, plus _APP, _PKG and _ACT keys
   * for the picked app; the app rows are enabled only when the choice is 1.
   */
  static final String KEY_CLOCK_TAP =                   "prefs_clock_tap";
  static final String KEY_CLOCK_TAP_ACT =               "prefs_clock_tap_act";
  static final String KEY_CLOCK_TAP_PKG =               "prefs_clock_tap_pkg";
  static final String KEY_CLOCK_TAP_APP =               "prefs_clock_tap_app";
  static final String KEY_DATE_TAP =                    "prefs_date_tap";
  static final String KEY_DATE_TAP_ACT =                "prefs_date_tap_act";
  static final String KEY_DATE_TAP_PKG =                "prefs_date_tap_pkg";
  static final String KEY_DATE_TAP_APP =                "prefs_date_tap_app";
  static final String KEY_WEATHER_TAP =                 "prefs_weather_tap";
  static final String KEY_WEATHER_TAP_ACT =             "prefs_weather_tap_act";
  static final String KEY_WEATHER_TAP_PKG =             "prefs_weather_tap_pkg";
  static final String KEY_WEATHER_TAP_APP =             "prefs_weather_tap_app";
  
  /**
   * The plain keys hold the device's own fix, which saveLocation writes; the ALT keys are what the
   * getEffective* methods return instead when useMyLocation is false and an ALT postal code is
   * set.
   */
  static final String KEY_USE_MY_LOCATION =             "prefs_use_my_location";
  static final String KEY_USE_GPS =                     "prefs_use_gps";
  static final String KEY_POSTAL =                      "prefs_postal";
  static final String KEY_LOCATION =                    "prefs_location";
  static final String KEY_LATITUDE =                    "prefs_latitude";
  static final String KEY_LONGITUDE =                   "prefs_longitude";
  static final String KEY_ALT_POSTAL =                  "prefs_alt_postal";
  static final String KEY_ALT_LOCATION =                "prefs_alt_location";
  static final String KEY_ALT_LATITUDE =                "prefs_alt_latitude";
  static final String KEY_ALT_LONGITUDE =               "prefs_alt_longitude";
    
  static final String KEY_AUTO_REFRESH =                "prefs_auto_refresh";
  static final String KEY_USE_24HR =                    "prefs_use_24hr";
  /**
   * Both hold epoch milliseconds. Last refresh is written after every weather attempt, and 0 means
   * never. Next refresh is 0 after a success or a retry time after a failure.
   */
  static final String KEY_LAST_REFRESH =                "prefs_last_refresh";
  static final String KEY_NEXT_REFRESH =                "prefs_next_refresh";
  static final String KEY_REFRESH_INTERVAL =            "prefs_refresh_interval";
  static final String KEY_REFRESH_STATUS =              "prefs_refresh_status";
  
  static final String KEY_REFRESH_NOW =                 "prefs_refresh_now";
  static final String KEY_COMPATIBILITY_MODE =          "prefs_compatibility_mode";
  static final String KEY_ABOUT =                       "prefs_about";
  static final String KEY_HELP =                        "prefs_help";
  static final String KEY_DONATE =                      "prefs_donate";
  
  /**
   * Extras for AppPickerActivity: KEY_APP_PICKER_TYPE carries one of the three target values, so
   * the picker knows which tap target it serves.
   */
  static final String KEY_APP_PICKER_TYPE =             "prefs_app_picker_type";
  static final String KEY_APP_PICKER_CLOCK =            "prefs_app_picker_clock";
  static final String KEY_APP_PICKER_DATE =             "prefs_app_picker_date";
  static final String KEY_APP_PICKER_WEATHER =          "prefs_app_picker_weather";
  
  /**
   * Filled in onCreate from this package's info and shown in the About title; it stays empty if
   * the lookup fails.
   */
  static String versionName = "";  
  
  public static final String BUG_REPORT_URL =           "http://www.widgetmaker.example/bugs/";
  public static final String WEBSITE_URL =              "http://www.widgetmaker.example/";
  
  /**
   * Ids for showDialog and onCreateDialog; DLG_BASE is only the offset and is never shown itself.
   */
  private static final int DLG_BASE =                   0;
  private static final int DLG_ATTENTION =              DLG_BASE + 1;
  private static final int DLG_LOADING =                DLG_BASE + 2;
  private static final int DLG_HELP =                   DLG_BASE + 3;
  private static final int DLG_DONATE =                 DLG_BASE + 4;
  
  /**
   * Accuracy in metres. A fix whose accuracy is above 0 and below this value stops location
   * listening.
   */
  public static final float MIN_LOCATION_ACCURACY =         5000.0F;
  /**
   * 3,600,000 ms: after a failed weather request, the next update is set to now plus this.
   */
  public static final long WEATHER_RETRIAL_INTERVAL =       1000L * 3600L;          // 1 hour
  /**
   * 30,000 ms: how long doInBackground waits for a fix before it falls back to the last known one.
   */
  private static final long LOCATION_REFRESH_TIMEOUT =      1000L * 30L;            // 30 secs
  
  /**
   * Shared by every static accessor and set once per process by initPreferences.
   */
  private static SharedPreferences mPrefs = null;
  private LocationManager mLocationManager = null;
  
  /**
   * Static so onCancel can reach the task most recently started by the Refresh now row.
   */
  private static RefreshTask refreshTask = null;
  /**
   * Polled by RefreshTask.doInBackground. It is set true by onPreExecute and by updateLocation,
   * and set false by registerLocationListener while a fix is awaited.
   */
  private static boolean mLocationReady = false;
  
  /**
   * Opened by the button inside the donate dialog.
   */
  public static final Uri DONATE_PAYPAL_URI = Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=PAYPAL_BUTTON_ID&lc=US&item_name=Fancy%20Widget%20Donation&item_number=TELLAFEN&currency_code=USD&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHosted");
  public static final Uri DONATE_MARKET_URI = Uri.parse("market://search?q=pname:" + PACKAGE_NAME + ".donate");
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Registered first, so any later failure in setup is covered by the crash reporter.
    ExceptionHandler.register(this, BUG_REPORT_URL);
    
    // Done before the rows are built, so the static getters used here and in refresh() read stored
    // values rather than defaults.
    initPreferences(this);
    
    addPreferencesFromResource(R.xml.preferences);
    
    try {
      PackageInfo packageInfo = getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
      versionName = packageInfo.versionName;
    } catch (NameNotFoundException e) {
      // Keep the empty version name
    }
    
    try {
      mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    } catch (Exception e) {
      mLocationManager = null;
    }
    
    // findPreference returns null for a key missing from the XML, so every row below is guarded.
    Preference pref24hr = findPreference(KEY_USE_24HR);
    Preference prefClockTap = findPreference(KEY_CLOCK_TAP);
    Preference prefClockApp = findPreference(KEY_CLOCK_TAP_APP);
    Preference prefDateTap = findPreference(KEY_DATE_TAP);
    Preference prefDateApp = findPreference(KEY_DATE_TAP_APP);
    
    if (pref24hr != null) {
      pref24hr.setOnPreferenceChangeListener(this);
    }
    if (prefClockTap != null) { 
      prefClockTap.setOnPreferenceChangeListener(this); 
    }
    if (prefClockApp != null) { 
      // The picker is told which tap target it serves through KEY_APP_PICKER_TYPE; the date and
      // weather rows below do the same with their own values.
      Intent intent = new Intent(PreferencesActivity.this, AppPickerActivity.class);
      intent.putExtra(KEY_APP_PICKER_TYPE, KEY_APP_PICKER_CLOCK);
      prefClockApp.setIntent(intent);
    }
    if (prefDateTap != null) { 
      prefDateTap.setOnPreferenceChangeListener(this); 
    }
    if (prefDateApp != null) { 
      Intent intent = new Intent(PreferencesActivity.this, AppPickerActivity.class);
      intent.putExtra(KEY_APP_PICKER_TYPE, KEY_APP_PICKER_DATE);
      prefDateApp.setIntent(intent);
    }
    
    Preference prefUseMyLocation = findPreference(KEY_USE_MY_LOCATION);
    Preference prefUseGPS = findPreference(KEY_USE_GPS);
    Preference prefLocation = findPreference(KEY_LOCATION);
    Preference prefUseCelsius = findPreference(KEY_USE_CELSIUS);
    Preference prefWeatherTap = findPreference(KEY_WEATHER_TAP);
    Preference prefWeatherApp = findPreference(KEY_WEATHER_TAP_APP);
    
    if (prefUseMyLocation != null) {
      prefUseMyLocation.setOnPreferenceChangeListener(this);
    }
    if (prefUseGPS != null) {
      prefUseGPS.setOnPreferenceChangeListener(this);
    }
    if (prefLocation != null) {
      prefLocation.setIntent(new Intent(this, SetLocation.class));
    }
    if (prefUseCelsius != null) {
      prefUseCelsius.setOnPreferenceChangeListener(this);
    }
    if (prefWeatherTap != null) { 
      prefWeatherTap.setOnPreferenceChangeListener(this); 
    }
    if (prefWeatherApp != null) { 
      Intent intent = new Intent(PreferencesActivity.this, AppPickerActivity.class);
      intent.putExtra(KEY_APP_PICKER_TYPE, KEY_APP_PICKER_WEATHER);
      prefWeatherApp.setIntent(intent);
    }
    
    Preference prefRefreshAutomatic = findPreference(KEY_AUTO_REFRESH);
    if (prefRefreshAutomatic != null) {
      prefRefreshAutomatic.setOnPreferenceChangeListener(this);
    }
    Preference prefRefreshInterval = findPreference(KEY_REFRESH_INTERVAL);
    if (prefRefreshInterval != null) {
      prefRefreshInterval.setOnPreferenceChangeListener(this);
    }
    
    // Each click starts a new task and stores it in the static field, so the loading dialog's
    // cancel reaches the latest one.
    Preference prefRefreshNow = findPreference(KEY_REFRESH_NOW);
    if (prefRefreshNow != null) {
      prefRefreshNow.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {          
          refreshTask = new RefreshTask();
          refreshTask.execute();
          return true;
        }
      });
    }
    
    Preference prefCompatibilityMode = findPreference(KEY_COMPATIBILITY_MODE);
    if (prefCompatibilityMode != null) {
      // Below Froyo (API 8) the row is disabled, which matches useCompMode reporting false there;
      // otherwise a click asks for an update at time 0, that is now.
      if (isPreFroyo()) {
        prefCompatibilityMode.setEnabled(false);
      } else {
        prefCompatibilityMode.setOnPreferenceClickListener(new OnPreferenceClickListener() {
          public boolean onPreferenceClick(Preference preference) {
            UpdateService.scheduleUpdate(PreferencesActivity.this, 0);
            return true;
          }
        });
      }
    }
 
    Preference prefAbout = findPreference(KEY_ABOUT);
    if (prefAbout != null) {
      prefAbout.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE_URL));
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          try {
            startActivity(intent);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(PreferencesActivity.this, R.string.action_error, 
                Toast.LENGTH_SHORT).show();
          }
          return true;
        }
      });
      // The About title is formatted with versionName, which is empty if the package lookup
      // failed.
      prefAbout.setTitle(getString(R.string.about_title, versionName));
    }
    
    Preference prefHelp = findPreference(KEY_HELP);
    if (prefHelp != null) {
      prefHelp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
          showDialog(DLG_HELP);
          return true;
        }
      });
    }
    
    Preference prefDonate = findPreference(KEY_DONATE);
    if (prefDonate != null) {
      prefDonate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
          showDialog(DLG_DONATE);
          return true;
        }
      });
    }
  }

  @Override
  public void onStart() {
     super.onStart();
     // The analytics session started here is closed in onStop, so the two calls stay paired.
     FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    
    // Runs on every resume, so summaries pick up values that AppPickerActivity or SetLocation
    // wrote while this screen was hidden.
    refresh();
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
  
  private void showLoadingMsg() {
    showDialog(DLG_LOADING);
  }
  
  /**
   * dismissDialog throws IllegalArgumentException for a dialog that was never shown; ignoring it
   * lets onCancel and onPostExecute both call this.
   */
  private void dismissLoadingMsg() {
    try {
      dismissDialog(DLG_LOADING);
    } catch (IllegalArgumentException e) {
      // Ignore already dismissed
    }
  }

  /**
   * Called when the user backs out of the spinner. cancel(true) interrupts the worker; its sleep
   * swallows the interrupt, and the loop then sees isCancelled and returns false.
   */
  public void onCancel(DialogInterface dialog) {
    if (refreshTask != null) {
      refreshTask.cancel(true);
    }
    dismissLoadingMsg();
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DLG_ATTENTION:
        dialog = new AlertDialog.Builder(this)
          .setTitle(getString(R.string.attention))
          .setMessage(getString(R.string.refresh_attention))
          .setPositiveButton(R.string.btn_ok, null)
          .create();
        break;
        
      case DLG_LOADING:
        ProgressDialog dlg = new ProgressDialog(this);
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.setTitle(R.string.please_wait);
        dlg.setMessage(getString(R.string.loading));
        dlg.setIndeterminate(true);
        // Cancelling the spinner routes to onCancel, which stops the running RefreshTask.
        dlg.setOnCancelListener(this);
        dialog = dlg;
        break;
        
      case DLG_HELP:
        dialog = new AlertDialog.Builder(this)
          .setTitle(getString(R.string.help_summary))
          .setMessage(getString(R.string.help_msg) + "\n\n" + getString(R.string.help_support))
          .setPositiveButton(R.string.btn_ok, null)
          .create();
        break;
        
      case DLG_DONATE:
        LayoutInflater factory = getLayoutInflater();
        final View donateView = factory.inflate(R.layout.donate, null);
        
        // The donate layout must contain DonatePaypalButton; its click opens the donation page, or
        // shows a toast if no app can handle the link.
        final Button donatePaypalButton = (Button) donateView.findViewById(R.id.DonatePaypalButton);
        donatePaypalButton.setOnClickListener(new OnClickListener() {
          public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(DONATE_PAYPAL_URI);
            try {
              startActivity(intent);
            } catch (ActivityNotFoundException e) {
              Toast.makeText(PreferencesActivity.this, R.string.action_error, 
                  Toast.LENGTH_SHORT).show();
            }
          }
        });
        
        dialog = new AlertDialog.Builder(this)
          .setIcon(R.drawable.ic_launcher)
          .setTitle(R.string.donate_title)
          .setView(donateView)
          .setPositiveButton(android.R.string.ok, null)
          .create();
        break;
        
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }
  
  /**
   * Runs before the framework stores newValue, so stored getters still return the old value here;
   * that is why newValue is passed on directly. Returning true lets the value be saved. Every key
   * registered in onCreate reaches a branch that sets handled, while any other key would return
   * false and not be saved.
   */
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    boolean handled = false;
    String key = preference.getKey();
    if (key.equals(KEY_USE_24HR) || key.equals(KEY_USE_CELSIUS)) {
      UpdateService.scheduleUpdate(this, 0);
      handled = true;      
    } else if (key.equals(KEY_CLOCK_TAP)) {
      ListPreference clockTapPref = (ListPreference) preference;
      // The summary is the label at the chosen index. For example, picking the second entry gives
      // index 1, which enables the clock app row.
      int tapIndex = clockTapPref.findIndexOfValue((String) newValue);
      clockTapPref.setSummary(clockTapPref.getEntries()[tapIndex]);      
      Preference clockAppPref = findPreference(KEY_CLOCK_TAP_APP);      
      if (clockAppPref != null) {
        clockAppPref.setEnabled(tapIndex == 1);
      }      
      UpdateService.scheduleUpdate(this, 0);
      handled = true;
    } else if (key.equals(KEY_DATE_TAP)) {
      ListPreference dateTapPref = (ListPreference) preference;
      int tapIndex = dateTapPref.findIndexOfValue((String) newValue);
      dateTapPref.setSummary(dateTapPref.getEntries()[tapIndex]);      
      Preference dateAppPref = findPreference(KEY_DATE_TAP_APP);      
      if (dateAppPref != null) {
        dateAppPref.setEnabled(tapIndex == 1);
      }      
      UpdateService.scheduleUpdate(this, 0);
      handled = true;
    } else if (key.equals(KEY_USE_MY_LOCATION)) {
      Preference prefLocation = findPreference(KEY_LOCATION);
      if (prefLocation != null) {
        // The manual location row is usable only while the device location is not in use.
        prefLocation.setEnabled(!((Boolean)newValue));
      }
      // Marks the next update as due now before asking UpdateService for a new fix and an
      // immediate update.
      setNextUpdate(System.currentTimeMillis()); 
      UpdateService.requestLocationUpdate();
      UpdateService.scheduleUpdate(this, 0);
      handled = true;      
    } else if (key.equals(KEY_USE_GPS)) {
      setNextUpdate(System.currentTimeMillis());
      UpdateService.requestLocationUpdate();
      UpdateService.scheduleUpdate(this, 0);
      handled = true;      
    } else if (key.equals(KEY_WEATHER_TAP)) {
      ListPreference weatherTapPref = (ListPreference) preference;
      int tapIndex = weatherTapPref.findIndexOfValue((String) newValue);
      weatherTapPref.setSummary(weatherTapPref.getEntries()[tapIndex]);      
      Preference weatherAppPref = findPreference(KEY_WEATHER_TAP_APP);      
      if (weatherAppPref != null) {
        weatherAppPref.setEnabled(tapIndex == 1);
      }      
      UpdateService.scheduleUpdate(this, 0);
      handled = true;
    } else if (key.equals(KEY_AUTO_REFRESH)) {
      // newValue is used because the stored flag still holds the old value. When enabling, the
      // next update goes at last + interval: last at 10:00 with a 2-hour interval gives 12:00.
      // When disabling, only the status text changes.
      long refreshInterval = getRefreshInterval();
      updateRefreshStatus((Boolean) newValue, refreshInterval);
      if ((Boolean)newValue) {
        UpdateService.scheduleUpdate(this, getLastUpdate() + refreshInterval);
      }
      handled = true;
    } else if (key.equals(KEY_REFRESH_INTERVAL)) {
      ListPreference refreshPref = (ListPreference) preference;
      // The list index maps straight to getRefreshValue: index 2 gives 3,600,000 ms. Indexes 0 to
      // 2, intervals of one hour or less, also show the attention dialog.
      int refIndex = refreshPref.findIndexOfValue((String) newValue);      
      long refreshInterval = getRefreshValue(refIndex);
      refreshPref.setSummary(refreshPref.getEntries()[refIndex]);      
      UpdateService.scheduleUpdate(this, getLastUpdate() + refreshInterval);
      
      if (refIndex < 3) {
        this.showDialog(DLG_ATTENTION);
      }
      updateRefreshStatus(autoRefresh(), refreshInterval);
      handled = true;
    }    
    return handled;
  }
  
  private void refresh() {
    // getEntry gives the label of the stored value, so each list row's summary follows what is
    // saved.
    ListPreference prefClockTap = (ListPreference) findPreference(KEY_CLOCK_TAP);
    if (prefClockTap != null) { 
      prefClockTap.setSummary(prefClockTap.getEntry());
    }
    
    Preference prefClockApp = findPreference(KEY_CLOCK_TAP_APP);
    if (prefClockApp != null) {
      // The app row is enabled only when the stored tap choice parses to 1; its summary is the
      // stored app name, or empty if none is set.
      prefClockApp.setEnabled(getTapAction(KEY_CLOCK_TAP) == 1);
      prefClockApp.setSummary(getTapApp(KEY_CLOCK_TAP_APP) == null ? "" : getTapApp(KEY_CLOCK_TAP_APP));
    }
    
    ListPreference prefDateTap = (ListPreference) findPreference(KEY_DATE_TAP);
    if (prefDateTap != null) { 
      prefDateTap.setSummary(prefDateTap.getEntry());
    }
    
    Preference prefDateApp = findPreference(KEY_DATE_TAP_APP);
    if (prefDateApp != null) {
      prefDateApp.setEnabled(getTapAction(KEY_DATE_TAP) == 1);
      prefDateApp.setSummary(getTapApp(KEY_DATE_TAP_APP) == null ? "" : getTapApp(KEY_DATE_TAP_APP));
    }
    
    Preference prefLocation = findPreference(KEY_LOCATION);
    if (prefLocation != null) {
      // The location row shows the manual location name and is disabled while the device location
      // is used.
      prefLocation.setEnabled(!useMyLocation());
      prefLocation.setSummary(getAltLocation() == null ? "" : getAltLocation());
    }
    
    ListPreference prefRefreshInterval = (ListPreference) findPreference(KEY_REFRESH_INTERVAL);
    if (prefRefreshInterval != null) { 
      prefRefreshInterval.setSummary(prefRefreshInterval.getEntry());
    }
    
    ListPreference prefWeatherTap = (ListPreference) findPreference(KEY_WEATHER_TAP);
    if (prefWeatherTap != null) { 
      prefWeatherTap.setSummary(prefWeatherTap.getEntry());
    }
    
    Preference prefWeatherApp = findPreference(KEY_WEATHER_TAP_APP);
    if (prefWeatherApp != null) {
      prefWeatherApp.setEnabled(getTapAction(KEY_WEATHER_TAP) == 1);
      prefWeatherApp.setSummary(getTapApp(KEY_WEATHER_TAP_APP) == null ? "" : getTapApp(KEY_WEATHER_TAP_APP));
    }
    
    updateRefreshStatus(autoRefresh(), getRefreshInterval());
  }
  
  /**
   * Builds a two-line summary. The first line is the last refresh time, or the never text when it
   * is 0. The second is the next refresh, only when auto refresh is on and last + interval is
   * still ahead. For example, last at 9:00 with a 3-hour interval shows 12:00 at 10:30 but shows
   * no second line at 12:30.
   */
  private void updateRefreshStatus(boolean autoRefresh, long refreshInterval) {
    Preference refreshStatusPref = findPreference(KEY_REFRESH_STATUS);
    if (refreshStatusPref != null) {

      StringBuilder sb = new StringBuilder();
      Date date = new Date();
      
      SimpleDateFormat dateFormat = null;
      try {
        // Formats as hour:minute with AM/PM, then a short month name and a two-digit day; if the
        // format can't be built, Date.toString is used instead.
        dateFormat = new SimpleDateFormat("h:mm a, MMM dd");
      } catch (Exception e) {
        dateFormat = null;
      }
      
      long lastUpdate = getLastUpdate();
      
      if (lastUpdate == 0) {
        sb.append(getString(R.string.last_refresh, getString(R.string.never_refresh)));
        
      } else {
        date.setTime(lastUpdate);
        sb.append(getString(R.string.last_refresh,
            (dateFormat != null) ? dateFormat.format(date) : date.toString()));
      }
      
      if (autoRefresh) {
        long nextUpdate = lastUpdate + refreshInterval;  
        if (System.currentTimeMillis() < nextUpdate) {
          date.setTime(nextUpdate);
          sb.append("\n");
          sb.append(getString(R.string.next_refresh,
              (dateFormat != null) ? dateFormat.format(date) : date.toString()));
        }
      }
      refreshStatusPref.setSummary(sb.toString());
    }
  }
  
  /**
   * Only the first call's context is used; later calls keep the existing instance.
   */
  public final static void initPreferences(Context context) {
    if (mPrefs == null) {
      mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
  }
  
  /**
   * Parses the SDK string and compares it with FROYO (8); if it can't be parsed, the device counts
   * as pre-Froyo.
   */
  public final static boolean isPreFroyo() {
    boolean preFroyo = true;
    
    try {
      if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO) {
        preFroyo = false;
      }
    } catch (Exception e) {
      // Do nothing
    }
    
    return preFroyo;    
  }
  
  public final static boolean use24hr() {
    return (mPrefs == null) ? false : mPrefs.getBoolean(KEY_USE_24HR, false);
  }
  
  /**
   * The stored value is a numeric string; a missing key reads as "0". A value that doesn't parse,
   * or a null mPrefs, throws inside the try and also gives 0.
   */
  public final static int getTapAction(String key) {
    int option = 0;
    try {
      String pref = mPrefs.getString(key, Integer.toString(0));
      option = Integer.parseInt(pref);
    } catch (Exception e) {
      option = 0;
    }
    return option;
  }
  
  /**
   * The caller passes the full key, such as KEY_CLOCK_TAP_APP; the package and activity accessors
   * below work the same way with their own keys.
   */
  public final static String getTapApp(String key) {
    return (mPrefs == null) ?
        null :
        mPrefs.getString(key, null);
  }
  
  public final static void setTapApp(String key, String tapApp) {
    if (mPrefs != null) {
      Editor editor = mPrefs.edit();
      editor.putString(key, tapApp);
      editor.commit();
    }
  }
  
  public final static String getTapPackage(String key) {
    return (mPrefs == null) ?
        null :
        mPrefs.getString(key, null);
  }
  
  public final static void setTapPackage(String key, String tapPkg) {
    if (mPrefs != null) {
      Editor editor = mPrefs.edit();
      editor.putString(key, tapPkg);
      editor.commit();
    }
  }
  
  public final static String getTapActivity(String key) {
    return (mPrefs == null) ?
        null :
        mPrefs.getString(key, null);
  }
  
  public final static void setTapActivity(String key, String tapAct) {
    if (mPrefs != null) {
      Editor editor = mPrefs.edit();
      editor.putString(key, tapAct);
      editor.commit();
    }
  }
  
  /**
   * Defaults to true both before initPreferences and when the key was never stored.
   */
  public final static boolean useMyLocation() {
    return (mPrefs == null) ? true : mPrefs.getBoolean(KEY_USE_MY_LOCATION, true);
  }
  
  public final static boolean useGPS() {
    return (mPrefs == null) ? false : mPrefs.getBoolean(KEY_USE_GPS, false);
  }
  
  // GPS - Postal code
  public final static String getPostal() {
    return (mPrefs == null) ?
        null :
        mPrefs.getString(KEY_POSTAL, null);
  }  
  public final static void setPostal(String postal) {
    if (mPrefs != null) {
      Editor editor = mPrefs.edit();
      editor.putString(KEY_POSTAL, postal);
      editor.commit();
    }
  }
  
  public final static String getLocation() {
    return (mPrefs == null) ?
        null :
        mPrefs.getString(KEY_LOCATION, null);
  }
  public static void setLocation(String location) {
    if (mPrefs != null) {
      Editor editor = mPrefs.edit();
      editor.putString(KEY_LOCATION, location);
      editor.commit();
    }
  }
  
  public final static float getLatitude() {
    return (mPrefs == null) ?
        0 :
        mPrefs.getFloat(KEY_LATITUDE, 0);
  }
  public final static void setLatitude(float lat) {
    if (mPrefs != null) {
      Editor editor = mPrefs.edit();
      editor.putFloat(KEY_LATITUDE, lat);
      editor.commit();
    }
  }
  
  public final static float getLongitude() {
    return (mPrefs == null) ?
        0 :
        mPrefs.getFloat(KEY_LONGITUDE, 0);
  }
  public final static void setLongitude(float lng) {
    if (mPrefs != null) {
      Editor editor = mPrefs.edit();
      editor.putFloat(KEY_LONGITUDE, lng);
      editor.commit();
    }
  }
  
  // Manually specified location (GPS override)
  public final static String getAltPostal() {
    return (mPrefs == null) ?
        null :
        mPrefs.getString(KEY_ALT_POSTAL, null);
  }  
  public final static void setAltPostal(String postal) {
    if (mPrefs != null) {
      Editor editor = mPrefs.edit();
      editor.putString(KEY_ALT_POSTAL, postal);
      editor.commit();
    }
  }
  
  public final static String getAltLocation() {
    return (mPrefs == null) ?
        null :
        mPrefs.getString(KEY_ALT_LOCATION, null);
  }
  public static void setAltLocation(String location) {
    if (mPrefs != null) {
      Editor editor = mPrefs.edit();
      editor.putString(KEY_ALT_LOCATION, location);
      editor.commit();
    }
  }
  
  public final static float getAltLatitude() {
    return (mPrefs == null) ?
        0 :
        mPrefs.getFloat(KEY_ALT_LATITUDE, 0);
  }
  public final static void setAltLatitude(float lat) {
    if (mPrefs != null) {
      Editor editor = mPrefs.edit();
      editor.putFloat(KEY_ALT_LATITUDE, lat);
      editor.commit();
    }
  }
  
  public final static float getAltLongitude() {
    return (mPrefs == null) ?
        0 :
        mPrefs.getFloat(KEY_ALT_LONGITUDE, 0);
  }
  public final static void setAltLongitude(float lng) {
    if (mPrefs != null) {
      Editor editor = mPrefs.edit();
      editor.putFloat(KEY_ALT_LONGITUDE, lng);
      editor.commit();
    }
  }
  
  /**
   * With the device location this is the device postal code. Otherwise it is the ALT postal code,
   * unless that is null or empty, in which case it falls back to the device code.
   */
  public final static String getEffectivePostal() {
    String postal = getPostal();
    if (!useMyLocation()) {
      postal = getAltPostal();
      if ((postal == null) || (postal.length() == 0)) {
        postal = getPostal();
      }
    }
    return postal;
  }
  
  /**
   * The test is on the ALT postal code, not the ALT location, so location, latitude and longitude
   * all switch to the ALT values together under the same condition.
   */
  public final static String getEffectiveLocation() {
    String location = getLocation();
    if (!useMyLocation()) {
      String test = getAltPostal();
      if ((test != null) && (test.length() > 0)) {
        location = getAltLocation();
      }
    }
    return location;
  }
  
  public final static float getEffectiveLatitude() {
    float latitude = getLatitude();
    if (!useMyLocation()) {
      String test = getAltPostal();
      if ((test != null) && (test.length() > 0)) {
        latitude = getAltLatitude();
      }
    }
    return latitude;
  }
  
  public final static float getEffectiveLongitude() {
    float longitude = getLongitude();
    if (!useMyLocation()) {
      String test = getAltPostal();
      if ((test != null) && (test.length() > 0)) {
        longitude = getAltLongitude();
      }
    }
    return longitude;
  }
  
  public final static boolean useCelsius() {
    return (mPrefs == null) ?
        false :
        mPrefs.getBoolean(KEY_USE_CELSIUS, false);
  }
  
  /**
   * Defaults to true both before initPreferences and when the key was never stored.
   */
  public final static boolean autoRefresh() {
    return (mPrefs == null) ? true : mPrefs.getBoolean(KEY_AUTO_REFRESH, true);
  }
  public static long getLastUpdate() {
    return (mPrefs != null) ? 
        mPrefs.getLong(KEY_LAST_REFRESH, 0) : 0;
  }
  public static void setLastUpdate(long lastUpdate) {
    if (mPrefs != null) {
      Editor editor = mPrefs.edit();
      editor.putLong(KEY_LAST_REFRESH, lastUpdate);
      editor.commit();
    }
  }
  public static long getNextUpdate() {
    return (mPrefs != null) ? 
        mPrefs.getLong(KEY_NEXT_REFRESH, 0) : 0;
  }
  public static void setNextUpdate(long nextUpdate) {
    if (mPrefs != null) {
      Editor editor = mPrefs.edit();
      editor.putLong(KEY_NEXT_REFRESH, nextUpdate);
      editor.commit();
    }
  }  
  /**
   * The stored option is a numeric string that defaults to "3", giving 2 hours. "5" gives
   * 21,600,000 ms (6 hours). A value that doesn't parse, or a null mPrefs, also falls back to
   * option 3.
   */
  public final static long getRefreshInterval() {
    int option = 3;
    try {
      String pref = mPrefs.getString(KEY_REFRESH_INTERVAL, Integer.toString(3));
      option = Integer.parseInt(pref);
    } catch (Exception e) {
      option = 3;
    }
    
    return getRefreshValue(option);
  }
  /**
   * The products are int arithmetic; the largest, 86,400,000 for 24 hours, fits in an int before
   * it widens to long. Any option outside 0 to 7 gives 2 hours.
   */
  private final static long getRefreshValue(int refreshOption) {
    long refresh;
    switch (refreshOption) {
      case 0:
        refresh = 1000 * 60 * 15;       // 15 mins
        break;
      case 1:
        refresh = 1000 * 60 * 30;       // 30 mins
        break;
      case 2:
        refresh = 1000 * 60 * 60;       // 1 hour
        break;
      case 3:
        refresh = 1000 * 60 * 60 * 2;   // 2 hours
        break;
      case 4:
        refresh = 1000 * 60 * 60 * 3;   // 3 hours
        break;
      case 5:
        refresh = 1000 * 60 * 60 * 6;   // 6 hours
        break;
      case 6:
        refresh = 1000 * 60 * 60 * 12;  // 12 hours
        break;
      case 7:
        refresh = 1000 * 60 * 60 * 24;  // 24 hours
        break;
      default:
        refresh = 1000 * 60 * 60 * 2;   // default 2 hours
        break;
    }
    return refresh;
  }
  
  /**
   * Reports false before initPreferences and on pre-Froyo devices, whatever is stored.
   */
  public final static boolean useCompMode() {
    return (mPrefs == null) ?
        false :
        !isPreFroyo() ? 
            mPrefs.getBoolean(KEY_COMPATIBILITY_MODE, false) 
          : false;
  }
  
  /**
   * Removing first means only the providers chosen now feed the listener. Clearing mLocationReady
   * makes doInBackground wait. Zero time and distance ask for every fix. If a request throws, the
   * last known fix is used instead, and that also sets the ready flag.
   */
  private void registerLocationListener() {
    removeLocationListener();
    
    // Register for network location updates, and GPS updates if enabled
    if (mLocationManager != null) {
      mLocationReady = false;
      boolean useGPS = useGPS();
      try {
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
            0, 0, locationListener);
        if (useGPS) {
          mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
              0, 0, locationListener);
        }
      } catch (Exception e) {
        useLastLocation();
      }
    }
  }
  
  /**
   * Every non-null fix is saved, but listening stops only for accuracy in (0, 5000) metres: a 30 m
   * fix stops it, an 8000 m fix does not, and 0, which means no accuracy, does not. The ready flag
   * is set even for null, so the wait in doInBackground ends.
   */
  private void updateLocation(Location location) {
    if (location != null) {
      float accuracy = location.getAccuracy();
      float lat = (float) location.getLatitude();
      float lng = (float) location.getLongitude();
      
      saveLocation(this, lat, lng);
      Log.d(TAG, "Location update: " 
          + Float.toString(lat) + ", " + Float.toString(lng) + " +/-" + location.getAccuracy());
      
      // If the accuracy of the reading if good enough, remove the listener so
      // we can preserve battery power      
      if ((accuracy > 0) && (accuracy < MIN_LOCATION_ACCURACY)) {
        removeLocationListener();
      }
    }
    mLocationReady = true;
  }
  
  // Update the GPS lat/long values and reverse lookup geocoder
  public synchronized static void saveLocation(Context context, float latitude, float longitude) {
    initPreferences(context);
    
    setLatitude(latitude);
    setLongitude(longitude);
    
    SetLocation.refreshGeoLocation(context, latitude, longitude);
  }
  
  // Retrieve the last location fix from network and/or GPS provider
  private void useLastLocation() {
    // The network fix is tried first; the GPS fix is asked for only when it is missing and GPS use
    // is enabled. updateLocation runs even with null, which still sets the ready flag.
    if (mLocationManager != null) {
      Location location = null;
      try {
        location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      } catch (Exception e) {
        // No op
      }
        
      if ((location == null) && (useGPS())) {
        // Use GPS as a backup if the network has no fix
        try {
          location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
          // No op
        }
      }
      
      Log.d(TAG, "Use last location fix.");
      updateLocation(location);
    }
    
    removeLocationListener();
  }
  
  private void removeLocationListener() {
    if (mLocationManager != null) {
      mLocationManager.removeUpdates(locationListener);
    }
  }
  
  private final LocationListener locationListener = new LocationListener() {
    // Fixes arrive on the main thread; each is saved on its own thread, since saving it geocodes
    // over the network.
    public void onLocationChanged(final Location location) {
      if (location != null) {
        new Thread(new Runnable() {
          public void run() {
            updateLocation(location);
          }
        }).start();
      }
    }

    public void onProviderDisabled(String provider) {
      // required for interface, not used
    }

    public void onProviderEnabled(String provider) {
      // required for interface, not used
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
      // required for interface, not used
    }
  };
  
  private class RefreshTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Set by onCancelled and checked after each sleep in doInBackground.
     */
    private boolean mAbort = false;
    
    @Override
    protected void onPreExecute() {
      showLoadingMsg();
      initPreferences(PreferencesActivity.this);
      // Set true first, so when no listener is registered (a manual postal code is in use)
      // doInBackground goes straight to the weather request; registerLocationListener sets it
      // false again.
      PreferencesActivity.mLocationReady = true;
      
      String postal = PreferencesActivity.getAltPostal();
      // Listening is needed when the device location is in use, or when no manual postal code
      // exists to fall back on.
      if ((PreferencesActivity.useMyLocation()) || 
          ((postal == null) || (postal.length() == 0))) {
        registerLocationListener();
      }
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
      // The timeout check comes before each one-second sleep, so with no fix the fallback runs
      // after about 31 passes.
      long start = System.currentTimeMillis();
      while (!mLocationReady) {
        // Wait up to the timeout for a location fix, then
        // use the last recorded location fix
        if (System.currentTimeMillis() > (start +  LOCATION_REFRESH_TIMEOUT)) {
          useLastLocation();
          break;
        }
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          // No op
        }
        // Stop if the task has been cancelled; onCancelled only runs once this returns
        if (mAbort || isCancelled()) {
          return false;
        }
      }
      // Runs on the worker thread, so the weather request stays off the main thread.
      refreshWeather();
      return true;
    }
    
    @Override
    protected void onCancelled() {
      // Removing the listener stops further fixes from starting save threads after the user
      // cancels.
      mAbort = true;
      removeLocationListener();
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
      dismissLoadingMsg();
      // A coarse fix ends the wait but leaves the listener on, so it is removed once done.
      removeLocationListener();

      // Only a completed refresh asks UpdateService for an immediate update and rewrites the
      // status summary, which now shows the new last refresh time.
      if (result) {
        UpdateService.scheduleUpdate(PreferencesActivity.this, 0);
        updateRefreshStatus(autoRefresh(), getRefreshInterval());
      }      
    }
  }
  
  private void refreshWeather() {
    // Request the weather for the selected postal code and persist it
    String postal;
    if (useMyLocation()) {
      postal = PreferencesActivity.getPostal();
    } else {
      postal = PreferencesActivity.getAltPostal();
    }
    
    // If the selected postal code is empty, fall back to the other one
    if ((postal == null) || (postal.length() == 0)) {
      if (useMyLocation()) {
        postal = PreferencesActivity.getAltPostal();
      } else {
        postal = PreferencesActivity.getPostal();
      }
    }
    // postal may still be null or empty here if neither code is stored; it is passed on as it is.
    GoogleWeather gw = new GoogleWeather(PreferencesActivity.this, postal);

    // Example: on success the next update is cleared to 0; a failure at time T sets it to T +
    // 3,600,000 ms.
    if (gw.request()) {
      gw.persist();
      PreferencesActivity.setNextUpdate(0);
    } else {
      // Schedule a retry if there is an error
      PreferencesActivity.setNextUpdate(System.currentTimeMillis() + WEATHER_RETRIAL_INTERVAL);
    }
    // Written after both outcomes, so the status line shows the time of the latest attempt even
    // when it failed.
    PreferencesActivity.setLastUpdate(System.currentTimeMillis());
  }
}
