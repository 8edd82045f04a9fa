package com.example.delhi_searchoffline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Follows the GPS provider for MainActivity: the newest fix, the dialog that asks the user to
 * turn GPS on, and stopping the updates.
 */
public class GPSTracker implements LocationListener {

	private final Context mContext;
	private final LocationManager locationManager;
	boolean isGPSEnabled;
	private Location location;

	public GPSTracker(Context context) {
		mContext = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * While GPS is on, asks for its updates and returns the last fix delivered, else the provider's
	 * last known location; null when there is none.
	 */
	public Location getLocation() {
		// Read again on every call, because GPS may have been switched on or off since
		// construction, for example through the settings dialog.
		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (isGPSEnabled) {
			// Every call registers this listener again with at most one update per second and per
			// metre moved; fixes arrive through onLocationChanged.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
			if (location == null) {
				// Until a fix has been delivered, this falls back to the provider's cached fix,
				// which may be null.
				return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
		}
		// With GPS off, a fix delivered earlier is still returned; this is null only if none ever
		// arrived.
		return location;
	}

	public void showSettingsAlert() {
		// The dialog needs an Activity as mContext; show() fails with an application context.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
		alertDialog.setTitle("GPS settings");
		alertDialog.setMessage("GPS is not enabled. Do you want to go to the settings menu?");
		alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialog.show();
	}

	public void stopUsingGPS() {
		// After this, onLocationChanged gets no more calls, so location keeps its last value.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		location = newLocation;
	}
}
