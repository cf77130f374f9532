/*
 * Plain data holder with no parsing or checks, so lat, lng and radius carry whatever text the
 * reply held, and an unset isAlarm reads 0.
 */
package model;

/**
 * One geofence of a device as GetGeofence lists it (DeviceZone). Position and radius are kept as
 * the server's strings and handed on as such to DeviceZonePoint and SaveGeofence2.
 */
public class Geofence {
	public int id;
	public String name;
	public String lat;
	public String lng;
	public String radius;
	public String createTime;
	public String address;
	/** 1 when the fence raises an alarm on leaving. */
	public int isAlarm;
}
