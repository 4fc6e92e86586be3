/*
 * Lets the base overlay draw fixes on a map that uses shifted coordinates. Each incoming fix is
 * moved into the shifted datum before the base class sees it, and getMyLocation shifts the stored
 * point back so callers get approximately the original coordinates.
 */
package app.geo;

import android.location.Location;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class CorrectedLocationOverlay extends MyLocationNewOverlay {
    
    public CorrectedLocationOverlay(IMyLocationProvider locationProvider, MapView mapView) {
        super(locationProvider, mapView);
    }
    
    @Override
    public GeoPoint getMyLocation() {
        GeoPoint shiftedLocation = super.getMyLocation();
        if (shiftedLocation == null) return null;
        return CoordinateTransform.iterateInversePoint(shiftedLocation);
    }
    
    @Override
    public void onLocationChanged(Location wgsLocation, IMyLocationProvider source) {
        if (wgsLocation != null) {
            // The copy keeps the fix's time, accuracy, bearing and other fields, and only latitude
            // and longitude are replaced, so the provider's Location is left unmodified.
            Location correctedLocation = new Location(wgsLocation);
            GeoPoint corrected = CoordinateTransform.wgs84ToGcj02(
                wgsLocation.getLatitude(),
                wgsLocation.getLongitude()
            );
            correctedLocation.setLatitude(corrected.getLatitude());
            correctedLocation.setLongitude(corrected.getLongitude());
            super.onLocationChanged(correctedLocation, source);
        } else {
            super.onLocationChanged(wgsLocation, source);
        }
    }
}
