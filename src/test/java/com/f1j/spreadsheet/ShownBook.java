package com.f1j.spreadsheet;

import com.f1j.swing.JBook;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * A JBook shown in a frame, and the event thread that the window tests call it on.
 */
public final class ShownBook {

    /**
     * Lets a step call book methods that declare checked exceptions, which a Runnable can't.
     */
    public interface Step { void run() throws Exception; }

    /**
     * Runs the step on the event thread and waits for it to finish.
     */
    public static void onEdt(Step step) throws Exception {
        // One-element array, because the lambda can only write to an effectively final local.
        Exception[] failure = new Exception[1];
        // Only Exceptions are caught here; an assertion failure is an Error, so invokeAndWait
        // throws it back wrapped in an InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            try { step.run(); } catch (Exception e) { failure[0] = e; }
        });
        // A checked exception from the step is thrown again on the calling thread, unwrapped.
        if (failure[0] != null) throw failure[0];
    }

    /** A new JBook, shown in the frame at the given size. */
    public static JBook show(JFrame frame, int width, int height) throws Exception {
        JBook[] b = new JBook[1];
        onEdt(() -> {
            b[0] = new JBook();
            frame.getContentPane().add(b[0]);
            frame.setSize(width, height);
            frame.setVisible(true);
        });
        return b[0];
    }

    /**
     * Pixel bounds of the single cell at the zero-based row and column, so (1, 1) is B2.
     */
    public static Rectangle cell(JBook book, int row, int col) throws Exception {
        Rectangle r = new Rectangle();
        book.rangeToPixels(row, col, row, col, r);
        return r;
    }

    /** The first component of the given type inside the container. */
    public static <T> T find(Container container, Class<T> type) {
        // Depth first in component order; returns null when nothing matches.
        for (Component c : container.getComponents()) {
            if (type.isInstance(c))
                return type.cast(c);
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The view update that the adapter's timer runs (every 100 ms while the button is held). */
    public static void update(JBook book) {
        // The lock is released in finally, so a failing update doesn't leave the book locked for
        // the next step.
        book.getLock();
        try {
            book.getSSView().update();
        } finally {
            book.releaseLock();
        }
    }

    /** The shown scroll bar of the orientation, longer than 100 px (not the tab arrows), in the component, or null. */
    public static JScrollBar shownBar(Container c, int orientation) {
        for (Component child : c.getComponents()) {
            // Bars 100 px long or shorter are skipped, so a short bar of the same orientation
            // found earlier can't be returned.
            if (child instanceof JScrollBar && child.isVisible() && ((JScrollBar) child).getOrientation() == orientation
                    && Math.max(child.getWidth(), child.getHeight()) > 100)
                return (JScrollBar) child;
            JScrollBar bar = child instanceof Container ? shownBar((Container) child, orientation) : null;
            if (bar != null)
                return bar;
        }
        return null;
    }
}
