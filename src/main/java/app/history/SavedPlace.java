/*
 * Models one saved place that holds WGS84 and custom coordinate strings, and renders the WGS84
 * pair at two precisions for display and search. Each coordinate goes through formatCoordinate,
 * which rounds when it can parse the text and otherwise returns it unchanged. matchesQuery reuses
 * both renderings, so a place is found by label text or by any part of either coordinate string.
 */
package app.history;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SavedPlace {
	/**
	 * Rounds half-up to the given scale and prints without exponent, e.g. "31.2304167" at scale 6
	 * gives "31.230417"; null makes parseDouble throw, so it yields "", and unparsable text is
	 * returned as is.
	 */
	private static String formatCoordinate(String coord, int scale) {
		try {
			return BigDecimal.valueOf(Double.parseDouble(coord)).setScale(scale, RoundingMode.HALF_UP).toPlainString();
		} catch (Exception exception) {
			return coord == null ? "" : coord;
		}
	}
	
	public long createdAt;
	public boolean favorite;
	public String label;
	public String latCustom;
	public String latWgs84;
	public String lngCustom;
	public String lngWgs84;
	public int id;
	
	public String getCompactCoordinates() {
		return formatCoordinate(this.latWgs84, 6) + ", " + formatCoordinate(this.lngWgs84, 6);
	}
	
	public String getCoordinates() {
		return formatCoordinate(this.latWgs84, 11) + ", " + formatCoordinate(this.lngWgs84, 11);
	}
	
	/**
	 * An empty or null query matches every place; only the label is compared case-insensitively,
	 * since the coordinate strings hold digits and punctuation.
	 */
	public boolean matchesQuery(String query) {
		if (query == null || query.isEmpty() == true) return true;
		String lower = query.toLowerCase();
		if (this.label != null && this.label.toLowerCase().contains(lower) == true) return true;
		
		String compactCoordinates = this.getCompactCoordinates();
		if (compactCoordinates.contains(lower) == true) return true;
		
		String coordinates = this.getCoordinates();
		if (coordinates.contains(lower) == true) return true;
		return false;
	}
}
