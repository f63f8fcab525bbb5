package com.talleria.rbtpicker.picassotransformations;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that blurs the image with a box blur of the given radius (each pixel
 * becomes the average of the (2 * radius + 1) square around it; the edges repeat the border
 * pixels). Works on the pixel array in plain Java. The source bitmap is recycled.
 */
public class StackBlurTransformation implements Transformation {

    private final int radius;

    public StackBlurTransformation(int radius) {
        this.radius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        if (radius > 0) {
            int[] buffer = new int[pixels.length];
            // Rows into buffer, then columns back into pixels: the two 1-D passes make the 2-D box.
            blurPass(pixels, buffer, width, height, 1, width);
            blurPass(buffer, pixels, height, width, width, 1);
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        source.recycle();
        return result;
    }

    /**
     * One-dimensional box blur over every line. A line has `length` pixels spaced `step` apart,
     * and consecutive lines start `lineStep` apart. A running sum per channel makes each line
     * cost O(length) whatever the radius.
     */
    private void blurPass(int[] in, int[] out, int length, int lines, int step, int lineStep) {
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int sumA = 0, sumR = 0, sumG = 0, sumB = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                sumA += p >>> 24;
                sumR += (p >> 16) & 0xff;
                sumG += (p >> 8) & 0xff;
                sumB += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((sumA / window) << 24) | ((sumR / window) << 16)
                        | ((sumG / window) << 8) | (sumB / window);

                int leaving = in[start + clamp(i - radius, length) * step];
                int entering = in[start + clamp(i + radius + 1, length) * step];
                sumA += (entering >>> 24) - (leaving >>> 24);
                sumR += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                sumG += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                sumB += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }

    @Override
    public String key() {
        return "stackblur(radius=" + radius + ")";
    }
}
