/*
 * Plain data holder with no methods; read starts false and every string starts null until a list
 * screen fills it.
 */
package model;

/**
 * One alarm row of GetWarnList2022, as Message and DeviceMessage list it. lat and lng hold the
 * reply's olat and olng as text; an empty or zero lat means the alarm has no position to show.
 */
public class WarnInfo {
    public int id;
    public String createDate;
    public String deviceDate;
    public String lat;
    public String lng;
    public String name;
    public String warn;
    public boolean read;
}
