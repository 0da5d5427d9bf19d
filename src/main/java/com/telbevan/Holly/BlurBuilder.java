package com.telbevan.Holly;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs pictures of people whose profile is not unlocked yet: the picture is scaled down, then
 * a box blur runs over its pixels, rows then columns.
 */
public class BlurBuilder {
    private static final float BITMAP_SCALE = 0.4f;
    private static final int BLUR_RADIUS = 7;

    public static Bitmap blur(Context context, Bitmap image) {
        int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));
        Bitmap outputBitmap = Bitmap.createScaledBitmap(image, width, height, false)
                .copy(Bitmap.Config.ARGB_8888, true);

        int[] pixels = new int[width * height];
        outputBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] rows = boxBlur(pixels, width, height, 1, width);
        int[] blurred = boxBlur(rows, height, width, width, 1);
        outputBitmap.setPixels(blurred, 0, width, 0, 0, width, height);
        return outputBitmap;
    }

    /**
     * Averages each pixel with its BLUR_RADIUS neighbours along one direction: lines of length
     * pixels, step apart inside a line and lineStep apart from line to line.
     */
    private static int[] boxBlur(int[] in, int length, int lines, int step, int lineStep) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                for (int k = Math.max(0, i - BLUR_RADIUS); k <= Math.min(length - 1, i + BLUR_RADIUS); k++) {
                    int pixel = in[start + k * step];
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xff;
                    g += (pixel >> 8) & 0xff;
                    b += pixel & 0xff;
                    count++;
                }
                out[start + i * step] = (a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count);
            }
        }
        return out;
    }
}
