// Stand-in for an internal class of a Baidu device-id SDK (not to be had here), written only from
// the calls of com.baidu.xclient.gdid.g.b_2.
// Error log.
package com.baidu.xclient.gdid.k;

import android.util.Log;

public class d_2 {
    public static void a(Throwable t) {
        Log.w("gdid", "error", t);
    }
}
