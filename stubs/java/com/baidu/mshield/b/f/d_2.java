// Stand-in for an internal class of Baidu's mobile-security SDK (not to be had here), written only from
// the calls of com.baidu.xclient.gdid.g.b_2.
// Payload encryption: b(key, data) is AES-128/CBC/PKCS5 with a fresh 16-byte IV from a_2 written
// before the ciphertext; null when it cannot encrypt (e.g. no key).
// a(data, key) is where the SDK decodes the string it hides (com.baidu.xclient.gdid.f_2.a). That
// decoder is deliberately not written: it yields no bytes, so b_2 keeps no decoded base.
package com.baidu.mshield.b.f;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class d_2 {
    public static byte[] a(byte[] data, byte[] key) {
        return new byte[0];
    }

    public static byte[] b(byte[] key, byte[] data) {
        try {
            byte[] iv = a_2.a(16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] enc = cipher.doFinal(data);
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return out;
        } catch (Exception e) {
            com.baidu.xclient.gdid.k.d_2.a(e);
            return null;
        }
    }
}
