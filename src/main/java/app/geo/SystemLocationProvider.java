/*
 * Feeds osmdroid's my-location overlay from Android LocationManager GPS updates.
 * startLocationProvider registers the consumer and the listener on the main looper, then hands
 * over the newest cached fix at once. stopLocationProvider and destroy unregister the listener and
 * drop the consumer. The consumer field is shared between these calls and the listener callbacks.
 */
package app.geo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

public class SystemLocationProvider implements IMyLocationProvider {

    private final Context context;
    private LocationManager locationManager;
    /**
     * Volatile so the listener sees the latest value set by start or stop.
     */
    private volatile IMyLocationConsumer consumer;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Read once into a local, so a stop that runs between the null check and the call
            // cannot cause a null dereference.
            IMyLocationConsumer c = consumer;
            if (location != null && c != null) {
                c.onLocationChanged(location, SystemLocationProvider.this);
            }
        }

        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    public SystemLocationProvider(Context context) {
        // Keeps only the application context, so the provider does not keep an Activity alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean startLocationProvider(IMyLocationConsumer myLocationConsumer) {
        this.consumer = myLocationConsumer;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return false;

        boolean listening = false;
        try {
            // Asks for updates at most every 1000 ms and 1 m of movement. A missing permission or
            // a missing GPS provider is caught and leaves listening false.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1f,
                    listener, Looper.getMainLooper());
            listening = true;
        } catch (SecurityException | IllegalArgumentException ignored) {}

        // The cached fix is delivered even when registration failed, so the overlay can still show
        // a position.
        Location last = getLastKnownLocation();
        if (last != null && myLocationConsumer != null) {
            myLocationConsumer.onLocationChanged(last, this);
        }
        return listening;
    }

    @Override
    public void stopLocationProvider() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(listener);
            } catch (SecurityException ignored) {}
        }
        consumer = null;
    }

    @Override
    public Location getLastKnownLocation() {
        // Returns null until startLocationProvider has obtained the LocationManager.
        if (locationManager == null) return null;
        Location best = null;
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER};
        for (String provider : providers) {
            try {
                Location l = locationManager.getLastKnownLocation(provider);
                // Keeps the fix with the newest timestamp across the GPS, network and passive
                // providers; a provider that throws is skipped.
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException | IllegalArgumentException ignored) {}
        }
        return best;
    }

    @Override
    public void destroy() {
        stopLocationProvider();
    }
}
