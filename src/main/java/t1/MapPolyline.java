/*
 * Mutable line settings with defaults of colour 0xff0000ff and width 5. setPoints copies the list
 * it is given, so later edits to the caller's list are not drawn, while getPoints hands back the
 * internal list itself.
 */
package t1;

import java.util.ArrayList;
import java.util.List;

/** A line through points of the map; like PointOverlay, added again to show a change. */
public class MapPolyline {
	private int color = 0xff0000ff;
	private int width = 5;
	private List<LatLng> points = new ArrayList<LatLng>();

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	/** Pixels. */
	public void setWidth(int width) {
		this.width = width;
	}

	public int getWidth() {
		return width;
	}

	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<LatLng>(points);
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
