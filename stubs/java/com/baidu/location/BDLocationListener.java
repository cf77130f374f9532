// Stand-in for the Baidu location SDK (a device location service that cannot be had here): only the members this app calls.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
