// Stand-in for the Baidu map SDK offline-map manager (a map SDK that cannot be had here): only the members this app calls.
package com.baidu.mapapi.map.offline;

/** A city whose offline map can be downloaded; size in bytes. */
public class MKOLSearchRecord {
    public int cityID;
    public String cityName;
    public int size;

    MKOLSearchRecord(int cityID, String cityName, int size) {
        this.cityID = cityID;
        this.cityName = cityName;
        this.size = size;
    }
}
