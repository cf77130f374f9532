/*
 * Mutable description of one map icon: position, drawable resource, style, bubble text and an
 * optional tap listener, with style starting at PointStyle.defaultStyle. It has no equals or
 * hashCode, so the map tracks each instance by identity: keep the same object to move it, since a
 * new one draws a second icon. id and index are strings carried for the caller;
 * CoordinateConverter never reads them.
 */
package t1;

/**
 * An icon at a point of the map. Its values are read when it is handed to
 * CoordinateConverter.addOverlay, so a moved or re-iconed overlay is added again to show the change.
 */
public class PointOverlay {

	public interface MarkerClickListener {
		void onMarkerClick(PointOverlay overlay);
	}

	private String id;
	private String index;
	private String description;
	private PointStyle style = PointStyle.defaultStyle;
	private LatLng position;
	private int icon;
	private MarkerClickListener onMarkerClickListener;

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public String getIndex() {
		return index;
	}

	/** The text of this overlay's info window. */
	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setStyle(PointStyle style) {
		this.style = style;
	}

	public PointStyle getStyle() {
		return style;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	/** A drawable resource id. */
	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getIcon() {
		return icon;
	}

	public void setOnMarkerClickListener(MarkerClickListener listener) {
		this.onMarkerClickListener = listener;
	}

	/**
	 * Package-private: only t1 code, where the map handles taps, reads it.
	 */
	MarkerClickListener getOnMarkerClickListener() {
		return onMarkerClickListener;
	}
}
