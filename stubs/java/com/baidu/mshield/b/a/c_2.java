// Stand-in for an internal class of Baidu's mobile-security SDK (not to be had here), written only from
// the calls of com.baidu.xclient.gdid.g.b_2.
// Key derivation: the 16-byte MD5 of the key bytes (an AES-128 key).
package com.baidu.mshield.b.a;

import java.security.MessageDigest;

public class c_2 {
    public static byte[] a(byte[] input) throws Exception {
        return MessageDigest.getInstance("MD5").digest(input);
    }
}
