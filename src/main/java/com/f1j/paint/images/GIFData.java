package com.f1j.paint.images;

/**
 * Source of one GIF image held as a string, loaded by class name.
 */
public interface GIFData {

    /**
     * Gives the whole image at once, as one string.
     */
    String getGifData();
}
