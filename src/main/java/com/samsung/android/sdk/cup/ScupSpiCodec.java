package com.samsung.android.sdk.cup;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Turns a bitmap into the bytes the Gear takes: RGB 565, two bytes a pixel, little endian, rows of
 * width * 2 bytes.
 */
class ScupSpiCodec {
    /**
     * Returns null when the bitmap can not be read. The format argument is taken as it is given.
     */
    static byte[] encode(Bitmap bitmap, int format) {
        if (bitmap == null || bitmap.isRecycled())
            return null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        ByteBuffer data = ByteBuffer.allocate(pixels.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int color : pixels)
            data.putShort((short) (((color >> 8) & 0xf800) | ((color >> 5) & 0x07e0) | ((color >> 3) & 0x001f)));
        return data.array();
    }
}
