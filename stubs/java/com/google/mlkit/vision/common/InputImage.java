// Stand-in for ML Kit's InputImage: ML Kit runs an Android native library, which Robolectric
// can't load. Keeps a copy of the frame's luminance (plane 0 of a YUV image) for the stand-in
// BarcodeScanner, which decodes it with ZXing.
package com.google.mlkit.vision.common;

import android.media.Image;

import java.nio.ByteBuffer;

public class InputImage {

    private final byte[] luminance;
    private final int rowStride;
    private final int width;
    private final int height;
    private final int rotationDegrees;

    private InputImage(byte[] luminance, int rowStride, int width, int height, int rotationDegrees) {
        this.luminance = luminance;
        this.rowStride = rowStride;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }

    /** Copies plane 0 now, so the image may be closed before it is processed. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane plano = image.getPlanes()[0];
        ByteBuffer buffer = plano.getBuffer().duplicate();
        int rowStride = plano.getRowStride();
        byte[] datos = new byte[rowStride * image.getHeight()];
        buffer.get(datos, 0, Math.min(datos.length, buffer.remaining()));
        return new InputImage(datos, rowStride, image.getWidth(), image.getHeight(), rotationDegrees);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    /** Stand-in only: the luminance bytes, rowStride bytes per row. */
    public byte[] getLuminance() {
        return luminance;
    }

    /** Stand-in only: bytes per row of getLuminance. */
    public int getRowStride() {
        return rowStride;
    }
}
