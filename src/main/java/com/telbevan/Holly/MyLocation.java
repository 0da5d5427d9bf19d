package com.telbevan.Holly;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Gets one location from the enabled providers. The first fix is handed to the LocationResult;
 * after 20 s without one, the newest last known location (or null) is handed instead.
 */
public class MyLocation {
    private static final long TIME_OUT = 20000;

    private Timer timer;
    private LocationManager lm;
    private LocationResult locationResult;
    private boolean gps_enabled = false;
    private boolean network_enabled = false;

    /**
     * Returns false, and never calls back, when no provider is enabled or allowed.
     */
    public boolean getLocation(Context context, LocationResult result) {
        locationResult = result;
        if (lm == null) {
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        if (!gps_enabled && !network_enabled) {
            return false;
        }
        try {
            if (gps_enabled) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
            }
            if (network_enabled) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
            }
        } catch (SecurityException e) {
            L.e(e);
            return false;
        }
        timer = new Timer();
        timer.schedule(new GetLastLocation(), TIME_OUT);
        return true;
    }

    public void stopUsingGPS() {
        if (timer != null) {
            timer.cancel();
        }
        if (lm != null) {
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);
        }
    }

    private void gotLocation(Location location) {
        stopUsingGPS();
        locationResult.gotLocation(location);
    }

    private LocationListener locationListenerGps = new SingleFixListener();
    private LocationListener locationListenerNetwork = new SingleFixListener();

    private class SingleFixListener implements LocationListener {
        public void onLocationChanged(Location location) {
            gotLocation(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Runs on the timer thread; the result is handed over on the main thread like a fix.
     */
    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Location gps = null, net = null;
                    try {
                        if (gps_enabled) {
                            gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        }
                        if (network_enabled) {
                            net = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                    } catch (SecurityException e) {
                        L.e(e);
                    }
                    if (gps != null && (net == null || gps.getTime() >= net.getTime())) {
                        gotLocation(gps);
                    } else {
                        gotLocation(net);
                    }
                }
            });
        }
    }

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
