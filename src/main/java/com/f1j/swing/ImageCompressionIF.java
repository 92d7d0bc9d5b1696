package com.f1j.swing;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An image writer that a program names to ImageEncoder.writeImage by its class name; it writes
 * the image to the stream and returns true when it succeeds.
 */
public interface ImageCompressionIF {
    /**
     * Returns false when the image could not be written.
     */
    boolean compress(OutputStream stream, Image image) throws IOException;
}
