// Stand-in for the Baidu map SDK (a map renderer that cannot be had here): only the members this app calls.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;
    private static CoordType coordType = CoordType.BD09LL;

    public static void initialize(Context c) {
        if (c == null) {
            throw new com.baidu.mapapi.common.BaiduMapSDKException("context is null");
        }
        context = c.getApplicationContext() != null ? c.getApplicationContext() : c;
    }

    public static void setCoordType(CoordType type) {
        coordType = type;
    }

    public static CoordType getCoordType() {
        return coordType;
    }
}
