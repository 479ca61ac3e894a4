// Stand-in written for this project for the GaussianBlur library
// (com.vansuita.gaussianblur.GaussianBlur): a builder that shrinks a bitmap so its longer side is
// at most size(), then blurs it in plain Java. The Gaussian is approximated by three box-blur
// passes, each horizontal then vertical, with box radius about radius/3 (at least 1). render
// returns a new mutable ARGB_8888 bitmap and leaves the input untouched; render(null) throws
// NullPointerException.
package com.vansuita.gaussianblur;

import android.content.Context;
import android.graphics.Bitmap;

public final class GaussianBlur {

    private float maxSide; // 0: keep the input's size
    private int radius = 1;

    private GaussianBlur() {
    }

    public static GaussianBlur with(Context context) {
        return new GaussianBlur();
    }

    /** Largest side of the result, in pixels; larger inputs are scaled down to it. */
    public GaussianBlur size(float maxSide) {
        this.maxSide = maxSide;
        return this;
    }

    /** Blur strength in pixels of the (scaled) result; 0 only scales. */
    public GaussianBlur radius(int radius) {
        this.radius = radius;
        return this;
    }

    public Bitmap render(Bitmap source) {
        if (source == null) throw new NullPointerException("No bitmap to blur");
        int width = source.getWidth();
        int height = source.getHeight();
        float scale = maxSide > 0 ? Math.min(1f, maxSide / Math.max(width, height)) : 1f;
        width = Math.max(1, Math.round(width * scale));
        height = Math.max(1, Math.round(height * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        if (scaled != source) scaled.recycle();

        if (radius > 0) {
            int box = Math.max(1, Math.round(radius / 3f));
            int[] temp = new int[pixels.length];
            for (int pass = 0; pass < 3; pass++) {
                for (int y = 0; y < height; y++) blurLine(pixels, temp, y * width, 1, width, box);
                for (int x = 0; x < width; x++) blurLine(temp, pixels, x, width, height, box);
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Box-blurs one row or column: the pixels at start, start + step, ... (length of them) are
     * averaged over a window of 2r + 1 with a running sum per channel; edges repeat the end pixel.
     */
    private static void blurLine(int[] src, int[] dst, int start, int step, int length, int r) {
        int window = 2 * r + 1;
        int a = 0, red = 0, green = 0, blue = 0;
        for (int i = -r; i <= r; i++) {
            int p = src[start + clamp(i, length) * step];
            a += p >>> 24;
            red += (p >> 16) & 0xff;
            green += (p >> 8) & 0xff;
            blue += p & 0xff;
        }
        for (int i = 0; i < length; i++) {
            dst[start + i * step] = ((a + r) / window) << 24 | ((red + r) / window) << 16
                    | ((green + r) / window) << 8 | (blue + r) / window;
            int out = src[start + clamp(i - r, length) * step];
            int in = src[start + clamp(i + r + 1, length) * step];
            a += (in >>> 24) - (out >>> 24);
            red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
            green += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
            blue += (in & 0xff) - (out & 0xff);
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
