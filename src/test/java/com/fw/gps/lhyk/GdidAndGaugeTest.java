/*
 * Checks three things without any server: the URL signature and payload sealing of the b_2 client,
 * its signature order and empty results, and CircleBar's animated sweep. Values are set through
 * the static d_2.c and d_2.d and cleared after each test, so one test's values cannot reach the
 * next. The expected values are worked out here with MD5 and AES from the JDK, and CircleBar's
 * private sweepAngle is read by reflection after the animation is advanced.
 */
package com.fw.gps.lhyk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.baidu.xclient.gdid.d_2;
import com.baidu.xclient.gdid.g.b_2;
import com.fw.gps.lhyk.widget.CircleBar;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The GDID client's signed URL and payload encryption, b_2's signature rule, CircleBar's sweep. */
@RunWith(RobolectricTestRunner.class)
public class GdidAndGaugeTest {

    /**
     * d_2.c and d_2.d are static, so leaving them set would change what the next test's client
     * returns.
     */
    @After
    public void clearConfig() {
        d_2.c = null;
        d_2.d = null;
    }

    static String md5Hex(String s) throws Exception {
        // The BigInteger is formatted to 32 hex digits, so leading zero bytes of the digest are
        // kept.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("utf-8"))));
    }

    @Test
    public void signedUrlAndEncryptedPayload() throws Exception {
        d_2.c = "app42";
        d_2.d = "s3cret";
        b_2 client = b_2.a(RuntimeEnvironment.getApplication());
        long before = System.currentTimeMillis() / 1000;
        // The test expects the path, the value 250, d_2.c, a seconds timestamp and a 32-digit hex
        // signature, followed by the skey query.
        String url = client.a("gdid/", "sk1");
        Matcher m = Pattern.compile("gdid/250/app42/(\\d+)/([0-9a-f]{32})\\?skey=sk1").matcher(url);
        assertTrue(url, m.matches());
        long ts = Long.parseLong(m.group(1));
        // The timestamp must fall between the readings taken before and after the call, in whole
        // seconds.
        assertTrue(ts >= before && ts <= System.currentTimeMillis() / 1000);
        // The signature is MD5 of d_2.c, then the timestamp, then d_2.d, joined with no
        // separators.
        assertEquals(md5Hex("app42" + ts + "s3cret"), m.group(2));

        byte[] payload = "{\"imei\":\"358899050000101\"}".getBytes("utf-8");
        byte[] sealed = client.a(payload, "k1");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The expected layout is a 16-byte IV followed by AES-CBC ciphertext, under a key that is
        // the 16-byte MD5 digest of "k1".
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest("k1".getBytes("utf-8")), "AES"),
                new IvParameterSpec(Arrays.copyOf(sealed, 16)));
        // Decrypting only the bytes after the IV must give back the exact payload.
        assertArrayEquals(payload, cipher.doFinal(Arrays.copyOfRange(sealed, 16, sealed.length)));
    }

    @Test
    public void signatureOrderAndMissingConfig() throws Exception {
        b_2 client = b_2.a(RuntimeEnvironment.getApplication());
        // The signature joins the first argument, then the number, then the key: MD5 of "x42k".
        assertEquals(md5Hex("x42k"), client.a("x", "k", 42L));
        // With d_2.c and d_2.d both unset the URL is empty.
        assertEquals("", client.a("gdid/", "sk1"));
        d_2.c = "app42";
        // Setting d_2.c alone is not enough; an empty URL is still expected.
        assertEquals("", client.a("gdid/", "sk1"));
    }

    static float sweepAt(CircleBar bar, long millis) throws Exception {
        // Running the animation up to the given time is what writes the new value into sweepAngle.
        bar.getAnimation().getTransformation(millis, new Transformation());
        Field f = CircleBar.class.getDeclaredField("sweepAngle");
        f.setAccessible(true);
        return f.getFloat(bar);
    }

    @Test
    public void gaugeSweepsItsShareOfTheMaximum() throws Exception {
        CircleBar bar = new CircleBar(RuntimeEnvironment.getApplication());
        // The bar is given a fixed 500 by 500 size before it is animated.
        bar.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        bar.setMaxNum(16f);
        bar.animateTo(12f, 1000);
        Animation animation = bar.getAnimation();
        // A linear interpolator makes the sweep grow in step with time, so halfway through gives
        // half the angle.
        animation.setInterpolator(t -> t);
        assertEquals(0f, sweepAt(bar, 0), 0.01f);
        // 12 of 16 is 0.75 of 360, so 270 degrees in the end and 135 degrees at 500 of 1000 ms.
        assertEquals(135f, sweepAt(bar, 500), 0.01f);
        assertEquals(270f, sweepAt(bar, 1000), 0.01f);
    }
}
