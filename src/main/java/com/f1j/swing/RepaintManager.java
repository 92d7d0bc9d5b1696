/*
 * Replaces Swing's repaint manager with one that keeps a RectRegion of dirty rectangles per
 * component instead of one box. addDirtyRegion clips each request against the component and its
 * ancestors. It files the result under the nearest ancestor already dirty, else under a JToolBar
 * on the way, else under the requesting component, and then queues this object once on the event
 * thread. The queued run calls paintDirtyRegions, which validates, swaps out the collected table,
 * folds dirty components into their outermost dirty ancestor and paints each remaining region.
 */
package com.f1j.swing;

import com.elrevia.paint.Bounds;
import com.elrevia.paint.RectRegion;

import java.applet.Applet;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class RepaintManager extends javax.swing.RepaintManager implements Runnable {
    /**
     * Regions still being collected, keyed by JComponent, each in that component's own
     * coordinates.
     */
    Hashtable dirtyRegions = new Hashtable();
    /**
     * Table handed over for painting; it is swapped with dirtyRegions so requests made during a
     * paint land in a fresh table.
     */
    Hashtable pendingRegions = new Hashtable();
    /**
     * True while a paint pass is queued with invokeLater, so further requests don't queue another.
     */
    boolean scheduled;
    /**
     * While set, new requests are still recorded but queue no pass until resumeRepaint.
     */
    boolean repaintSuspended;
    /**
     * Guards install so the manager is set at most once.
     */
    private static boolean managerInstalled = false;
    Rectangle tmpBounds = new Rectangle();
    private Bounds tmpRect = new Bounds();
    /**
     * Set on each stored request; paintDirtyRegions keeps validating until it stays clear.
     */
    private boolean dirty;

    RepaintManager() {
    }

    /**
     * Clips the area to the component's size, then again in each parent after shifting by the
     * child's position. For example, a 20x20 component at (5,5) asked for (-2,3,10,30) gives
     * (0,3,8,17), then (5,8,8,17) in its parent. An area clipped to nothing is dropped.
     */
    public synchronized void addDirtyRegion(JComponent component, int x, int y, int width, int height) {
        if (component != null) {
            int offsetX = 0;
            int offsetY = 0;
            java.awt.Component current = component;

            // The walk ends without storing anything once a component is not displayable (has no
            // peer), or is hidden and is not a window.
            while (current.isDisplayable() && (current.isVisible() || current instanceof Window)) {
                boolean isJComponent;
                int compX;
                int compY;
                int compWidth;
                int compHeight;
                // Clips the area to each ancestor and stops at one that already has a dirty region
                walkUp: {
                    isJComponent = current instanceof JComponent;
                    RectRegion existing;
                    if (isJComponent) {
                        ((JComponent)current).getBounds(this.tmpBounds);
                        compX = this.tmpBounds.x;
                        compY = this.tmpBounds.y;
                        compWidth = this.tmpBounds.width;
                        compHeight = this.tmpBounds.height;
                    } else {
                        Rectangle bounds = current.getBounds();
                        compX = bounds.x;
                        compY = bounds.y;
                        compWidth = bounds.width;
                        compHeight = bounds.height;
                    }

                    if (x < 0) {
                        width += x;
                        x = 0;
                    }

                    if (x + width > compWidth) {
                        width = compWidth - x;
                    }

                    if (y < 0) {
                        height += y;
                        y = 0;
                    }

                    if (y + height > compHeight) {
                        height = compHeight - y;
                    }

                    if (width <= 0 || height <= 0) {
                        return;
                    }

                    if (isJComponent) {
                        // An ancestor, or the component itself, that is already dirty absorbs the
                        // area in its own coordinates and ends the call.
                        existing = (RectRegion)this.dirtyRegions.get(current);
                        if (existing != null) {
                            this.dirty = true;
                            existing.add(x, y, x + width, y + height);
                            if (!this.scheduled && !this.repaintSuspended) {
                                SwingUtilities.invokeLater(this);
                                this.scheduled = true;
                            }

                            return;
                        }
                    } else if (current instanceof Window || current instanceof Applet) {
                        // Window and Applet end the walk; the area is stored below.
                        break walkUp;
                    }

                    // A toolbar becomes the storage target; resetting the offsets makes the stored
                    // area relative to the toolbar.
                    if (current instanceof JToolBar) {
                        component = (JComponent)current;
                        offsetY = 0;
                        offsetX = 0;
                    }

                    if ((current = current.getParent()) != null) {
                        x += compX;
                        // The offsets track how far x and y have moved from the target's
                        // coordinates, so the shift can be undone before storing.
                        offsetX += compX;
                        y += compY;
                        offsetY += compY;
                        continue;
                    }
                }

                // Reached after a Window or Applet, or when the parent chain ends; this undoes the
                // shifts back into the target's coordinates.
                x -= offsetX;
                y -= offsetY;
                this.dirty = true;
                RectRegion region = (RectRegion)this.dirtyRegions.get(component);
                if (region == null) {
                    RectRegion newRegion = new RectRegion();
                    newRegion.add(x, y, x + width, y + height);
                    this.dirtyRegions.put(component, newRegion);
                } else {
                    region.add(x, y, x + width, y + height);
                }

                if (!this.scheduled && !this.repaintSuspended) {
                    SwingUtilities.invokeLater(this);
                    this.scheduled = true;
                }
                break;
            }

        }
    }

    /**
     * Copies the component's region and clips it to the component. It then shifts the copy into
     * each JComponent parent's coordinates and clips again, and an area clipped away adds nothing.
     * The outermost dirty ancestor becomes the target, the copy merges into its region, and each
     * target is listed once.
     */
    private void collectRepaintTargets(Hashtable regions, JComponent component, Vector targets) {
        boolean opaque = false;
        int offsetX = 0;
        int offsetY = 0;
        int targetX = 0;
        int targetY = 0;
        java.awt.Component current = component;
        JComponent target = component;
        Rectangle bounds = component.getBounds();
        RectRegion region = new RectRegion();
        region.copyFrom((RectRegion)regions.get(component));
        region.clipRect(0, 0, bounds.width, bounds.height);
        if (region.isEmpty()) {
        } else {
            if (component.isOpaque()) {
                opaque = true;
            }

            for(Container parent = current.getParent(); parent != null && parent instanceof JComponent; parent = parent.getParent()) {
                JComponent parentComponent = (JComponent)parent;
                if (parentComponent.isOpaque()) {
                    opaque = true;
                }

                offsetX += bounds.x;
                offsetY += bounds.y;
                region.translate(bounds.x, bounds.y);
                bounds = parentComponent.getBounds();
                region.clipRect(0, 0, bounds.width, bounds.height);
                if (region.isEmpty()) {
                    return;
                }

                // Later hits overwrite earlier ones, so the outermost dirty ancestor wins.
                if (regions.get(parentComponent) != null) {
                    target = parentComponent;
                    targetX = offsetX;
                    targetY = offsetY;
                }
            }

            // Moves the area into the region of the outermost ancestor that is dirty too
            if (component != target) {
                // The copy is in the last ancestor's coordinates; removing the part of the walk
                // above the target puts it in the target's.
                region.translate(targetX - offsetX, targetY - offsetY);
                RectRegion targetRegion = (RectRegion)regions.get(target);
                targetRegion.addAll(region);
            }

            if (!targets.contains(target)) {
                targets.addElement(target);
            }
        }
    }

    /**
     * Returns the bounding box of the component's dirty rectangles, or an empty rectangle at the
     * origin when it has none.
     */
    public synchronized Rectangle getDirtyRegion(JComponent component) {
        Rectangle result = new Rectangle(0, 0, 0, 0);
        RectRegion region = (RectRegion)this.dirtyRegions.get(component);
        if (region != null) {
            region.getBounds(this.tmpRect);
            result.x = this.tmpRect.left;
            result.y = this.tmpRect.top;
            result.width = this.tmpRect.getWidth();
            result.height = this.tmpRect.getHeight();
        }

        return result;
    }

    public boolean isCompletelyDirty(JComponent component) {
        return super.isCompletelyDirty(component);
    }

    /**
     * Drops the component's collected area, so a later request starts a new region.
     */
    public synchronized void markCompletelyClean(JComponent component) {
        this.dirtyRegions.remove(component);
    }

    public void paintDirtyRegions() {
        // Validation runs first and repeats while requests made during it set the flag again.
        while(this.dirty) {
            this.dirty = false;
            this.validateInvalidComponents();
        }

        // Swapping under the lock hands the collected table to this pass; clearing scheduled lets
        // the next request queue a new pass.
        synchronized(this) {
            Hashtable swap = this.pendingRegions;
            this.pendingRegions = this.dirtyRegions;
            this.dirtyRegions = swap;
            this.dirtyRegions.clear();
            this.scheduled = false;
        }

        int count = this.pendingRegions.size();
        if (count == 0) {
        } else {
            Vector targets = new Vector(count);
            Enumeration keys = this.pendingRegions.keys();

            while(keys.hasMoreElements()) {
                JComponent component = (JComponent)keys.nextElement();
                // May merge a component's area into an ancestor's region, and records which
                // regions get painted.
                this.collectRepaintTargets(this.pendingRegions, component, targets);
            }

            int targetCount = targets.size();

            for(int i = 0; i < targetCount; ++i) {
                JComponent target = (JComponent)targets.elementAt(i);
                RectRegion region = (RectRegion)this.pendingRegions.get(target);
                // Clips to the target's current size before painting.
                region.clipRect(0, 0, target.getWidth(), target.getHeight());
                int rectCount = region.size();
                // Paints the bounding box at once when the rectangles cover at least half of it
                if (rectCount > 1) {
                    region.getBounds(this.tmpRect);
                    int boundsArea = this.tmpRect.getWidth() * this.tmpRect.getHeight();
                    int coveredArea = 0;

                    for(int j = 0; j < rectCount; ++j) {
                        Bounds rect = region.endUpdate(j);
                        coveredArea += rect.getWidth() * rect.getHeight();
                    }

                    // For example, 10x10 rectangles at (0,0) and (10,0) give a box of 200 and
                    // cover 200, so they get one paint. At (0,0) and (90,90) the box is 10000 and
                    // the cover only 200, so they get two paints.
                    if (coveredArea >= boundsArea / 2) {
                        region.set(this.tmpRect);
                        rectCount = 1;
                    }
                }

                for(int j = 0; j < rectCount; ++j) {
                    Bounds rect = region.endUpdate(j);
                    // paintImmediately paints synchronously, in the target's coordinates.
                    target.paintImmediately(rect.left, rect.top, rect.getWidth(), rect.getHeight());
                }
            }

            // Emptied so this table can serve as dirtyRegions after the next swap.
            this.pendingRegions.clear();
        }
    }

    /**
     * Clears the suspension and queues a pass unless one is already queued, so requests recorded
     * meanwhile get painted.
     */
    public synchronized void resumeRepaint() {
        this.repaintSuspended = false;
        if (!this.scheduled) {
            SwingUtilities.invokeLater(this);
            this.scheduled = true;
        }

    }

    public void run() {
        this.paintDirtyRegions();
    }

    /**
     * The flag is set before trying, so a failed install is not retried; any Throwable is
     * swallowed.
     */
    public static void install() {
        if (!managerInstalled) {
            managerInstalled = true;

            try {
                javax.swing.RepaintManager.setCurrentManager(new com.f1j.swing.RepaintManager());
            } catch (Throwable ignored) {
            }

        }
    }

    /**
     * Only stops scheduling; collected and later requests stay stored.
     */
    public synchronized void suspendRepaint() {
        this.repaintSuspended = true;
    }
}
