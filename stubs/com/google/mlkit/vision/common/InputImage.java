/*
 * Stand-in for ML Kit's InputImage: ML Kit's decoder is native Android code that does not load on
 * a JVM. The image is held as its luminance, upright, which is all that the decoding stand-in
 * (BarcodeScanning, through ZXing) reads.
 */
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.imageio.ImageIO;

public final class InputImage {
    public static final int IMAGE_FORMAT_NV21 = 17;

    private final byte[] luminance;
    private final int width;
    private final int height;

    private InputImage(byte[] luminance, int width, int height) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
    }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        BufferedImage picture;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            picture = in == null ? null : ImageIO.read(in);
        } catch (RuntimeException unreadable) {
            throw new IOException(unreadable);
        }
        if (picture == null) {
            throw new IOException("no picture at " + uri);
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = picture.getRGB(x, y);
                luminance[y * width + x] =
                        (byte) ((299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000);
            }
        }
        return new InputImage(luminance, width, height);
    }

    /** An NV21 frame: its first width * height bytes are the luminance; rotation turns it upright. */
    public static InputImage fromByteArray(byte[] bytes, int width, int height, int rotation, int format) {
        byte[] upright = new byte[width * height];
        boolean sideways = rotation % 180 != 0;
        int outWidth = sideways ? height : width;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int outX = x;
                int outY = y;
                switch (rotation % 360) {
                    case 90: outX = height - 1 - y; outY = x; break;
                    case 180: outX = width - 1 - x; outY = height - 1 - y; break;
                    case 270: outX = y; outY = width - 1 - x; break;
                    default: break;
                }
                upright[outY * outWidth + outX] = bytes[y * width + x];
            }
        }
        return new InputImage(upright, outWidth, sideways ? width : height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The luminance, one byte per pixel, row by row. */
    public ByteBuffer getByteBuffer() {
        return ByteBuffer.wrap(luminance).asReadOnlyBuffer();
    }
}
