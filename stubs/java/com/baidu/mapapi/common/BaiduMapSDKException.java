// Stand-in for the Baidu map SDK (a map renderer that cannot be had here): only the members this app calls.
package com.baidu.mapapi.common;

public class BaiduMapSDKException extends RuntimeException {
    public BaiduMapSDKException(String message) {
        super(message);
    }
}
