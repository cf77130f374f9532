/*
 * A closed set of five immutable styles, since the constructor is private; CoordinateConverter
 * reads the package-private fields when it first creates a marker. For example PRIMARY, (0.5, 1.0,
 * 12), stands the icon's bottom centre on the point and draws it above SECONDARY at 11,
 * defaultStyle and MARKER at 10, and TRAIL at 9.
 */
package t1;

/**
 * How a PointOverlay's icon sits on its point (anchor as a fraction of the icon, 0.5/1 = bottom
 * centre) and which icons lie on top (higher zIndex).
 */
public class PointStyle {
	/** A centred icon, such as a direction arrow. */
	public static final PointStyle defaultStyle = new PointStyle(0.5f, 0.5f, 10);
	/** A pin standing on its point, over the other points (start, end, stops). */
	public static final PointStyle PRIMARY = new PointStyle(0.5f, 1.0f, 12);
	/** A centred icon under the primary ones (way points, the moving position). */
	public static final PointStyle SECONDARY = new PointStyle(0.5f, 0.5f, 11);
	/** A pin standing on its point. */
	public static final PointStyle MARKER = new PointStyle(0.5f, 1.0f, 10);
	/** A small centred dot under everything else (past positions). */
	public static final PointStyle TRAIL = new PointStyle(0.5f, 0.5f, 9);

	final float anchorX;
	final float anchorY;
	final int zIndex;

	private PointStyle(float anchorX, float anchorY, int zIndex) {
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.zIndex = zIndex;
	}
}
