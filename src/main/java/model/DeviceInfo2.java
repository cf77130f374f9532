/*
 * Plain data holder with public fields and no methods; whoever builds it from a reply sets each
 * field, and anything left unset keeps Java's default of 0, null or false. That includes battery,
 * which reads 0 rather than -1 unless the filler sets -1 itself.
 */
package model;

/**
 * One position of a device as the map screens show it: a GetTracking reply (DeviceTracking,
 * DeviceTrackingG, DeviceZonePoint, Home) or a history point (DeviceHistoryView).
 */
public class DeviceInfo2 {
	public int id;
	public String name;
	public String positionTime;
	/**
	 * Held as text, unlike isStop, which is a boolean.
	 */
	public String isSOS;
	public double lat;
	public double lng;
	/** Heading in degrees, as the server sends it. */
	public String course;
	public double speed;
	public boolean isStop;
	/** Stop duration in minutes ("stm"). */
	public String stopTime;
	/** Fix source: 0 LBS, 1 GPS, 2 WIFI. */
	public int isGPS;
	/** The part of the status text after its first dash. */
	public String statusText;
	/** "status2" of the reply. */
	public int status;
	public String work;
	/** Original (unconverted) position, used for external navigation. */
	public double olat;
	public double olng;
	/** Battery percent, -1 when the reply has none. */
	public int battery;
	/** Icon type of a history point: 1 moving, 2 stopped. */
	public int markerType;
	/** Distance in metres from the first history point. */
	public double mileage;
}
