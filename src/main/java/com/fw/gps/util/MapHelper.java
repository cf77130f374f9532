/*
 * Sets the coordinate conversion from the saved map type once at start-up.
 */
package com.fw.gps.util;

import t1.CoordinateConverter;

/**
 * Map set-up at start-up.
 */
public class MapHelper {

	/**
	 * Sets the map's frame from the stored map type, as Login does after signing in: 2 is the
	 * Baidu map, 1 the Google map; any other value leaves the default (Baidu).
	 */
	public static void init(android.app.Application application) {
		int mapType = AppSettings.getInstance(application).getMapType();

		// There is no default branch: any other stored value leaves CoordinateConverter as it was.
		switch (mapType) {

		case 2:
			CoordinateConverter.setConversion(1, 1);
			break;

		case 1:
			CoordinateConverter.setConversion(2, 1);
			break;
		}
	}
}
