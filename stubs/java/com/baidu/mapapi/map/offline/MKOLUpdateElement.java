// Stand-in for the Baidu map SDK offline-map manager (a map SDK that cannot be had here): only the members this app calls.
package com.baidu.mapapi.map.offline;

/** A city's local offline map: status 1 downloading, 3 paused, 4 finished; ratio in percent. */
public class MKOLUpdateElement {
    public static final int DOWNLOADING = 1;
    public static final int SUSPENDED = 3;
    public static final int FINISHED = 4;

    public int cityID;
    public String cityName;
    public int ratio;
    public int status;
    public boolean update;
}
