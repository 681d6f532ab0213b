/*
 * Finds the device position and reports it as a local broadcast carrying latitude,longitude text.
 * getLocation first takes the newest last-known fix among enabled providers and sends it at once.
 * Only when no such fix exists does it ask the network provider, or else GPS, for a single update;
 * that callback sends the result later on the main thread. Failures are logged rather than thrown.
 */
package com.galnovex.u8.ece.utu.base.utlis;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.galnovex.u8.ece.utu.common.Log;

import java.util.List;

/**
 * 获取当前位置，得到后以本地广播 com.galnovex.u8.ece.utu.getlocation 发出
 */
public class UULocationManager {
	private static final String TAG = "UULocationManager";
	private static final String ACTION_LOCATION = "com.galnovex.u8.ece.utu.getlocation";

	private Context context;

	public UULocationManager(Context context) {
		// Prefers the application context so a long-lived manager does not keep an Activity alive.
		this.context = context.getApplicationContext() != null ? context
				.getApplicationContext() : context;
	}

	public void getLocation() {
		try {
			LocationManager manager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			if (manager == null) {
				return;
			}
			Location best = null;
			List<String> providers = manager.getProviders(true);
			for (String provider : providers) {
				Location last = manager.getLastKnownLocation(provider);
				// Compares fix timestamps so the most recent fix wins; for example, a
				// 10-minute-old GPS fix loses to a 1-minute-old network fix.
				if (last != null && (best == null || last.getTime() > best.getTime())) {
					best = last;
				}
			}
			if (best != null) {
				sendLocation(best);
				return;
			}
			String provider = null;
			if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
				provider = LocationManager.NETWORK_PROVIDER;
			} else if (providers.contains(LocationManager.GPS_PROVIDER)) {
				provider = LocationManager.GPS_PROVIDER;
			}
			if (provider != null) {
				// The update is delivered on the main looper, so the calling thread needs no
				// looper of its own.
				manager.requestSingleUpdate(provider, new LocationListener() {

					@Override
					public void onLocationChanged(Location location) {
						sendLocation(location);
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
				}, Looper.getMainLooper());
			}
		} catch (Exception e) {
			// Catches errors such as a missing location permission. Log accepts the null message
			// that some exceptions carry.
			Log.e(TAG, e.getMessage());
		}
	}

	private void sendLocation(Location location) {
		if (location == null) {
			return;
		}
		Intent intent = new Intent(ACTION_LOCATION);
		// The extra is one comma-separated string, for example 31.2,121.5.
		intent.putExtra("location", location.getLatitude() + "," + location.getLongitude());
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
