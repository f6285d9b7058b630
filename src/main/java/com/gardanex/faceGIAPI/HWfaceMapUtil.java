/*
 * Starts location updates from every enabled provider as soon as it is built. On each fix it turns
 * the location into an address line, or into coordinate text when geocoding fails, caches that
 * text and passes it to the listener together with "longitude,latitude". getLocationMsg returns
 * the cached text and fills it from a last known fix if none has arrived yet; stopLocation must be
 * called to end the updates.
 */
package com.gardanex.faceGIAPI;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

/**
 * Follows the device location and tells the listener the place of each fix.
 */
public class HWfaceMapUtil implements LocationListener {

	public interface IGetMapPicFromLocListener {
		// latlng为"经度,纬度"，desc为地址描述
		public void onStateListener(String latlng, String desc);
	}

	private final Context mContext;
	private final IGetMapPicFromLocListener mListener;
	private final LocationManager mLocationManager;
	/**
	 * Written by onLocationChanged and by getLocationMsg's fallback.
	 */
	private String mLocationMsg;

	public HWfaceMapUtil(Context context, IGetMapPicFromLocListener listener) {
		mContext = context;
		mListener = listener;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : mLocationManager.getProviders(true)) {
			try {
				// Every 5000 ms with no minimum distance; a missing permission throws
				// SecurityException, which is caught per provider so the others are still tried.
				mLocationManager.requestLocationUpdates(provider, 5000, 0, this, Looper.getMainLooper());
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	// 当前位置描述，尚未定位时为null
	public String getLocationMsg() {
		if (mLocationMsg == null) {
			// The first provider with a last known fix wins; the text stays null if none has one.
			for (String provider : mLocationManager.getProviders(true)) {
				try {
					Location last = mLocationManager.getLastKnownLocation(provider);
					if (last != null) {
						mLocationMsg = describe(last);
						break;
					}
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		}
		return mLocationMsg;
	}

	public void stopLocation() {
		mLocationManager.removeUpdates(this);
	}

	private String describe(Location location) {
		try {
			// getFromLocation is a blocking call; for fixes it runs on the main thread, since
			// updates come through the main looper.
			List<Address> list = new Geocoder(mContext, Locale.CHINA).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (list != null && !list.isEmpty() && list.get(0).getMaxAddressLineIndex() >= 0) {
				return list.get(0).getAddressLine(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Locale.US keeps a dot as the decimal separator whatever the device locale is.
		return String.format(Locale.US, "经度%.6f,纬度%.6f", location.getLongitude(), location.getLatitude());
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocationMsg = describe(location);
		mListener.onStateListener(String.format(Locale.US, "%.6f,%.6f", location.getLongitude(), location.getLatitude()), mLocationMsg);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
