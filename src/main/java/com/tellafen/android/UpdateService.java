/*
 * Background service that refreshes weather data and redraws every TellaFen home-screen widget.
 * Widget ids wait in a static queue guarded by sLock; handleStart fills it and starts the run()
 * worker only when sThreadRunning is false. run() decides whether to fetch weather now or first
 * seek a location fix, drains the queue into RemoteViews, and sets the next alarm through
 * scheduleUpdate. Location fixes come from listeners registered on sHandler's thread, with a
 * five-minute timer that falls back to the last known fix; each handled fix saves coordinates,
 * refreshes weather and starts the service again. A broadcast receiver redraws the widgets on
 * clock ticks, time or zone changes and screen-on without fetching weather.
 */
package com.tellafen.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.tellafen.android.weather.GoogleWeather;
import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateService extends Service implements Runnable {
	
	private final static String TAG = UpdateService.class.getSimpleName();

	/**
	 * One minute: delay before retrying when the widget ids cannot be read.
	 */
	private final static long TIME_RETRIAL_INTERVAL = 60000;
	
	/**
	 * Five minutes: how long a registration waits for a fix before using the last known one.
	 */
	private final static long LOCATION_REFRESH_TIMEOUT = 300000; 

	/**
	 * Set by requestLocationUpdate so the next run() seeks a fix even before the refresh interval
	 * expires; cleared once a fix is handled, the wait times out, or registration fails.
	 */
	private static boolean sLocationUpdate = false;
	
	/**
	 * True once updateLocation has run for the current registration; the timeout reads it to skip
	 * the last-known fallback.
	 */
	private static boolean sLocationReady = false;
	
	private static Object sLock = new Object();
	
	/**
	 * True while a run() thread drains the queue. hasMoreUpdates clears it under sLock at the
	 * moment it finds the queue empty, so a later start launches a new worker instead of leaving
	 * ids queued.
	 */
	private static boolean sThreadRunning = false;
	
	/**
	 * Duplicates are kept; an id queued twice is redrawn twice.
	 */
	private static Queue<Integer> sAppWidgetIds = new LinkedList<Integer>();
	
	public static final String ACTION_UPDATE_ALL = "com.tellafen.android.UPDATE_ALL";
	
	private LocationManager mLocationManager = null;

    private Timer mLocationTimer;

    private TimerTask mLocationTask;
	
	private static final Handler sHandler = new Handler();
	
	public static void requestUpdate(int[] appWidgetIds) {
		synchronized (sLock) {
			// A null array (no widgets) adds nothing.
			if (appWidgetIds != null) {
				for (int appWidgetId : appWidgetIds) {
					sAppWidgetIds.add(appWidgetId);
				}
			}
		}
	}
	
	private static boolean hasMoreUpdates() {
		synchronized (sLock) {
			boolean isEmpty = sAppWidgetIds.isEmpty();
			if (!isEmpty) {
				return true;
			} else {
				sThreadRunning = false;
				return false;
			}
		}
	}
	
	private static int getNextUpdate() {
		synchronized (sLock) {
			Integer appWidgetId = sAppWidgetIds.peek();
			// Returns 0 when the queue is empty.
			if (appWidgetId == null) return 0;
			return sAppWidgetIds.poll();
		}
	}
	
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();

				if (Intent.ACTION_TIME_TICK.equals(action)
						|| Intent.ACTION_TIME_CHANGED.equals(action)
						|| Intent.ACTION_TIMEZONE_CHANGED.equals(action)
						|| Intent.ACTION_SCREEN_ON.equals(action)) {
					try {
						AppWidgetManager widgetManager = AppWidgetManager.getInstance(UpdateService.this);
				        int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(UpdateService.this, TellaFen.class));
						UpdateService.requestUpdate(appWidgetIds);
					} catch (Exception e) {
						// If the widget ids cannot be read, an alarm one minute ahead restarts the
						// service to retry.
						UpdateService.scheduleUpdate(UpdateService.this, System.currentTimeMillis() + TIME_RETRIAL_INTERVAL);
					}
					// updateWidget() runs inside sLock here, so no other thread can add or take
					// ids while this pass drains the queue. Draining clears sThreadRunning, which
					// belongs to the run thread, so it is put back as it was.
					sHandler.post(new Runnable() { 
						public void run() {
							synchronized (sLock) {									
								boolean threadRunning = sThreadRunning;
								updateWidget();													
								sThreadRunning = threadRunning;
							}
						}									
					});						
				}				
			}
		}
	};
	
	private final LocationListener locationListener = new LocationListener() {
		// Fixes arrive on the main thread; each is handled on its own thread, since saving it
		// geocodes and fetches the weather over the network.
		public void onLocationChanged(final Location location) {
			if (location != null) new Thread(new Runnable() {
				public void run() {
					updateLocation(location);
				}
			}).start();
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
        
	@Override
	public void onCreate() {
		super.onCreate();
		
		ExceptionHandler.register(this, "http://crashreports.example/bugs/");
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		try {
			// On failure mLocationManager stays null and every location step below is skipped.
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		} catch (Exception e) {
			mLocationManager = null;
			Log.w(TAG, "Could not initialize location manager.");
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mIntentReceiver, filter);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		handleStart(intent, startId);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent, startId);
	    // START_STICKY lets the system restart the service with a null intent, which handleStart
	    // treats like ACTION_UPDATE_ALL.
	    return START_STICKY;
	}	
	
    private void handleStart(Intent intent, int startId) {

    	// Only a null intent or ACTION_UPDATE_ALL queues all widget ids; any other intent just
    	// makes sure the worker runs.
    	if (intent == null || ACTION_UPDATE_ALL.equals(intent.getAction())) { 	
	    	try {
		        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		        int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(this, TellaFen.class));
		        UpdateService.requestUpdate(appWidgetIds);
			} catch (Exception e) {
				UpdateService.scheduleUpdate(UpdateService.this, System.currentTimeMillis() + TIME_RETRIAL_INTERVAL);
			}	    		
    	}
    	
    	synchronized (sLock) {
			// Tested and set under sLock, the same lock hasMoreUpdates uses to clear it, so two
			// starts cannot both spawn a worker.
			if (!sThreadRunning) {
    	        sThreadRunning = true;
    	        new Thread(this).start();
    	    }
		}

    }
    
    public static void requestLocationUpdate() {
    	sLocationUpdate = true;
    }

    private void registerLocationListener() {
    	// Drops any earlier listener and timeout before starting a new wait.
    	removeLocationListener();
    	if (mLocationManager != null) {
    		// requestLocationUpdates delivers callbacks on the calling thread's looper, so
    		// registration is posted to sHandler instead of running on the worker thread.
    		sHandler.post(new Runnable() { 
 				public void run() {

 					sLocationReady = false;
 					boolean useGPS = PreferencesActivity.useGPS();
 			
 					try {
 						mLocationManager.requestLocationUpdates(
 								LocationManager.NETWORK_PROVIDER, 0, 0,
 								locationListener);
 				
 						if (useGPS) mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
 	    						0, 0, locationListener);
 				
 						waitForLocationUpdate();    							    						
 					} catch (Exception e) {
 			        	// If registration fails, the last known fix is used at once and the wait
 			        	// is abandoned.
 			        	useLastLocation();
 			            sLocationUpdate = false;
 			            removeLocationListener();
 					}
 				}									
 			});		
		} else sLocationUpdate = false;
    }

    private void waitForLocationUpdate() {
        mLocationTimer = new Timer();
        mLocationTask = new TimerTask() {

            @Override
            public void run() {
            	// Runs on the Timer's own thread after the timeout; without a handled fix it falls
            	// back to the last known one, then stops listening either way.
            	if (!sLocationReady) {
            		useLastLocation();
            	}
                sLocationUpdate = false;
                removeLocationListener();                    
            }

        };
        mLocationTimer.schedule(mLocationTask, LOCATION_REFRESH_TIMEOUT);        
    }
    
    private void useLastLocation() {
       	if (mLocationManager != null) {
	        Location location = null;
	
			try {
				location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} catch (Exception e) {
			}
			
			// The GPS fix is consulted only when the network gives none and GPS use is enabled.
			if (location == null && PreferencesActivity.useGPS()) {
				try {
					location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				} catch (Exception e) {
				}
			}
			Log.d(TAG, "Use last location fix.");
	        // location may be null here; updateLocation still refreshes the weather.
	        updateLocation(location);
    	}
    }

    private void updateLocation(Location location) {
    	if (location != null) {
	        float accuracy = location.getAccuracy();
	    	float latitude = (float)location.getLatitude();
	    	float longitude = (float)location.getLongitude();
	        PreferencesActivity.saveLocation(this, latitude, longitude);
	        Log.d(TAG, "Location update: " + Float.toString(latitude) + ", " 
	        		+ Float.toString(longitude) + " +/-" + location.getAccuracy());
	        // A fix is good enough when its accuracy is known (above 0) and below
	        // MIN_LOCATION_ACCURACY; then listening stops, otherwise later fixes keep arriving
	        // until the timeout.
	        if (accuracy > 0 && accuracy < PreferencesActivity.MIN_LOCATION_ACCURACY) {
	        	removeLocationListener();	        		
	        }
    	}
        // These run even for a null location, so the weather is refreshed from the saved postal
        // and scheduleUpdate with 0, clamped to now, restarts the service to redraw the widgets.
        sLocationReady = true;
        sLocationUpdate = false;
        refreshWeather(true);
        scheduleUpdate(this, 0);        
    }
    
    private void removeLocationListener() {
    	if (mLocationManager != null) {
    		mLocationManager.removeUpdates(locationListener);
    	}
        if (mLocationTask != null) {
        	mLocationTask.cancel();
        	mLocationTask = null;
        }
        if (mLocationTimer != null) {
        	mLocationTimer.cancel();
        	mLocationTimer = null;
        }
    }

	private void refreshWeather(boolean useMyLocation) {
		PreferencesActivity.initPreferences(this);
		String postal;
		// If the chosen postal is empty, the other one is used instead.
		if (useMyLocation) postal = PreferencesActivity.getPostal();
		else postal = PreferencesActivity.getAltPostal();

		if (postal == null || postal.length() == 0) {
			if (useMyLocation)
				postal = PreferencesActivity.getAltPostal();			
			else postal = PreferencesActivity.getPostal();
		}
 
		GoogleWeather googleWeather = new GoogleWeather(this, postal);
		if (googleWeather.request()) {
			googleWeather.persist();
			// Success clears the retry time; failure sets a retry one hour ahead that run()
			// honours through nextUpdate. lastUpdate is stamped either way, so the auto-refresh
			// check waits a full interval even after a failed fetch.
			PreferencesActivity.setNextUpdate(0);
		} else PreferencesActivity.setNextUpdate(System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR);			
       	 	
		PreferencesActivity.setLastUpdate(System.currentTimeMillis());					
	}
	
	private void updateWidget() {

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
        PreferencesActivity.initPreferences(this);
        int appWidgetId = 0;
        RemoteViews updateViews = null;  		

        // Loops until hasMoreUpdates finds the queue empty, which also clears sThreadRunning.
        while (hasMoreUpdates()) {
            appWidgetId = getNextUpdate();
            boolean compMode = PreferencesActivity.useCompMode();
            updateViews = new RemoteViews(getPackageName(), compMode
    						? R.layout.widget_main_alt : R.layout.widget_main);	    					
    		if (updateViews != null) {		        			           
    	        TellaFen.buildTimeUpdate(this, updateViews);
    	        try {
    	        	// Pushed twice: first with only the time filled in, then after the weather
    	        	// part is added to the same views. An error for one id is ignored so the rest
    	        	// of the queue still drains.
    	        	widgetManager.updateAppWidget(appWidgetId, updateViews);
    	        } catch (Exception e) {
    			}
    	        
    	        TellaFen.buildWeatherUpdate(this, updateViews);
    	        try {
    	        	widgetManager.updateAppWidget(appWidgetId, updateViews);
    	        } catch (Exception e) {
    			}
    		}
       	} 

	}
	
	public void run() {
		
		PreferencesActivity.initPreferences(this);
		
		long refreshInterval = PreferencesActivity.getRefreshInterval();
		long now = System.currentTimeMillis();
		long lastUpdate = PreferencesActivity.getLastUpdate();
		long nextUpdate = PreferencesActivity.getNextUpdate();
		boolean autoRefresh = PreferencesActivity.autoRefresh();
		boolean useMyLocation = PreferencesActivity.useMyLocation();
		String altLocation = PreferencesActivity.getAltPostal();
		
		// An empty alternate postal forces own-location mode.
		if (!useMyLocation && (altLocation == null || altLocation.length() == 0)) {
			useMyLocation = true;
		}
		
		boolean forceRefresh = false;
		
        if (useMyLocation) {
            // Example: with an interval of 3,600,000 ms and lastUpdate at 10:00, the check passes
            // from 11:00. In own-location mode nothing is fetched here: registerLocationListener
            // only starts listening, and the fix later calls refreshWeather. A pending retry
            // (nextUpdate above 0 and past) fetches directly.
            if ((autoRefresh && now >= lastUpdate + refreshInterval) || sLocationUpdate) {
            	registerLocationListener();
            	forceRefresh = true;
            }
            else if (now >= nextUpdate && nextUpdate > 0) {
            	refreshWeather(true);
            	forceRefresh = true;        	            	
            }
        } else {
        	if ((autoRefresh && now >= lastUpdate + refreshInterval) 
    				|| (now >= nextUpdate && nextUpdate > 0)) {
        		refreshWeather(false);
    			forceRefresh = true;
        	}                         
        }

		updateWidget();

        // After a refresh the next alarm is one interval from now; otherwise it stays at
        // lastUpdate plus interval, which scheduleUpdate moves up to now if already past.
        if (forceRefresh)scheduleUpdate(this, System.currentTimeMillis() + refreshInterval);
		else scheduleUpdate(this, lastUpdate + refreshInterval);
	}
	
	public static void scheduleUpdate(Context context, long time) {
		// The same action, class, request code 0 and flags 0 give an equal PendingIntent on every
		// call, so AlarmManager.set replaces the earlier alarm rather than adding one. RTC alarms
		// do not wake a sleeping device.
		if (time < System.currentTimeMillis()) time = System.currentTimeMillis();
		Intent updateIntent = new Intent(ACTION_UPDATE_ALL);
        updateIntent.setClass(context, UpdateService.class);
        try {
        	PendingIntent pending = PendingIntent.getService(context, 0, updateIntent,
        			0);
        	AlarmManager alarms = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        	alarms.set(AlarmManager.RTC, time, pending);
        } catch (Exception e) {
			Log.w(TAG, "Fail to schedule the next update.");
		}
	}

	@Override
	public void onDestroy() {
		// Stops the listener and its timer before the receiver is unregistered and the session
		// ends.
		removeLocationListener();
		unregisterReceiver(mIntentReceiver);
		FlurryAgent.onEndSession(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
