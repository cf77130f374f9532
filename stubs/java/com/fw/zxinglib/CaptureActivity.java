// Stand-in for the scanner library's com.fw.zxinglib.CaptureActivity (a camera screen; the device
// camera cannot be had here). Instead of a camera it takes one frame from the image file
// <app files dir>/camera_frame (Context.getFilesDir()), which a run or a test writes:
// either a binary greyscale PGM ("P5", maxval 255, the camera's luminance plane) or any image
// BitmapFactory reads (PNG, JPEG). The frame is decoded with zxing core; a code found finishes
// with RESULT_OK and the text in extra "result", otherwise with RESULT_CANCELED.
package com.fw.zxinglib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class CaptureActivity extends Activity {
    public static final String FRAME_FILE = "camera_frame";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = null;
        try {
            LuminanceSource source = readFrame(new File(getFilesDir(), FRAME_FILE));
            if (source != null) {
                Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
                text = result.getText();
            }
        } catch (Exception e) {
            text = null;
        }
        if (text != null) {
            Intent data = new Intent();
            data.putExtra("result", text);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static LuminanceSource readFrame(File file) throws Exception {
        if (!file.isFile()) {
            return null;
        }
        byte[] bytes;
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            bytes = out.toByteArray();
        } finally {
            in.close();
        }
        if (bytes.length > 2 && bytes[0] == 'P' && bytes[1] == '5') {
            // header: "P5" width height maxval, separated by whitespace, then one byte per pixel
            int[] header = new int[3];
            int pos = 2;
            for (int i = 0; i < 3; i++) {
                while (Character.isWhitespace(bytes[pos])) pos++;
                int v = 0;
                while (Character.isDigit(bytes[pos])) v = v * 10 + (bytes[pos++] - '0');
                header[i] = v;
            }
            pos++;
            int width = header[0], height = header[1];
            byte[] pixels = new byte[width * height];
            System.arraycopy(bytes, pos, pixels, 0, pixels.length);
            return new PlanarYUVLuminanceSource(pixels, width, height, 0, 0, width, height, false);
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            return null;
        }
        int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), argb);
    }
}
