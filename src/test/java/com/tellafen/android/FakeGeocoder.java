package com.tellafen.android;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoder for tests: every Geocoder answers with the one address a test sets. */
@Implements(Geocoder.class)
public class FakeGeocoder {

	/**
	 * Static, so every Geocoder shares it. While it is null, every lookup returns an empty list.
	 */
	static Address address = null;

	/** Whether the last lookup ran on the main thread, where the device's would freeze the screen. */
	static volatile boolean calledOnMainThread = false;

	static void answer(String locality, String state, String postalCode, double latitude, double longitude) {
		address = new Address(Locale.US);
		address.setLocality(locality);
		address.setAdminArea(state);
		address.setPostalCode(postalCode);
		address.setCountryName("United States");
		address.setLatitude(latitude);
		address.setLongitude(longitude);
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		return found();
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		return found();
	}

	private static List<Address> found() {
		// Set on every call, from whichever thread runs the lookup, so a test can check that the
		// lookup ran off the main thread.
		calledOnMainThread = Looper.myLooper() == Looper.getMainLooper();
		// A new list each call, so a caller that changes it does not change the next answer.
		List<Address> list = new ArrayList<Address>();
		if (address != null) {
			list.add(address);
		}
		return list;
	}
}
