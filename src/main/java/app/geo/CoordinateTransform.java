/*
 * Converts map coordinates between datums. wgs84ToGcj02 adds a position-dependent offset computed
 * from the two polynomial-and-sine series. iterateInverse undoes that offset approximately by
 * evaluating the forward shift again, and bd09ToGcj02 removes a separate polar perturbation.
 * Points outside a fixed latitude/longitude box pass through the forward and inverse shifts
 * unchanged, and the GeoPoint overloads only add null pass-through.
 */
package app.geo;

import org.osmdroid.util.GeoPoint;

public abstract class CoordinateTransform {
    
    private static final double LAT_OFFSET = 0.006;
    private static final double LON_OFFSET = 0.0065;
    private static final double SEMI_MAJOR_AXIS = 6378245.0;
    private static final double ECCENTRICITY_SQUARED = 0.006693421622965943;
    
    // Inverts wgs84ToGcj02 with one refinement step
    public static GeoPoint iterateInverse(double gcjLat, double gcjLon) {
        if (outOfChina(gcjLat, gcjLon)) {
            return new GeoPoint(gcjLat, gcjLon);
        }
        
        // The starting estimate subtracts the shift measured at the GCJ point itself, that is gcj
        // - (f(gcj) - gcj); because the shift changes slowly, this lands close to the WGS point.
        GeoPoint gcjGuess = wgs84ToGcj02(gcjLat, gcjLon);
        double currentLat = 2 * gcjLat - gcjGuess.getLatitude();
        double currentLon = 2 * gcjLon - gcjGuess.getLongitude();
        
        // The loop runs exactly once: the forward shift is re-applied to the estimate and the
        // residual is added back, e.g. if the estimate maps to latitude 30.0001 while the target
        // is 30.0, the latitude moves down by 0.0001.
        for (int iteration = 0; iteration < 1; iteration++) {
            GeoPoint gcjPoint = wgs84ToGcj02(currentLat, currentLon);
            double errorLat = gcjLat - gcjPoint.getLatitude();
            double errorLon = gcjLon - gcjPoint.getLongitude();
            currentLat += errorLat;
            currentLon += errorLon;
        }
        
        return new GeoPoint(currentLat, currentLon);
    }
    
    private static boolean outOfChina(double lat, double lon) {
        // The box is inclusive, so values equal to the bounds count as inside and are shifted.
        if (lon < 72.004 || lon > 137.8347) return true;
        if (lat < 0.8293 || lat > 55.8271) return true;
        return false;
    }
    
    private static double transformLat(double x, double y) {
        double result = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        result += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        result += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        result += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return result;
    }
    
    private static double transformLon(double x, double y) {
        double result = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        result += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        result += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        result += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return result;
    }
    
    public static GeoPoint bd09ToGcj02(double bdLat, double bdLon) {
        // Removes the fixed offsets, treats (x, y) as planar Cartesian coordinates, then shrinks
        // the radius and rotates the angle slightly by position-dependent amounts; no box check is
        // applied here.
        double x = bdLon - LON_OFFSET;
        double y = bdLat - LAT_OFFSET;
        // 52.35987755982988 = PI * 3000 / 180
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * 52.35987755982988);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * 52.35987755982988);
        double gcjLon = z * Math.cos(theta);
        double gcjLat = z * Math.sin(theta);
        return new GeoPoint(gcjLat, gcjLon);
    }
    
    public static GeoPoint wgs84ToGcj02(double wgsLat, double wgsLon) {
        if (outOfChina(wgsLat, wgsLon)) {
            return new GeoPoint(wgsLat, wgsLon);
        }
        
        // Both series are evaluated relative to longitude 105 and latitude 35 and return offsets
        // in metres, which are converted to degrees below.
        double xOffset = transformLon(wgsLon - 105.0, wgsLat - 35.0);
        double yOffset = transformLat(wgsLon - 105.0, wgsLat - 35.0);
        
        double radian = wgsLat / 180.0 * Math.PI;
        double magic = Math.sin(radian);
        magic = 1 - ECCENTRICITY_SQUARED * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        
        // Metres to degrees of longitude: divides by the parallel's length per degree,
        // N·cos(lat)·π/180, where N = a/sqrt(1 - e²·sin²(lat)).
        xOffset = xOffset * 180.0 / (SEMI_MAJOR_AXIS / sqrtMagic * Math.cos(radian) * Math.PI);
        // Metres to degrees of latitude, using the meridian radius of curvature a(1 - e²)/(1 -
        // e²·sin²(lat))^1.5.
        yOffset = yOffset * 180.0 / ((SEMI_MAJOR_AXIS * (1 - ECCENTRICITY_SQUARED)) / (magic * sqrtMagic) * Math.PI);
        
        return new GeoPoint(wgsLat + yOffset, wgsLon + xOffset);
    }
    
    public static GeoPoint iterateInversePoint(GeoPoint gcjCoord) {
        // Null input yields null instead of throwing.
        if (gcjCoord == null) return null;
        return iterateInverse(gcjCoord.getLatitude(), gcjCoord.getLongitude());
    }
    
    public static GeoPoint wgs84ToGcj02Point(GeoPoint wgsCoord) {
        if (wgsCoord == null) return null;
        return wgs84ToGcj02(wgsCoord.getLatitude(), wgsCoord.getLongitude());
    }
}
