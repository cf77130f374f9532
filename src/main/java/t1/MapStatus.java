/*
 * Mutable camera value where zoomSet, not the zoom value, tells a chosen zoom from the default 0.
 * setZoom raises the flag, and the package constructor used for map reads goes through setZoom, so
 * a read status always has a zoom. The centre may be null on a hand-built status, and both corners
 * stay null unless the map built it.
 */
package t1;

/**
 * A camera position: centre and zoom. A status built by the caller may leave the zoom unset, and
 * the map then keeps its current zoom. A status read from the map also carries two opposite
 * corners of the visible region: getBounds() (north-east) and getOppositeCorner() (south-west).
 */
public class MapStatus {
	private LatLng center;
	private float zoom;
	private boolean zoomSet;
	private LatLng bounds;
	private LatLng oppositeCorner;

	public MapStatus() {
	}

	MapStatus(LatLng center, float zoom, LatLng bounds, LatLng oppositeCorner) {
		this.center = center;
		setZoom(zoom);
		this.bounds = bounds;
		this.oppositeCorner = oppositeCorner;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public LatLng getCenter() {
		return center;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
		zoomSet = true;
	}

	public float getZoom() {
		return zoom;
	}

	boolean hasZoom() {
		return zoomSet;
	}

	public LatLng getBounds() {
		return bounds;
	}

	public LatLng getOppositeCorner() {
		return oppositeCorner;
	}
}
