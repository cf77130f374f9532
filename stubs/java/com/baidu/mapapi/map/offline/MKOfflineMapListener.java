// Stand-in for the Baidu map SDK offline-map manager (a map SDK that cannot be had here): only the members this app calls.
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {
    /** type 0: a download made progress or changed state, state is the city id. */
    void onGetOfflineMapState(int type, int state);
}
