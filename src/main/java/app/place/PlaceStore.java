/*
 * Owns the two SQLite databases, search history and saved places, and opens both from the
 * application context when constructed. If either open fails, its field stays null, and each
 * method then checks for null and open before acting, returning an empty list or doing nothing.
 * Errors inside queries and writes are caught and logged, never thrown to callers. History rows
 * carry kind 0 for a plain keyword or kind 1 for a chosen place with coordinates, and created_at
 * timestamps are Unix seconds. close() nulls both fields, so calls made after it become no-ops.
 */
package app.place;

import app.logging.Logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.history.SavedPlace;
import app.history.SavedPlaceDatabase;
import app.history.SearchHistoryDatabase;

// Single access point to the search history database and the saved place database.
public class PlaceStore {

    /**
     * Null when opening failed or after close(), which every method checks.
     */
    private SQLiteDatabase searchDb;
    private SQLiteDatabase placeDb;

    public PlaceStore(Context context) {
        // The application context keeps the database helpers from holding on to the calling
        // activity.
        Context app = context.getApplicationContext();
        try {
            searchDb = new SearchHistoryDatabase(app).getWritableDatabase();
        } catch (Exception e) {
            Logger.log("PlaceStore: search db unavailable");
        }
        try {
            placeDb = new SavedPlaceDatabase(app).getWritableDatabase();
        } catch (Exception e) {
            Logger.log("PlaceStore: place db unavailable");
        }
    }

    /**
     * Always returns null, so close() can close a database and clear its field in a single
     * assignment.
     */
    private static SQLiteDatabase closeQuietly(SQLiteDatabase db) {
        try {
            if (db != null && db.isOpen()) db.close();
        } catch (Exception ignored) {}
        return null;
    }

    public void close() {
        searchDb = closeQuietly(searchDb);
        placeDb = closeQuietly(placeDb);
    }

    // ---- search history ----

    public List<Map<String, String>> listKeywords() {
        List<Map<String, String>> list = new ArrayList<>();
        if (searchDb == null || !searchDb.isOpen()) return list;
        Cursor c = null;
        try {
            // The "id > 0" selection keeps rows with a positive id, and rows are ordered newest
            // first by created_at.
            c = searchDb.query("search_history", null,
                    "id > ?", new String[]{"0"}, null, null, "created_at DESC", null);
            // If any expected column is missing, getColumnIndexOrThrow throws before the loop, and
            // the method returns an empty list.
            int keywordIndex = c.getColumnIndexOrThrow("keyword");
            int descriptionIndex = c.getColumnIndexOrThrow("description");
            int createdAtIndex = c.getColumnIndexOrThrow("created_at");
            int kindIndex = c.getColumnIndexOrThrow("kind");
            int lngIndex = c.getColumnIndexOrThrow("lng_custom");
            int latIndex = c.getColumnIndexOrThrow("lat_custom");
            while (c.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                row.put("keyword", c.getString(keywordIndex));
                row.put("description", c.getString(descriptionIndex));
                row.put("created_at", String.valueOf(c.getInt(createdAtIndex)));
                // Kind is turned into "0" or "1" text, which SearchPanel.onHistoryClick compares
                // as strings.
                row.put("kind", String.valueOf(c.getInt(kindIndex)));
                row.put("lng_custom", c.getString(lngIndex));
                row.put("lat_custom", c.getString(latIndex));
                list.add(row);
            }
        } catch (Exception e) {
            Logger.log("PlaceStore: read keywords failed");
        } finally {
            if (c != null) c.close();
        }
        return list;
    }

    public void addKeyword(String keyword) {
        ContentValues values = new ContentValues();
        values.put("keyword", keyword);
        values.put("description", "搜索关键字");
        values.put("kind", 0);
        values.put("created_at", System.currentTimeMillis() / 1000);
        saveSearch(values);
    }

    /**
     * The same coordinate text is written to both the custom and the wgs84 columns.
     */
    public void addCustomSearch(String title, String address, String lngValue, String latValue) {
        ContentValues values = new ContentValues();
        values.put("keyword", title);
        values.put("description", address);
        values.put("kind", 1);
        values.put("created_at", System.currentTimeMillis() / 1000);
        values.put("lng_custom", lngValue);
        values.put("lat_custom", latValue);
        values.put("lng_wgs84", lngValue);
        values.put("lat_wgs84", latValue);
        saveSearch(values);
    }

    private void saveSearch(ContentValues values) {
        if (searchDb == null || !searchDb.isOpen()) return;
        try {
            SearchHistoryDatabase.save(searchDb, values);
        } catch (Exception e) {
            Logger.log("PlaceStore: write search history failed");
        }
    }

    public void deleteKeyword(String keyword) {
        if (searchDb == null || !searchDb.isOpen()) return;
        try {
            // Deletes every history row with this exact keyword, keyword entries and custom
            // entries alike.
            searchDb.delete("search_history", "keyword = ?", new String[]{keyword});
        } catch (Exception e) {
            Logger.log("PlaceStore: delete keyword failed");
        }
    }

    // ---- saved places ----

    public List<SavedPlace> listPlaces() {
        if (placeDb == null || !placeDb.isOpen()) return new ArrayList<>();
        try {
            return SavedPlaceDatabase.loadAll(placeDb);
        } catch (Exception e) {
            Logger.log("PlaceStore: query places failed");
        }
        return new ArrayList<>();
    }

    public void setFavorite(int placeId, boolean favorite) {
        if (placeDb == null || !placeDb.isOpen()) return;
        try {
            SavedPlaceDatabase.setFavorite(placeDb, placeId, favorite);
        } catch (Exception e) {
            Logger.log("PlaceStore: favorite failed");
        }
    }

    // A place without a usable title is labelled with its coordinates ("lat, lng").
    public void savePlace(String title, double lng, double lat) {
        if (placeDb == null || !placeDb.isOpen()) return;
        if (title == null || title.trim().isEmpty()) {
            // Locale.US keeps a dot as the decimal separator, and values are rounded to four
            // places, so lat 39.90872 with lng 116.39751 gives "39.9087, 116.3975".
            title = String.format(Locale.US, "%.4f, %.4f", lat, lng);
        } else {
            title = title.trim();
        }
        try {
            ContentValues values = new ContentValues();
            values.put("label", title);
            values.put("lng_wgs84", String.valueOf(lng));
            values.put("lat_wgs84", String.valueOf(lat));
            values.put("created_at", System.currentTimeMillis() / 1000);
            values.put("lng_custom", Double.toString(lng));
            values.put("lat_custom", Double.toString(lat));
            SavedPlaceDatabase.save(placeDb, values);
        } catch (Exception e) {
            Logger.log("PlaceStore: save place failed");
        }
    }

    public void renamePlace(int placeId, String newLabel) {
        if (placeDb == null || !placeDb.isOpen()) return;
        try {
            // The id is handed over as a string.
            SavedPlaceDatabase.updateLabel(placeDb, Integer.toString(placeId), newLabel);
        } catch (Exception e) {
            Logger.log("PlaceStore: rename failed");
        }
    }

    public void deletePlace(int placeId) {
        if (placeDb == null || !placeDb.isOpen()) return;
        try {
            SavedPlaceDatabase.deleteById(placeDb, placeId);
        } catch (Exception e) {
            Logger.log("PlaceStore: delete failed");
        }
    }

    public void clearPlaces() {
        if (placeDb == null || !placeDb.isOpen()) return;
        try {
            // A null where-clause deletes every saved place.
            placeDb.delete("saved_place", null, null);
        } catch (Exception e) {
            Logger.log("PlaceStore: wipe failed");
        }
    }

    // Deletes saved places created more than keepDays days ago.
    public void prunePlaces(double keepDays) {
        if (placeDb == null || !placeDb.isOpen()) return;
        // Fractional days are allowed: 1.5 days gives 129600 seconds, and the cast truncates any
        // fraction of a second.
        long cutoffSeconds = (long) (keepDays * 24d * 60d * 60d);
        try {
            long cutoffTs = System.currentTimeMillis() / 1000 - cutoffSeconds;
            // Only rows strictly older than the cutoff are deleted, so with keepDays 0 rows
            // created in the current second remain.
            placeDb.delete("saved_place",
                    "created_at < ?",
                    new String[]{Long.toString(cutoffTs)});
        } catch (Exception e) {
            Logger.log("PlaceStore: prune failed");
        }
    }
}
