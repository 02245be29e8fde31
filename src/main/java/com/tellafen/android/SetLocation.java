/*
 * Lets the user type a place name, checks it with GoogleWeather on a background AsyncTask behind a
 * spinner dialog, and on success saves the weather, geocodes the matched city into the
 * alternate-location preferences, forces an immediate widget update through UpdateService and
 * closes. Two static refreshGeoLocation overloads turn either coordinates or a search string into
 * display and postal strings via Geocoder and write them to PreferencesActivity. getGeoLocation
 * builds those strings from one Address. The loading dialog is shown by onPreExecute and dismissed
 * by onPostExecute or by a user cancel.
 */
package com.tellafen.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.tellafen.android.weather.GoogleWeather;
import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

import java.util.List;
import java.util.Locale;

public class SetLocation extends Activity implements View.OnClickListener, DialogInterface.OnCancelListener {	
	
	private final static int DLG_BASE		= 0; 
	/**
	 * Id passed to showDialog and dismissDialog; onCreateDialog builds a dialog only for this id
	 * and returns null for any other.
	 */
	private final static int DLG_LOADING    = 1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExceptionHandler.register(this, "http://crashreports.example/bugs/");

        setContentView(R.layout.set_location);
        
        ImageButton btnSearch = (ImageButton)findViewById(R.id.btn_search);
        btnSearch.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		EditText textLocation = (EditText)findViewById(R.id.txt_location);
		String location = textLocation.getText().toString();
		// Empty input only shows a toast, and no task is started.
		if (location == null || location.length() == 0) {
			Toast.makeText(this, R.string.empty_location, Toast.LENGTH_SHORT).show();
		} else new QueryTask().execute(location);	
	}    
    
	/**
	 * Runs when the user cancels the spinner; the QueryTask itself keeps running, so its
	 * onPostExecute still fires and may still close the activity.
	 */
	public void onCancel(DialogInterface dialog) {
		dismissLoadingMsg();
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		if (id == DLG_LOADING) {
			ProgressDialog progressDlg = new ProgressDialog(this); 
			progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDlg.setTitle(R.string.please_wait);
			progressDlg.setMessage(getString(R.string.searching));
			progressDlg.setIndeterminate(true);
			progressDlg.setOnCancelListener(this);
			dlg = progressDlg;
		}
		return dlg;
	}
	
	private void showLoadingMsg() {			
		showDialog(DLG_LOADING);
	}
	
	private void dismissLoadingMsg() {
		try {
			// dismissDialog throws IllegalArgumentException when no dialog with this id was ever
			// shown; ignoring it lets both the cancel path and onPostExecute call this without
			// checking.
			dismissDialog(DLG_LOADING);
		} catch (IllegalArgumentException e) {
		}			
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
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    private class QueryTask extends AsyncTask<String, Void, String> {

 		/**
 		 * Written in doInBackground and read in onPostExecute; AsyncTask runs those two in order,
 		 * so no extra locking is used.
 		 */
 		private boolean found = false;
 		
    	@Override
    	protected void onPreExecute() {
    		showLoadingMsg();
    	}

    	@Override
    	protected String doInBackground(String... params) {
    		String location = params[0];
    		found = false;
    		GoogleWeather googleWeather = new GoogleWeather(SetLocation.this, location);
			// Success needs both a response and a non-empty city. The city the service reports
			// replaces the typed text before geocoding; on failure the typed text is returned
			// unchanged for the error toast.
			if (googleWeather.request() && googleWeather.getCity() != null && googleWeather.getCity().length() > 0) {
				googleWeather.persist();
    			location = googleWeather.getCity();
    			found = true;
				// The boolean result is not used; for a non-empty city this overload writes the
				// alternate preferences whether or not geocoding works.
				SetLocation.refreshGeoLocation(SetLocation.this, location);
			}
			return location;
    	}

    	@Override
		protected void onPostExecute(String location) {
    		dismissLoadingMsg();
    		if (found) {
				long now = System.currentTimeMillis();
	            
	            // Clearing nextUpdate drops any pending retry, and stamping lastUpdate makes run()
	            // treat the weather as fresh; the time 0 is clamped to now, so the service redraws
	            // at once.
	            PreferencesActivity.setNextUpdate(0);
	            PreferencesActivity.setLastUpdate(now);
		        
		        UpdateService.scheduleUpdate(SetLocation.this, 0);
		        	
				SetLocation.this.finish();
			} else {
				Toast.makeText(SetLocation.this, getString(R.string.invalid_location, location), Toast.LENGTH_SHORT).show();		
			}
		}
    }
    
    public static boolean refreshGeoLocation(Context context, double latitude, double longitude) {
    	boolean success = true;
    	// 0,0 is taken as no fix; it is also what the string overload stores when it cannot
    	// geocode.
    	if (latitude == 0 && longitude == 0) {
    		success = false;
    	} else {
    		String postal = null, addr = null;
			try {
				// Two lookups: the default-locale result gives the display text and the Locale.US
				// result gives the postal string. Any exception leaves one of them null, so the
				// method returns false and writes nothing.
				Geocoder geoCoder = new Geocoder(context);
				List <Address> addresses = geoCoder.getFromLocation(latitude,
    					longitude, 1);
				if (addresses.size() > 0) {
					addr = getGeoLocation(addresses.get(0), false);
				}
				    			
				geoCoder = new Geocoder(context, Locale.US);
				addresses = geoCoder.getFromLocation(latitude,
    					longitude, 1);
				if (addresses.size() > 0) {
					Address address = addresses.get(0);
					if (address != null) {
						postal = getGeoLocation(address, true);
					}
				}    			
			} catch (Exception e) {
    		}
			if (postal == null || addr == null) {
				success = false;
			} else {		
				PreferencesActivity.setPostal(postal);
    			PreferencesActivity.setLocation(addr);	
			} 					
    	}
    	return success;                
    }
    
    public static boolean refreshGeoLocation(Context context, String searchLocation) {
    	boolean success = true;
    	if (searchLocation == null || searchLocation.length() == 0) {
    		success = false;
    	} else {
    		// postal starts as the raw search text and is never replaced, so the alternate postal
    		// always holds what was searched.
    		String postal = searchLocation, addr = null;
			boolean geoCode = false;
			try {
				Geocoder geoCoder = new Geocoder(context);
				List <Address> addresses = geoCoder.getFromLocationName(postal, 1);
				if (addresses.size() > 0) {
					Address address = addresses.get(0);
					if (address != null) {
						addr = getGeoLocation(addresses.get(0), false);
						if (address.hasLatitude() && address.hasLongitude()) { 
							geoCode = true;
							PreferencesActivity.setAltLatitude((float)address.getLatitude());
							PreferencesActivity.setAltLongitude((float)address.getLongitude());
						}
					}
				}   
			} catch (Exception e) {
				geoCode = false;
    		}
			// Without coordinates the alternate position is reset to 0,0 rather than keeping
			// values from an earlier search.
			if (!geoCode) {
				PreferencesActivity.setAltLatitude(0);
				PreferencesActivity.setAltLongitude(0);					
			}
			PreferencesActivity.setAltPostal(postal);
			PreferencesActivity.setAltLocation(addr == null ? postal : addr);	 		
    	}
    	// False only for empty input; a failed geocode still stores the search text as both postal
    	// and display name.
    	return success;                
    }
    
    /**
     * Builds "locality, admin area, country", dropping the admin area when it equals the locality
     * and the country when it is USA or United States. With usePostal a postal code is used
     * instead, except outside the US, where the built text replaces it. Example: Springfield /
     * Illinois / United States / 62701 gives "Springfield, Illinois", or "62701" with usePostal;
     * Berlin / Berlin / Germany gives "Berlin, Germany" either way. Returns null for a null
     * address or on any exception.
     */
    private static String getGeoLocation(Address address, boolean usePostal) {
    	if (address == null) return null;
    	String addr = null;
        StringBuilder addrBuilder = new StringBuilder();
    	try {
			if (usePostal) {
	        	String postalCode = address.getPostalCode();
	        	if (postalCode != null) addr = postalCode;
	        }
	        
	        String locality = address.getLocality();
	        if (locality != null) addrBuilder.append(locality);
	        	
	        String state = address.getAdminArea();
	        if (state != null && !state.equalsIgnoreCase(address.getLocality())) {
	        	if (!addrBuilder.toString().equalsIgnoreCase("")) addrBuilder.append(", ").append(state);
	        	else addrBuilder.append(state);
	        }
	        
	        String country = address.getCountryName();
	        if (country != null && !country.equalsIgnoreCase("USA")
	        		 && !country.equalsIgnoreCase("United States")) {
	        	if (!addrBuilder.toString().equalsIgnoreCase("")) addrBuilder.append(", ").append(country);
	        	else addrBuilder.append(country);
	        	if (usePostal) addr = addrBuilder.toString();
	        }
    	} catch (Exception e) {
    		return null;
    	}
    	if (addr == null) addr = addrBuilder.toString();
    	return addr;
    }
}
