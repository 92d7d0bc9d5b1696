/*
 * Package-private constants for PNG handling: the eight-byte signature that opens every PNG file,
 * and an integer lookup table.
 */
package com.f1j.image;

/** Constants used for PNG images. */
public class PngConstants {
    public PngConstants()
    {
    
    }
    static final byte[] pngSignature =
        {(byte)'\u0089', 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    static final int[] sampleBits = {
	8, 8, 0, 0, 8, 8, 0, 4, 8, 4, 4, 0, 4, 4, 0, 2, 4, 2, 2, 0, 2, 2, 0, 1,
	2, 1, 1, 0
    };
}
