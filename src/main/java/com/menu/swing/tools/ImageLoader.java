/*
 * Decodes image bytes with the AWT Toolkit and blocks the calling thread until the image is fully
 * prepared. One shared instance is the ImageObserver: awaitImage records the pending image, starts
 * prepareImage and waits. imageUpdate wakes it when loading ends, and clears the pending image on
 * abort or error, so null is returned. Gray disabled icons for menu items are built through the
 * same wait.
 */
package com.menu.swing.tools;

import com.elrevia.util.Obj;
import com.elrevia.util.RscBase;

import java.awt.Component;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

import javax.swing.AbstractButton;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/*
 * Loads images synchronously, waiting until they are fully prepared.
 * If loading is aborted or fails, null is returned.
 */
public
class ImageLoader extends Obj implements ImageObserver {

    /**
     * All loads go through this one instance, and its synchronized methods run them one at a time.
     */
    private static ImageLoader instance = new ImageLoader();
    private Image image;
    private Component imagePanel;


    public
    ImageLoader() {
        // A bare Panel serves only as the component on which prepareImage is called.
        this.imagePanel = new Panel();
    }


    private synchronized Image
    awaitImage(Image image) {
        Image fetched;
        try {
            this.image = image;
            // prepareImage returns true when the image is already complete, so no wait is needed.
            if (this.imagePanel.prepareImage(image, this)) {
                System.out.println("finishImage not waiting");
                return this.image;
            }
            try {
                // wait releases the monitor so the synchronized imageUpdate can run on the image
                // thread and notify. Any exception, including an interrupt, is swallowed, and the
                // method returns whatever this.image holds.
                this.wait();
            }
            catch (Throwable t1) {
            }
            fetched = this.image;
        }
        finally {
            // Clearing the field makes later callbacks for this image fail the identity check in
            // imageUpdate.
            this.image = null;
        }

        return fetched;
    }

    public static Image
    loadImage(RscBase rsc, int id) {
        byte[] b = rsc.getByteData(id);
        if (b == null)
            return null;
        return instance.awaitImage(Toolkit.getDefaultToolkit().createImage(b));
    }

    public static ImageIcon
    loadIcon(RscBase rsc, int id) {
        byte[] b = rsc.getByteData(id);
        if (b == null)
            return null;
        return decodeIcon(b);
    }

    public static ImageIcon
    decodeIcon(byte[] b) {
        Image image = instance.awaitImage(Toolkit.getDefaultToolkit().createImage(b));
        if (image == null)
            return null;
        return new ImageIcon(image);
    }

    public synchronized boolean
    imageUpdate(Image image, int flags, int x, int y, int width, int height) {
        // Returning false for any image other than the pending one asks AWT to stop sending
        // updates for it.
        if (image != this.image)
            return false; // ignore old images
        // When bit 32 is set, the waiter is woken and keeps this.image as the result.
        if ((flags & 32) != 0) {
            notify();
            return false;
        }
        if ((flags & 192) != 0) { // ABORT or ERROR: give up
            // Nulling the field before notify makes awaitImage return null.
            this.image = null;
            notify();
            return false;
        }
        return true; // keep waiting
    }

    public static Icon
    createDisabledIcon(AbstractButton button) {
        // The button's icon must be an ImageIcon, or this cast throws.
        Image img = ((ImageIcon) button.getIcon()).getImage();
        return new ImageIcon(instance.awaitImage(GrayFilter.createDisabledImage(img)));
    }

    public static Icon
    createDisabledSelectedIcon(AbstractButton button) {
        Icon icon = button.getSelectedIcon();
        if (icon != null) {
            Image img = ((ImageIcon) icon).getImage();
            return new ImageIcon(instance.awaitImage(GrayFilter.createDisabledImage(img)));
        }
        // With no selected icon, the plain disabled icon is used instead.
        return button.getDisabledIcon();
    }
}
