/*
 * Hands a fixed indexed-color pixel array to an image consumer in a single pass. addConsumer
 * immediately sends dimensions, empty properties, every pixel as one rectangle and then
 * STATICIMAGEDONE. Only one consumer is tracked, so a later addConsumer or startProduction
 * replaces the earlier one.
 */
package com.f1j.swing;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

public class PixelImageProducer implements ImageProducer {
    
    private ImageConsumer consumer;
    
    private int width, height;
    
    private IndexColorModel colorModel;
    
    private byte [] pixels;
    
    /** Creates a new instance of PixelImageProducer */
    public PixelImageProducer(int w, int h, IndexColorModel cm, byte [] pix) {
        width = w;
        height = h;
        colorModel = cm;
        pixels = pix;
    }
    
    public synchronized void addConsumer(ImageConsumer ic) {
        this.consumer = ic;
        
        if (ic != null) {
            consumer.setDimensions(width, height);
            
            consumer.setProperties(new Hashtable<Object,Object>());
            
            // Offset 0 with a scan size of width means pixel (x, y) is pixels[y*width+x]; with
            // width 4, pixel (1, 2) is index 9.
            consumer.setPixels(0, 0, width, height, colorModel, pixels, 0, width);
            
            consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
        }
    }
    
    public synchronized boolean isConsumer(ImageConsumer ic) {
        return (ic == consumer);
    }
    
    public synchronized void removeConsumer(ImageConsumer ic) {
        if (consumer == ic) {
            consumer = null;
        }
    }
    
    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        // do nothing
    }
    
    public void startProduction(ImageConsumer ic) {
        addConsumer(ic);
    }
    
}
