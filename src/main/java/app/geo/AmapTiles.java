/*
 * Defines two osmdroid online tile sources, one for street maps and one for imagery, plus helpers
 * that move a MapView between them and keep its zoom inside the source's limits. applyTileSource
 * copies the source's zoom range onto the view before installing the source. It then lowers the
 * current zoom if it is above the new maximum. setZoomSafe and zoomBy apply the same limits when
 * the zoom is changed directly.
 */
package app.geo;

import android.util.Log;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;

public abstract class AmapTiles {

    /**
     * The constructor arguments are the name, minimum zoom 3, maximum zoom 19, 256-pixel tiles,
     * the file ending and the base URL list. Both sources here use the same range.
     */
    public static final OnlineTileSourceBase STREET_TILES = new OnlineTileSourceBase(
            "AmapStreet", 3, 19, 256, ".png",
            new String[]{"https://wprd01.is.autonavi.com/appmaptile?lang=zh_cn&size=1&style=7&"}) {
        @Override
        public String getTileURLString(long pMapTileIndex) {
            // Unpacks x, y and zoom from osmdroid's packed long tile index and appends them to the
            // base URL in that order.
            return getBaseUrl() + "" + MapTileIndex.getX(pMapTileIndex)
                    + "" + MapTileIndex.getY(pMapTileIndex)
                    + "" + MapTileIndex.getZoom(pMapTileIndex);
        }
    };

    public static final OnlineTileSourceBase IMAGERY_TILES = new OnlineTileSourceBase(
            "AmapImagery", 3, 19, 256, ".jpg",
            new String[]{"https://wprd01.is.autonavi.com/appmaptile?lang=zh_cn&size=1&style=6&"}) {
        @Override
        public String getTileURLString(long pMapTileIndex) {
            return getBaseUrl() + "" + MapTileIndex.getX(pMapTileIndex)
                    + "" + MapTileIndex.getY(pMapTileIndex)
                    + "" + MapTileIndex.getZoom(pMapTileIndex);
        }
    };

    public static void applyTileSource(MapView mapView, OnlineTileSourceBase source) {
        // The limits are set before the source, so clampZoom compares against this source's
        // maximum and not the previous one's.
        mapView.setMaxZoomLevel((double)source.getMaximumZoomLevel());
        mapView.setMinZoomLevel((double)source.getMinimumZoomLevel());
        mapView.setTileSource(source);
        clampZoom(mapView);
    }

    /**
     * Only the upper bound is enforced here; a zoom below the minimum is left unchanged.
     */
    public static void clampZoom(MapView mapView) {
        if (mapView.getZoomLevelDouble() > mapView.getMaxZoomLevel()) {
            mapView.getController().setZoom(mapView.getMaxZoomLevel());
        }
    }

    /**
     * Caps the requested level at the maximum only; the minimum is not applied.
     */
    public static void setZoomSafe(MapView mapView, double level) {
        mapView.getController().setZoom(Math.min(level, mapView.getMaxZoomLevel()));
    }

    public static void zoomBy(MapView mapView, int delta) {
        double cur = mapView.getZoomLevelDouble();
        double min = mapView.getMinZoomLevel();
        double max = mapView.getMaxZoomLevel();
        double target = cur + delta;
        Log.i("", "cur=" + cur + " max=" + max + " target=" + target);
        // Example with range 3 to 19: zoom 18 with delta 3 gives target 21, clamped to 19. Zoom 4
        // with delta -3 gives 1, raised to 3.
        mapView.getController().setZoom(Math.max(min, Math.min(target, max)));
    }
}
