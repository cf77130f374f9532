// Stand-in for an internal class of a Baidu device-id SDK (not to be had here), written only from
// the calls of com.baidu.xclient.gdid.g.b_2.
// The SDK keeps a hidden (encoded) string here. It is not reproduced and no plain text stands in
// for it: the field is empty.
package com.baidu.xclient.gdid;

public class f_2 {
    public static String a = "";
}
