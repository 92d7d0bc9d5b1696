/*
 * Supplies Java 2D rendering and printing objects. It chooses a print renderer by the type of the
 * callback, reuses PatternPainter canvases for Graphics2D targets through a pool, and queues
 * repaints on the AWT event thread. The pool is a singly linked stack threaded through each
 * canvas's parent field: acquireContext pops from it and releaseContext pushes onto it, and both
 * hold this object's monitor while they do.
 */
package com.f1j.awt;

import com.elrevia.paint.Canvas;
import com.elrevia.paint.PrintSetup;
import com.elrevia.paint.RenderSettings;
import com.elrevia.util.Group;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.PrintJob;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;

public class JDKAdapter_2_0 extends AwtGraphicsFactory {
    /**
     * Font family names are read once per instance at construction, and every getFontList2 call
     * returns that same array.
     */
    private String[] availableFontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getAvailableFontFamilyNames();

    @Override
    public PrintSetup createRenderer(RenderSettings pageSetup, Object prtInf, com.grid.mvc.Adapter adt, Group groupId,
            Object callback) {
        // A null callback or a PrinterJob gets a PrinterPainter, a PrintJob gets a
        // PrintJobPainter, and any other type gets null.
        if ((callback == null) || (callback instanceof PrinterJob)) {
            PrinterPainter pp = new PrinterPainter(pageSetup, prtInf, adt, groupId, callback);
            return pp;
        }
        if (callback instanceof PrintJob) {
            PrintJobPainter pjp = new PrintJobPainter(pageSetup, prtInf, adt, groupId, callback);
            return pjp;
        }
        return null;
    }

    /** List of available font families */
    @Override
    public String[] getFontList2() {
        return availableFontFamilies;
    }

    // pool of released painters, linked through their parent field
    private Canvas painterPool;

    @Override
    public Canvas acquireContext(java.awt.Component c, Graphics graphics, com.grid.mvc.Adapter adapter,
            boolean deferred, Group deferredGroup) {
        if (graphics == null) {
            return null;
        }

        if (graphics instanceof Graphics2D) {
            Canvas painter;
            synchronized (this) {
                painter = painterPool;
                if (painter != null) {
                    // Clearing parent unlinks the popped canvas from the rest of the pool; init
                    // then runs outside the lock because the caller now owns the canvas.
                    painterPool = painter.parent;
                    painter.parent = null;
                } else {
                    painter = new PatternPainter();
                }
            }
            painter.init(c, graphics, adapter, deferred, deferredGroup);
            return painter;
        } else {
            return super.acquireContext(c, graphics, adapter, deferred, deferredGroup);
        }
    }

    @Override
    public Graphics graphicsFor(java.awt.Component comp) {
        Graphics graphics = null;
        try {
            // The graphics comes from a 1x1 offscreen image, not from comp, and is null if
            // creating it throws.
            graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
        } catch (Throwable shouldNotHappen) {
        }
        return graphics;
    }

    @Override
    public void attach(Adapter adapter) {
    }

    @Override
    public void requestRepaint(Adapter adapter) {
        // The adapter is run later on the event dispatch thread.
        EventQueue.invokeLater(adapter);
    }

    @Override
    public boolean isEventDispatchThread() {
        return EventQueue.isDispatchThread();
    }

    @Override
    public boolean isDeferredPaint() {
        return true;
    }

    @Override
    public synchronized void releaseContext(Canvas painter) {
        if (painter instanceof PatternPainter) {
            // Each canvas is reset before it is pooled, so the next acquire starts from a clean
            // one; other canvas types go to the superclass.
            painter.reset();
            painter.parent = painterPool;
            painterPool = painter;
            return;
        }
        super.releaseContext(painter);
    }
}
