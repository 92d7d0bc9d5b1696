/*
 * Holds an AWT image for an image control. The image is loaded from bytes, a file path or a URL
 * through the toolkit of the enclosing applet, or through the default toolkit when there is no
 * applet. The file and URL loaders each fall back on the other, and two flags stop that fallback
 * from going round more than once. drawImage, getWidth and getHeight read the stored image and
 * handle it being absent.
 */
package com.f1j.awt;

import com.grid.mvc.View2;
import com.quavivan.ui.ImageControl;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.File;
import java.net.URL;

public class Image extends Component implements ImageControl {
    public static final long serialVersionUID = 1L;

    /**
     * These two flags mark a load in progress, so each loader calls the other only when the other
     * is not already running.
     */
    private transient boolean loadingFile;

    private transient boolean loadingUrl;

    protected transient java.awt.Image image;

    /**
     * Stored and returned only; nothing here uses it for drawing.
     */
    private transient int mapMode = 8;

    public Image(View2 _view) {
        super(_view);
    }

    public void destroy() {
        // Nothing
    }

    /**
     * Draws the actual image
     * 
     * @param g
     * @param x
     * @param y
     * @param w
     * @param h
     * @param observer
     */

    public void drawImage(Object g, int x, int y, int w, int h, Object observer) {
        if (null != image) {
            ((Graphics) g).drawImage(image, x, y, w, h, (ImageObserver) observer);
        }
    }

    /**
     * Returns the applet containing the adapter's container, if any.
     */
    private Applet findApplet() {
        Adapter adt = (Adapter) this.view.getAdapter2();
        java.awt.Component c = adt.container;

        // Walks up from the adapter's container and yields null when no ancestor is an Applet,
        // including when the container itself is null.
        while ((null != c) && !(c instanceof Applet)) {
            c = c.getParent();
        }

        return (Applet) c;
    }

    public int getHeight(Object observer) {
        if (image == null) {
            return 0;
        }
        // AWT returns -1 here while the size is still unknown and reports it to the observer
        // later.
        return image.getHeight((ImageObserver) observer);
    }

    public int getMapMode() {
        return mapMode;
    }

    // Get the correct java.awt.Toolkit
    private Toolkit resolveToolkit() {
        Applet a = findApplet();

        if (null == a) {
            return Toolkit.getDefaultToolkit();
        }
        return a.getToolkit();
    }

    public int getWidth(Object observer) {
        if (image == null) {
            return 0;
        }
        return image.getWidth((ImageObserver) observer);
    }

    /**
     * Sets image from byte array
     * 
     * @param imageSrc
     */
    public void setImage(byte[] imageSrc) {
        // The old image is dropped before decoding, so it stays null if no toolkit is found.
        image = null;

        Toolkit t = resolveToolkit();

        if (t != null) {
            image = t.createImage(imageSrc);
        }
    }

    /**
     * Sets image from file location
     * 
     * @param fileName
     */
    public boolean setImageFile(String fileName) {
        Toolkit t = resolveToolkit();

        if (t == null) {
            return false;
        }
        loadingFile = true;
        image = null;
        try {
            // Only existing files are loaded; a missing path leaves image null and falls through
            // to the URL attempt.
            if (new File(fileName).exists()) {
                image = t.getImage(fileName);
            }
        } catch (Exception e) {
            image = null;
        }

        // Example: a missing path goes to setImageURL; if the string has no protocol, new URL
        // throws, and because loadingFile is set the URL loader does not call back here, so both
        // return false.
        if ((image == null) && !loadingUrl) {
            setImageURL(fileName);
        }

        loadingFile = false;

        if (image == null) {
            return false;
        }

        return true;
    }

    /**
     * Metafiles are not supported; always returns false.
     */
    public boolean setImageMetafile(byte[] imageSrc) {
        return false;
    }

    /**
     * Sets image from URL
     * 
     * @param urlName
     */
    public boolean setImageURL(String urlName) {
        Toolkit t = resolveToolkit();

        if (t == null) {
            return false;
        }
        loadingUrl = true;
        image = null;
        try {
            URL url = new URL(urlName);

            // getImage loads asynchronously, so a non-null result here does not mean the data
            // could be read.
            image = t.getImage(url);
        } catch (Exception e) {
            image = null;
        }
        if ((image == null) && !loadingFile) {
            setImageFile(urlName);
        }
        loadingUrl = false;

        if (image == null) {
            return false;
        }

        return true;
    }

    /**
     * Sets the mapping mode
     * 
     * @param mode
     */
    public void setMapMode(int mode) {
        mapMode = mode;
    }
}
