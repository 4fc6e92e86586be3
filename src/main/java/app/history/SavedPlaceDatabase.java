/*
 * Stores saved places in one SQLite table keyed in practice by the WGS84 longitude and latitude
 * strings, with static helpers that each take an already open database. save replaces any row with
 * the same coordinate pair but carries over its favorite flag, loadAll rebuilds SavedPlace objects
 * with favorites first and then newest, and the remaining helpers patch or remove a single row by
 * id. Failures are logged rather than thrown, so callers get no signal beyond missing data.
 */
package app.history;

import app.logging.Logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SavedPlaceDatabase extends SQLiteOpenHelper {
	public SavedPlaceDatabase(Context context) {
		// Raising this version number triggers onUpgrade, which discards all stored places.
		super(context, "HistoryLocation.db", null, 3);
	}
	
	/**
	 * keys must be ordered longitude then latitude to match the placeholders; matching is exact
	 * text, so "31.23" and "31.230" count as different places. No row or any error yields false.
	 */
	private static boolean isFavorite(SQLiteDatabase database, String[] keys) {
		Cursor cursor = null;
		boolean favorite = false;
		try {
			cursor = database.query("saved_place", new String[]{"favorite"}, "lng_wgs84 = ? AND lat_wgs84 = ?", keys, null, null, null);
			if (cursor.moveToFirst() == true) {
				if (cursor.getInt(0) == 1) favorite = true;
			}
		} catch (Exception exception) {
			favorite = false; // fall-back
		} finally {
			if (cursor != null) cursor.close();
		}
	
		return favorite;
	}
	
	/**
	 * Both coordinate values are required because they form the lookup key; other columns marked
	 * NOT NULL in onCreate must also be supplied for the insert to store a row.
	 */
	public static void save(SQLiteDatabase database, ContentValues values) {
		if (database == null || values == null) return;
		
		String lng_wgs84 = values.getAsString("lng_wgs84");
		String lat_wgs84 = values.getAsString("lat_wgs84");
		if (lng_wgs84 == null || lat_wgs84 == null) {
			Logger.error("db: write failed");
			return;
		}
		
		String[] keys = new String[] { lng_wgs84, lat_wgs84 };
		
		// The favorite lookup, delete and insert run in one transaction so a re-saved place keeps
		// its flag and is never left duplicated.
		database.beginTransaction();
		try {
			// Overwrites any favorite value the caller put in values, and writes into the caller's
			// ContentValues object; a new coordinate pair gets 0.
			values.put("favorite", isFavorite(database, keys) ? 1 : 0);
			// Deleting and reinserting gives the place a fresh id, so its position in loadAll
			// follows the new created_at.
			database.delete("saved_place", "lng_wgs84 = ? AND lat_wgs84 = ?", keys);
			database.insert("saved_place", null, values);
			database.setTransactionSuccessful();
		} catch (Exception exception) {
			Logger.error("db: write failed");
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Returns an empty list for a null or closed database, and on a query error returns whatever
	 * rows were read before it.
	 */
	public static List<SavedPlace> loadAll(SQLiteDatabase database) {
		List<SavedPlace> places = new ArrayList<>();
		if (database == null || database.isOpen() == false) return places;
		
		Cursor cursor = null;
		try {
			// Favorites sort first, then each group from newest created_at to oldest.
			cursor = database.query("saved_place", null, "id > ?", new String[]{"0"}, null, null, "favorite DESC, created_at DESC", null);
			int index_id = cursor.getColumnIndex("id");
			int index_label = cursor.getColumnIndex("label");
			int index_lng_wgs84 = cursor.getColumnIndex("lng_wgs84");
			int index_lat_wgs84 = cursor.getColumnIndex("lat_wgs84");
			int index_created_at = cursor.getColumnIndex("created_at");
			int index_lng_custom = cursor.getColumnIndex("lng_custom");
			int index_lat_custom = cursor.getColumnIndex("lat_custom");
			// getColumnIndex gives -1 for an absent column, which is why favorite is range-checked
			// before being read.
			int index_favorite = cursor.getColumnIndex("favorite");

			while (cursor.moveToNext() == true) {
				SavedPlace place = new SavedPlace();
				place.id = cursor.getInt(index_id);
				place.label = cursor.getString(index_label);
				place.lngWgs84 = cursor.getString(index_lng_wgs84);
				place.latWgs84 = cursor.getString(index_lat_wgs84);
				place.createdAt = cursor.getLong(index_created_at);
				place.lngCustom = cursor.getString(index_lng_custom);
				place.latCustom = cursor.getString(index_lat_custom);
				place.favorite = index_favorite >= 0 && cursor.getInt(index_favorite) == 1;
				// A blank or whitespace-only label is replaced by the six-decimal coordinate pair
				// so every entry has display text.
				if (place.label == null || place.label.trim().isEmpty()) place.label = place.getCompactCoordinates();
				places.add(place);
			}
		} catch (Exception exception) {
			Logger.error("DATABASE: query all error");
		} finally {
			if (cursor != null) cursor.close();
		}
		
		return places;
	}
	
	/**
	 * The id arrives as text here, unlike deleteById and setFavorite, and is bound as the
	 * placeholder value.
	 */
	public static void updateLabel(SQLiteDatabase database, String saved_id, String label) {
		if (database == null) return;
		
		try {
			ContentValues values = new ContentValues();
			values.put("label", label);
			database.update("saved_place", values, "id = ?", new String[] { saved_id });
		} catch (Exception exception) {
			Logger.error("db: patch failed");
		}
	}
	
	public static void deleteById(SQLiteDatabase database, int saved_id) {
		if (database == null) return;
		
		try {
			database.delete("saved_place", "id = ?", new String[] { Integer.toString(saved_id) });
		} catch (Exception exception) {
			Logger.error("DATABASE: delete one error");
		}
	}
	
	public static void setFavorite(SQLiteDatabase database, int saved_id, boolean favorite) {
		if (database == null) return;
		
		try {
			ContentValues values = new ContentValues();
			values.put("favorite", favorite ? 1 : 0);
			database.update("saved_place", values, "id = ?", new String[] { Integer.toString(saved_id) });
		} catch (Exception exception) {
			Logger.error("DATABASE: set favorite error");
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Custom coordinate columns are NOT NULL, so every saved place must carry them; favorite
		// defaults to 0.
		database.execSQL("CREATE TABLE IF NOT EXISTS saved_place (id INTEGER PRIMARY KEY AUTOINCREMENT, label TEXT, lng_wgs84 TEXT NOT NULL, lat_wgs84 TEXT NOT NULL, created_at INTEGER NOT NULL, lng_custom TEXT NOT NULL, lat_custom TEXT NOT NULL, favorite INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS saved_place");
		onCreate(database);
	}
}
