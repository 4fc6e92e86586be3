/*
 * Keeps a search history table in SQLite where each keyword appears at most once. save deletes any
 * earlier row with the same keyword and inserts the new one inside a single transaction, so
 * repeating a search moves it to a new row with a fresh id. The coordinate columns are nullable,
 * so entries may or may not carry a location.
 */
package app.history;

import app.logging.Logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SearchHistoryDatabase extends SQLiteOpenHelper {
	public SearchHistoryDatabase(Context context) {
		super(context, "HistorySearch.db", null, 2);
	}
	
	public static void save(SQLiteDatabase database, ContentValues values) {
		if (database == null || values == null) return;

		// get returns an Object, so the keyword is later turned into text with toString for the
		// delete placeholder.
		Object keyword = values.get("keyword");
		if (keyword == null) {
			Logger.error("db: write failed");
			return;
		}
		
		database.beginTransaction();
		try {
			// Keyword matching is exact and case-sensitive, so "Cafe" and "cafe" are kept as
			// separate entries.
			database.delete("search_history", "keyword = ?", new String[]{ keyword.toString() });
			database.insert("search_history", null, values);
			database.setTransactionSuccessful();
		} catch (Exception exception) {
			Logger.error("db: write failed");
		} finally {
			database.endTransaction();
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE IF NOT EXISTS search_history (id INTEGER PRIMARY KEY AUTOINCREMENT, keyword TEXT NOT NULL, description TEXT, created_at INTEGER NOT NULL, kind INTEGER NOT NULL, lng_wgs84 TEXT, lat_wgs84 TEXT, lng_custom TEXT, lat_custom TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS search_history");
		onCreate(database);
	}
}
