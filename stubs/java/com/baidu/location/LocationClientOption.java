// Stand-in for the Baidu location SDK (a device location service that cannot be had here): only the members this app calls.
package com.baidu.location;

public class LocationClientOption {
    /**
     * Never read by LocationClient here, so true switches on no GPS, unlike the SDK.
     */
    boolean openGps;
    String coorType;
    int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** Milliseconds between fixes; below 1000 means one fix per start(). */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
