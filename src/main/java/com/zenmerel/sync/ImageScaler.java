/*
 * Scales a MIDP Image to a new size by working on its ARGB pixel array. The pixels are read with
 * getRGB, resampled, and wrapped back into an image with alpha kept. Method 0 picks the nearest
 * source pixel. Any other method value uses a two-pass box filter in 13-bit fixed point: rows are
 * averaged into a buffer that is toW wide and h tall, then columns of that buffer are averaged
 * into the output.
 */
package com.zenmerel.sync;

import javax.microedition.lcdui.Image;

public final class ImageScaler
{

    /**
     * Returns the pixels row by row with a scan length of w, so the pixel at (x, y) is at index x
     * + y * w.
     */
    private static int[] readPixels(Image image)
    {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getRGB(pixels, 0, w, 0, 0, w, h);
        return pixels;
    }

    /**
     * Passing true for processAlpha keeps each pixel's top byte as transparency instead of
     * treating the image as opaque.
     */
    private static Image toImage(int[] data, int w, int h)
    {
        return Image.createRGBImage(data, w, h, true);
    }

    public static Image scale(Image img, int toW, int toH, int method)
    {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] dst = new int[toW * toH];
        int[] src = readPixels(img);
        if( method == 0 )
        {
            // nearest neighbour
            int y = 0;
            for( ; y < toH; y++ )
            {
                int x = 0;
                for( ; x < toW; x++ )
                {
                    // Integer division floors the source coordinate; for example, with w=100 and
                    // toW=50, target x=3 reads source x = 3*100/50 = 6.
                    dst[(x + (y * toW))] = src[(x * w / toW) + ((y * h / toH) * w)];
                }
            }
        }
        else
        {
            // box filter: average horizontally into tmpBuffer, then vertically into dst
            int SCALE_SHIFT = 13;
            // The ratio of source to target size is stored scaled by 8192. For example, w=100 and
            // toW=50 give 16384, which is 2.0.
            int hFactor = (w << SCALE_SHIFT) / toW;
            int vFactor = (h << SCALE_SHIFT) / toH;
            // The intermediate buffer already has the target width but keeps the source height, so
            // the vertical pass below only changes height.
            int[] tmpBuffer = new int[toW * h];

            // scale horizontaly
            for( int y = 0; y < h; y++ )
            {
                for( int x = 0; x < toW; x++ )
                {
                    int rTotal = 0;
                    int gTotal = 0;
                    int bTotal = 0;
                    int aTotal = 0;
                    int num = 0;
                    // Continuing that example, target x=3 gives idx 6 and endx 8. The do-while
                    // reads indices 6, 7 and 8, because the end is included and each box shares
                    // its last column with the next box; the last box stops at the row's end. The
                    // do-while always takes at least one sample, so num is never zero.
                    int idx = x * hFactor >> SCALE_SHIFT;
                    int endx = (x + 1) * hFactor >> SCALE_SHIFT;
                    do
                    {
                        int pixel = src[idx + (y * w)];
                        aTotal += (pixel & 0xFF000000) >>> 24;
                        rTotal += (pixel & 0x00FF0000) >> 16;
                        gTotal += (pixel & 0x0000FF00) >> 8;
                        bTotal += (pixel & 0x000000FF);
                        num++;
                    }
                    while( ++idx <= endx && idx < w );
                    int a = (aTotal / num) << 24;
                    int r = (rTotal / num) << 16;
                    int g = (gTotal / num) << 8;
                    int b = (bTotal / num);
                    tmpBuffer[x + (y * toW)] = a | r | g | b;
                }
            }
            // scale verticaly
            for( int x = 0; x < toW; x++ )
            {
                for( int y = 0; y < toH; y++ )
                {
                    int rTotal = 0;
                    int gTotal = 0;
                    int bTotal = 0;
                    int aTotal = 0;
                    int num = 0;
                    int idy = y * vFactor >> SCALE_SHIFT;
                    int endy = (y + 1) * vFactor >> SCALE_SHIFT;
                    do
                    {
                        int pixel = tmpBuffer[x + (idy * toW)];
                        aTotal += (pixel & 0xFF000000) >>> 24;
                        rTotal += (pixel & 0x00FF0000) >> 16;
                        gTotal += (pixel & 0x0000FF00) >> 8;
                        bTotal += (pixel & 0x000000FF);
                        num++;
                    }
                    while( ++idy <= endy && x + (idy * toW) < tmpBuffer.length );
                    // Each channel's average is capped at 255 before being packed back into one
                    // ARGB int.
                    int a = (aTotal / num) > 255 ? 255 : (aTotal / num);
                    int r = (rTotal / num) > 255 ? 255 : (rTotal / num);
                    int g = (gTotal / num) > 255 ? 255 : (gTotal / num);
                    int b = (bTotal / num) > 255 ? 255 : (bTotal / num);
                    dst[x + (y * toW)] = (a << 24) | (r << 16) | (g << 8) | b;
                }
            }
        }
        return toImage(dst, toW, toH);
    }
}
