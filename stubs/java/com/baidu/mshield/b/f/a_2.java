// Stand-in for an internal class of Baidu's mobile-security SDK (not to be had here), written only from
// the calls of com.baidu.xclient.gdid.g.b_2.
// Byte source: n bytes from a SecureRandom.
package com.baidu.mshield.b.f;

import java.security.SecureRandom;

public class a_2 {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] a(int n) {
        byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
