// Stand-in for an internal class of Baidu's mobile-security SDK (not to be had here), written only from
// the calls of com.baidu.xclient.gdid.g.b_2.
// Digest: the request signature text, the lowercase hex MD5 of the UTF-8 input.
package com.baidu.mshield.b.f;

import java.security.MessageDigest;

public class e {
    public static String a(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("utf-8"));
        StringBuilder sb = new StringBuilder();
        for (byte x : d) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }
}
