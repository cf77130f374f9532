/*
 * Immutable: all four values are final and set only by the package-private constructor, so outside
 * t1 points come from CoordinateConverter.toLatLng or from the map's own status and fixes.
 */
package t1;

/**
 * A point as the map shows it (getLatitude/getLongitude), with the value in the frame the server
 * uses (getRawLatitude/getRawLongitude), which is what is sent back to it.
 */
public class LatLng {
	private final double latitude;
	private final double longitude;
	private final double rawLatitude;
	private final double rawLongitude;

	LatLng(double latitude, double longitude, double rawLatitude,
			double rawLongitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.rawLatitude = rawLatitude;
		this.rawLongitude = rawLongitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getRawLatitude() {
		return rawLatitude;
	}

	public double getRawLongitude() {
		return rawLongitude;
	}
}
