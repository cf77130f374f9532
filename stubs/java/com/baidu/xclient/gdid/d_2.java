// Stand-in for an internal class of a Baidu device-id SDK (not to be had here), written only from
// the calls of com.baidu.xclient.gdid.g.b_2.
// Config values: the app id (c) and secret key (d) that the SDK's start-up sets; none until set.
package com.baidu.xclient.gdid;

public class d_2 {
    public static String c;
    public static String d;
}
