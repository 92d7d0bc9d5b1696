/*
 * Mouse and key controller that lets the user select chart elements and move or resize them. A
 * press hit tests through the tracker; a drag with the button held takes the tracker's current
 * element and either moves it (handle mode 0) or resizes it by the handle found while hovering,
 * clamped to the chart's insets. Outside test mode each step draws an XOR outline and release
 * commits the bounds, repaints the covered area and dispatches the command looked up when the drag
 * began; in View2.testMode each step commits at once. lastX and lastY hold the pointer reference,
 * shifted on clamping so the grab offset is kept.
 */
package com.elrevia.chart;

import com.grid.mvc.BaseController;
import com.grid.mvc.View2;
import com.grid.mvc.Command;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Rect;
import com.quavivan.ui.Control;

public class ChartDragHandler extends BaseController
        implements Runnable {
    private ChartController chart;
    private HoverTracker tracker;
    private ChartItemView chartModel;
    /**
     * Element bounds before the current step, used to erase the previous outline and to tell
     * whether the step changed anything.
     */
    private Bounds2 startRect;
    /**
     * Area to invalidate on commit: the element's sized copy at drag start, widened by the copy
     * after the change.
     */
    private Bounds2 dragRect;
    private ChartItem2 dragItem;
    private Command undoAction;
    private boolean dragging;
    private boolean feedbackShown;
    /**
     * 0 means move; other values are the resize handle from tracker.findIndexAt, updated only
     * while the button is up.
     */
    private short dragMode;
    private int lastX;
    private int lastY;
    /**
     * Starting at -100 keeps the first mouse event from matching as a repeat.
     */
    private int prevX = -100;
    private int prevY = -100;

    public ChartDragHandler(ChartController chartController) {
        super(chartController);
        this.chart = chartController;
        this.tracker = chartController.getTracker();
        this.chartModel = chartController.getChart();
        this.dragMode = 0;
        this.dragRect = new Rect();
        this.startRect = new Rect();
    }

    /**
     * True only for tracker type 9 with pending type 11 or type 10 with pending type 12; a press
     * in either case finishes the edit after a delay instead of at once.
     */
    private boolean isSpecialHandle() {
        short chartType = this.tracker.getType();
        short pendingType = this.tracker.getPendingType();

        return (chartType == 9 && pendingType == 11) || (chartType == 10 && pendingType == 12);
    }

    /**
     * updateScale runs first; a plot (3) or legend (4) is then laid out again, and a label box
     * (12) takes a resized copy and is placed within dragRect.
     */
    private void commitDrag() {
        this.dragItem.updateScale();

        switch (this.dragItem.getType()) {
            case 3:
                this.chartModel.layoutPlot();
                break;
            case 4:
                this.chartModel.layoutLegend();
                break;
            case 12:
                PointLabelBox renderer = (PointLabelBox) this.dragItem;
                renderer.createSizedCopy();
                renderer.placeLabel(this.dragRect);
        }

        // dragRect covers both the old and the new area, so one invalidation repaints both.
        this.dragRect.union(this.dragItem.getSizedCopy());
        this.chart.invalidateBounds(this.dragRect);
    }

    private void drawFeedback() {
        if (this.chart.ensureTip()) {
            Canvas canvas = this.chart.tip;
            // In XOR mode drawing the same rectangle twice erases it, which is how the previous
            // outline is removed.
            canvas.setXorMode();

            // Erase the previous outline before drawing the new one
            if (this.feedbackShown) {
                // startRect holds the outline drawn by the previous call, because onMouseDrag
                // copies it before every move.
                canvas.drawRect(this.startRect.x, this.startRect.y, this.startRect.width, this.startRect.height);
            }

            canvas.drawRect(((Bounds2) this.dragItem).x, ((Bounds2) this.dragItem).y,
                    ((Bounds2) this.dragItem).width, ((Bounds2) this.dragItem).height);

            this.feedbackShown = true;
        }
    }

    /**
     * Once a drag has started it carries on whatever the tracker now reports, because the tracker
     * is reset at drag start; a new drag needs tracker type 2, 3, 4 or 12.
     */
    private boolean canDrag() {
        if (this.dragging) {
            return true;
        }

        short chartType = this.tracker.getType();

        if ((chartType == 3) || (chartType == 4) || (chartType == 2) || (chartType == 12)) {
            return true;
        }

        return false;
    }

    /**
     * Ctrl blocks the key, errors while deactivating are ignored, and only the handled key returns
     * true.
     */
    public boolean onKeyDown(Control control, int keyCode) {
        // Escape clears the selection
        if ((keyCode == 27) && (!isCtrlPressed()) && (this.chart.wantsInput())) {
            try {
                this.tracker.activate((short) 0);
            } catch (Throwable ignored) {
            }
            return true;
        }
        return false;
    }

    public boolean onMousePress(Control control, int mouseX, int mouseY) {
        // A press with no handle under the pointer (mode 0) hit tests and selects what is there;
        // on a handle it leaves the element to the drag that follows.
        if ((this.dragMode == 0) && (!isCtrlPressed()) && (this.chart.wantsInput())) {
            // Mode 2 positions the tracker for a selecting hit test, carried out by a drawing pass
            // with no canvas.
            this.tracker.setPosition(mouseX, mouseY, (short) 2);
            this.chartModel.drawWithTracker(null, this.tracker);

            if (isSpecialHandle()) {
                // A one-shot Swing timer calls run 500 ms later on the event thread.
                javax.swing.Timer delay = new javax.swing.Timer(500, new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        ChartDragHandler.this.run();
                    }
                });
                delay.setRepeats(false);
                delay.start();
            } else {
                this.tracker.finishEdit(true);
            }
        }

        return true;
    }

    /**
     * Mouse moves: with the button down the selected element is moved or resized, otherwise the
     * cursor follows the handle under the pointer.
     */
    public boolean onMouseDrag(Control control, int mouseX, int mouseY) {
        // A repeated position skips all drag work and goes straight to the superclass.
        if ((this.prevX == mouseX) && (this.prevY == mouseY)) {
            return super.onMouseDrag(control, mouseX, mouseY);
        }

        this.prevX = mouseX;
        this.prevY = mouseY;

        if ((getAdapter().isMouseDown()) && (!isCtrlPressed()) && (this.chart.wantsInput())) {
            if (canDrag()) {
                boolean moving = this.dragMode == 0;

                if (!this.dragging) {
                    this.dragging = true;
                    this.feedbackShown = false;
                    this.dragItem = ((ChartItem2) this.tracker.getCurrent());

                    // Outside test mode the invalidation area is captured once per drag; in test
                    // mode it is captured on every step, because every step commits.
                    if (!View2.testMode) {
                        this.dragRect.copyFrom(this.dragItem.getSizedCopy());
                    }

                    this.tracker.reset();

                    try {
                        if (isAnyHandlerActive()) {
                            // Type 3 describes a move and 4 a resize, with the message chosen by
                            // element type; other types keep message 0.
                            int type = moving ? 3 : 4;

                            int messageId = 0;

                            switch (this.dragItem.getType()) {
                                case 4:
                                    messageId = 10;
                                    break;
                                case 2:
                                    messageId = 9;
                                    break;
                                case 3:
                                    messageId = 8;
                                    break;
                                case 12:
                                    messageId = 11;
                            }

                            // A failed lookup is swallowed and leaves no command, so release then
                            // dispatches nothing.
                            String description = this.chartModel.getString(type, this.chartModel.getResourceString(messageId));

                            this.undoAction = this.chartModel.getHost().findByName(description);
                        }
                    } catch (Throwable ignored) {
                    }
                }

                // Captured before this step changes the element, for the erase and the change test
                // below.
                this.startRect.copyFrom(this.dragItem);

                if (View2.testMode) {
                    this.dragRect.copyFrom(this.dragItem.getSizedCopy());
                }

                if (moving) {
                    this.dragItem.setSmoothing(false);
                    moveBy(mouseX, mouseY);
                } else {
                    this.dragItem.setReversed(false);
                    dragByMode(mouseX, mouseY);
                }

                // A step that leaves the bounds unchanged neither draws nor commits.
                if (!this.startRect.isSameAs(this.dragItem)) {
                    if (View2.testMode)
                        commitDrag();
                    else
                        drawFeedback();
                }
            }

        } else {
            // Hover keeps the reference point current, so the first drag step is measured from the
            // last hover position.
            this.lastX = mouseX;
            this.lastY = mouseY;

            // Track the handle under the pointer
            getAdapter().setCursor(this.dragMode = this.tracker.findIndexAt(mouseX, mouseY));
        }

        return super.onMouseDrag(control, mouseX, mouseY);
    }

    /**
     * A release with no drag in progress does nothing but return true.
     */
    public boolean onMouseRelease(Control control, int mouseX, int mouseY) {
        if (this.dragging) {
            this.dragging = false;

            if (!View2.testMode) {
                commitDrag();
                // The tip canvas taken for the feedback outline is released.
                this.chart.flushPending();
            }

            this.tracker.setCurrent(this.dragItem, true);
            this.dragItem = null;
            this.chart.refreshOthers();

            if (this.undoAction != null) {
                dispatch(this.undoAction);
                this.undoAction = null;
            }
        }

        return true;
    }

    /**
     * Moves by the pointer delta, keeping x in insetX72 to chart width minus element width minus
     * insetX72, and y likewise. With insets 10, chart width 500 and element width 100 the range is
     * 10..390; an element at 380 with lastX 200 and pointer 230 gives 410, clamped to 390, and
     * lastX becomes 210, so pointer 220 still yields 400 (clamped) and pointer 200 yields 380
     * again.
     */
    private void moveBy(int mouseX, int mouseY) {
        int i = ((Bounds2) this.dragItem).x + (mouseX - this.lastX);
        int j = ((Bounds2) this.chartModel).width - ((Bounds2) this.dragItem).width - this.chartModel.insetX72;
        ((Bounds2) this.dragItem).x = (i < this.chartModel.insetX72 ? this.chartModel.insetX72 : i > j ? j : i);
        this.lastX = mouseX;

        if (i < this.chartModel.insetX72) {
            this.lastX -= i - this.chartModel.insetX72;
        } else if (i > j) {
            this.lastX -= i - j;
        }

        int k = ((Bounds2) this.dragItem).y + (mouseY - this.lastY);
        j = ((Bounds2) this.chartModel).height - ((Bounds2) this.dragItem).height - this.chartModel.insetY72;
        ((Bounds2) this.dragItem).y = (k < this.chartModel.insetY72 ? this.chartModel.insetY72 : k > j ? j : k);
        this.lastY = mouseY;

        if (k < this.chartModel.insetY72) {
            this.lastY -= k - this.chartModel.insetY72;
        } else if (k > j)
            this.lastY -= k - j;
    }

    /**
     * Runs on the scheduler half a second after the press, then asks the controller to finish the
     * edit on its next update.
     */
    public void run() {
        // resetView follows refreshView through finally even when requestUpdate throws; errors are
        // dropped because the call comes from the timer.
        try {
            refreshView();

            try {
                this.chart.requestUpdate(1);
            } finally {
                resetView();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Handles go clockwise from the top: 1 top, 2 top and right, 3 right, 4 bottom and right, 5
     * bottom, 6 bottom and left, 7 left, 8 top and left; any other value leaves the element
     * unchanged.
     */
    private void dragByMode(int mouseX, int mouseY) {
        switch (this.dragMode) {
            case 1:
                dragTop(mouseY);
                break;
            case 2:
                dragTop(mouseY);
                dragBottomHeight(mouseX);
                break;
            case 4:
                dragBottom(mouseY);
                dragBottomHeight(mouseX);
                break;
            case 8:
                dragTop(mouseY);
                dragLeft(mouseX);
                break;
            case 7:
                dragLeft(mouseX);
                break;
            case 3:
                dragBottomHeight(mouseX);
                break;
            case 5:
                dragBottom(mouseY);
                break;
            case 6:
                dragBottom(mouseY);
                dragLeft(mouseX);
        }
    }

    /**
     * Moves the right edge: the width stays between twice insetX72 and the room left before the
     * chart's right inset, and lastX is shifted by any amount clamped away.
     */
    private void dragBottomHeight(int mouseX) {
        int i = ((Bounds2) this.dragItem).width - (this.lastX - mouseX);
        int j = this.chartModel.insetX72 * 2;
        int k = ((Bounds2) this.chartModel).width - ((Bounds2) this.dragItem).x - this.chartModel.insetX72;
        ((Bounds2) this.dragItem).width = Math.max(j, Math.min(i, k));
        this.lastX = mouseX;

        if (i < j)
            this.lastX += (j - i);
        else if (i > k)
            this.lastX -= (i - k);
    }

    /**
     * Moves the top edge while the bottom stays fixed: y stays between insetY72 and the bottom
     * minus twice insetY72. With y 100, height 50 and inset 10 the limit is 130, so dragging down
     * 40 gives y 130, height 20, and lastY pulled back by 10.
     */
    private void dragTop(int mouseY) {
        int i = ((Bounds2) this.dragItem).y;
        int j = ((Bounds2) this.dragItem).y + (mouseY - this.lastY);
        int k = this.chartModel.insetY72;
        int m = ((Bounds2) this.dragItem).y + ((Bounds2) this.dragItem).height - this.chartModel.insetY72 * 2;
        ((Bounds2) this.dragItem).y = Math.max(k, Math.min(j, m));
        ((Bounds2) this.dragItem).height -= ((Bounds2) this.dragItem).y - i;
        this.lastY = mouseY;

        if (j < k)
            this.lastY += (k - j);
        else if (j > m)
            this.lastY -= (j - m);
    }

    /**
     * Moves the bottom edge: the height stays between twice insetY72 and the room left before the
     * chart's bottom inset.
     */
    private void dragBottom(int mouseY) {
        int i = ((Bounds2) this.dragItem).height - (this.lastY - mouseY);
        int j = this.chartModel.insetY72 * 2;
        int k = ((Bounds2) this.chartModel).height - ((Bounds2) this.dragItem).y - this.chartModel.insetY72;
        ((Bounds2) this.dragItem).height = Math.max(j, Math.min(i, k));
        this.lastY = mouseY;

        if (i < j)
            this.lastY += (j - i);
        else if (i > k)
            this.lastY -= (i - k);
    }

    /**
     * Moves the left edge with the right edge fixed, clamped like dragTop but horizontally.
     */
    private void dragLeft(int mouseX) {
        int i = ((Bounds2) this.dragItem).x;
        int j = ((Bounds2) this.dragItem).x + (mouseX - this.lastX);
        int k = this.chartModel.insetX72;
        int m = ((Bounds2) this.dragItem).x + ((Bounds2) this.dragItem).width - this.chartModel.insetX72 * 2;
        ((Bounds2) this.dragItem).x = Math.max(k, Math.min(j, m));
        ((Bounds2) this.dragItem).width -= ((Bounds2) this.dragItem).x - i;
        this.lastX = mouseX;

        if (j < k)
            this.lastX += (k - j);
        else if (j > m)
            this.lastX -= (j - m);
    }
}
