/*
 * Turns an encoded base address into the prefix of signed request URLs and encrypts payloads with
 * a key that callers pass in. The constructor copies the Base64 text from f_2.a into b. On first
 * use, a() calls b(), which decodes and decrypts that text into the static field a, shared by
 * every instance. a(path, skey) puts the cached prefix before path segments and a signature over
 * appId, timestamp and secret from d_2.
 */
package com.baidu.xclient.gdid.g;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.baidu.mshield.b.a.c_2;
import com.baidu.mshield.b.f.a_2;
import com.baidu.mshield.b.f.e;
import com.baidu.xclient.gdid.d_2;
import com.baidu.xclient.gdid.f_2;

/**
 * 负责解码GDID并构建请求地址。
 */
public class b_2 {
    /**
     * Base64 text copied from f_2.a in the constructor; b() decodes and decrypts it into the
     * static a.
     */
    public String b;


    public b_2(@SuppressWarnings("unused")
    final Context context) {
        b = f_2.a;
    }

    /**
     * Builds a new instance on every call, so nothing is cached here; the decoded prefix is kept
     * in the static a instead.
     */
    public static synchronized b_2 a(final Context context) {
        return new b_2(context);
    }

    /**
     * Static, so the first b() that succeeds on any instance fills it for all of them.
     */
    public static String a;

    /**
     * Decodes lazily, only while a is null or empty. If b() fails, a stays empty, this returns
     * null or "", and the next call tries again.
     */
    public final String a() {
        if (TextUtils.isEmpty(a)) {
            b();
        }
        return a;
    }

    /**
     * 用来获取生成的URL地址
     * 
     * @param path
     *            Path 地址
     * @return URL 生成的URL地址
     */
    public String a(final String path, final String skey) {
        final String appId = d_2.c;
        final String secKey = d_2.d;
        // Both credentials from d_2 are needed for the signature, so without either one no URL is
        // built and the caller gets "".
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(secKey)) {
            return "";
        }

        // Seconds rather than milliseconds. The same value goes into both the signature and the
        // path, so the two agree.
        final long timestamp = System.currentTimeMillis() / 1000;
        final StringBuilder sb = new StringBuilder();
        String signature = "";

        // If signing throws, signature stays "" and the URL is still built with an empty last
        // segment.
        try {
            signature = a(appId, secKey, timestamp);
        } catch (Throwable e) {
            com.baidu.xclient.gdid.k.d_2.a(e);
        }

        // For example, with prefix P, path "dev/", appId "app", timestamp 100 and skey "k", this
        // gives P + "dev/250/app/100/" + signature + "?skey=k".
        sb.append(a()).append(path).append(250).append("/").append(appId)
                .append("/").append(timestamp).append("/").append(signature)
                .append("?skey=").append(skey);

        return sb.toString();
    }

    /**
     * 构建确认信息
     */
    public String a(final String appid, final String key,
            final long timestamp) {
        final StringBuilder sb = new StringBuilder();
        // The three values are joined with no separators: "app", 100 and "k" give "app100k". That
        // text goes to e.a, and "" is returned if e.a throws.
        sb.append(appid).append(timestamp).append(key);

        String signature;
        try {
            signature = e.a(sb.toString());
        } catch (Throwable e1) {
            signature = "";
            com.baidu.xclient.gdid.k.d_2.a(e1);
        }

        return signature;
    }

    public final void b() {

        try {
            // Decodes the Base64 text, then decrypts it with the 16-byte value from a_2.a(16). Any
            // failure is logged and leaves a as it was.
            final byte[] ee = Base64.decode(b, Base64.DEFAULT);
            final byte[] salt = a_2.a(16);
            final byte[] decGdid = com.baidu.mshield.b.f.d_2.a(ee, salt);
            a = new String(decGdid);
        } catch (Throwable e) {
            com.baidu.xclient.gdid.k.d_2.a(e);
        }

    }

    /**
     * 加密数据
     * 
     * @param ad
     *            原数据
     * @return byte[] 加密后的数据
     */
    public byte[] a(final byte[] ad, final String key) {
        byte[] keyBytes = null;
        try {
            // If this conversion throws, keyBytes stays null and is still passed to d_2.b.
            keyBytes = c_2.a(key.getBytes("utf-8"));
        } catch (Throwable e) {
            com.baidu.xclient.gdid.k.d_2.a(e);
        }
        return com.baidu.mshield.b.f.d_2.b(keyBytes, ad);
    }
}
