/*
 * Nested callback interfaces only; CoordinateConverter holds one of each, a new setter call
 * replaces the old one, and null turns that callback off.
 */
package t1;

/** The callbacks of CoordinateConverter. */
public class MapListeners {

	/** The map has been created and shown. */
	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	/** The camera moved or zoomed; the new status, corners included. */
	public interface OnMapStatusChangedListener {
		void onMapStatusChanged(MapStatus mapStatus);
	}

	/** A new fix of this phone's position (only while my-location is enabled). */
	public interface OnMyLocationListener {
		void onMyLocationChanged(LatLng location);
	}
}
