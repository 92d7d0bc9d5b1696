/*
 * Holds the selected chart item (current) and a candidate (pending) found by hit testing.
 * activateWith stores a wanted kind and cell, then runs the chart's drawWithTracker with no
 * canvas; items passed to tryHit that match become pending. finishEdit promotes pending to current
 * and repaints the handle areas of the old and new selection. Both RectRegion buffers hold handle
 * rectangles: currentBuf holds those of the current item, and pendingBuf briefly combines old and
 * new for one flush.
 */
package com.elrevia.chart;

import com.elrevia.paint.Canvas;
import com.elrevia.paint.RectRegion;
import com.elrevia.paint.Rect;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;

public class HoverTracker extends Obj {
    private ChartController owner;

    /**
     * Point used for point-mode hit testing, where the chart's clip becomes the single unit at
     * this point.
     */
    int anchorX;
    int anchorY;
    /**
     * 0 means the search matches by kind and cell instead of by point.
     */
    private short mode;
    private ChartItem pending;
    private ChartItem current;
    private Object currentValue;
    private RectRegion currentBuf;
    private RectRegion pendingBuf;
    private int[] cellPos = new int[2];
    private short kind;
    private int row;
    private int col;

    HoverTracker(ChartController owner) {
        this.owner = owner;
        this.currentBuf = new RectRegion();
        this.pendingBuf = new RectRegion();
    }

    boolean tryHit(ChartItem item) {
        // A match needs the same type and the same cell. Items that write no position report
        // -1,-1, which activate's -1 cell also uses, so such an item matches on type alone.
        if (item.getType() != this.kind) {
            return false;
        }
        this.locate(item);
        if (this.cellPos[0] == this.row && this.cellPos[1] == this.col) {
            this.setPending(item);
            return true;
        }
        return false;
    }

    void finishEdit(boolean immediate) {
        // Reselecting the same item with the same value is a no-op apart from dropping the
        // candidate. Both checks compare identity, not equality.
        if (this.current == this.pending && this.currentValue == this.getPendingValue()) {
            this.pending = null;
            return;
        }
        this.promote();
        if (immediate) {
            this.applyPending();
        } else {
            this.owner.requestUpdate(2);
        }
        this.owner.notifySelection();
    }

    void reset() {
        // The old handles are flushed before the buffer is emptied, so their area is redrawn
        // without them.
        this.flush(this.currentBuf);
        this.currentBuf.clear();
        this.pending = null;
        this.currentValue = null;
        this.current = null;
    }

    void paintHighlight(Canvas canvas, Rect rect) {
        if (canvas == null || this.current == null) {
            return;
        }
        // The handles are rebuilt from the item on every paint; an inactive item clears them so
        // none are drawn.
        if (!this.current.isActive()) {
            this.currentBuf.clear();
            return;
        }
        this.currentBuf.clear();
        if (this.current != null) {
            this.current.fillBuffer(this.currentBuf);
        }
        canvas.drawListIn(this.currentBuf, rect.x, rect.y, rect.width, rect.height);
    }

    int getRow() {
        return this.row;
    }

    int getCol() {
        return this.col;
    }

    private int[] locate(ChartItem item) {
        int[] position = this.cellPos;
        // Reset to -1,-1 first so that an item which writes nothing, or a null item, reports
        // -1,-1. The returned array is shared and is overwritten by the next call.
        this.cellPos[1] = -1;
        position[0] = -1;
        if (item != null) {
            item.getCellPosition(this.cellPos);
        }
        return this.cellPos;
    }

    short getKind() {
        return this.kind;
    }

    ChartItem getCurrent() {
        return this.current;
    }

    Format getFormat() {
        if (this.current != null) {
            return this.current.getFormat();
        }
        return null;
    }

    Object getValue() {
        if (this.current != null) {
            return this.current.getValue();
        }
        return null;
    }

    int[] computeCell() {
        return this.locate(this.current);
    }

    String getText() {
        if (this.current != null) {
            return this.current.getText();
        }
        return null;
    }

    public short getType() {
        if (this.current != null) {
            return this.current.getType();
        }
        return 0;
    }

    Object getPendingValue() {
        if (this.pending != null) {
            return this.pending.getValue();
        }
        return null;
    }

    short getPendingType() {
        if (this.pending != null) {
            return this.pending.getType();
        }
        return 0;
    }

    boolean isModeZero() {
        return this.mode == 0;
    }

    boolean isModeOne() {
        return this.mode == 1;
    }

    void promote() {
        this.current = this.pending;
        this.currentValue = this.getPendingValue();
        this.pending = null;
    }

    void applyPending() {
        // The old item's handles are kept and the new ones appended, so one flush redraws both
        // areas.
        this.pendingBuf.copyFrom(this.currentBuf);
        this.currentBuf.clear();
        if (this.current != null) {
            this.current.fillBuffer(this.currentBuf);
        }
        this.pendingBuf.addAll(this.currentBuf);
        this.flush(this.pendingBuf);
        this.pendingBuf.clear();
    }

    void retry() {
        try {
            // The selection saved by refresh is searched for again without the not-found check, so
            // one that no longer exists leaves nothing selected.
            this.activateWith(this.kind, this.row, this.col, true);
        } catch (Throwable throwable) {
            // failures are ignored
            return;
        }
    }

    void refresh() {
        this.kind = this.getType();
        int[] cell = this.computeCell();
        this.row = cell[0];
        this.col = cell[1];
    }

    /**
     * The handle buffer is rebuilt and flushed only when repaint is set.
     */
    void setCurrent(ChartItem item, boolean repaint) {
        this.current = item;
        this.currentValue = this.getValue();
        if (repaint) {
            this.currentBuf.clear();
            if (this.current != null) {
                this.current.fillBuffer(this.currentBuf);
            }
            this.flush(this.currentBuf);
        }
    }

    void apply(Format format) throws F1Exception {
        if (this.current != null) {
            this.current.applyFormat(format);
        }
    }

    private void flush(RectRegion polygonList) {
        // Nothing is sent for an empty region or when the controller's tip cannot be obtained.
        if (polygonList.size() == 0 || !this.owner.ensureTip()) {
            return;
        }
        this.owner.tip.flush(polygonList);
        this.owner.flushPending();
    }

    short findIndexAt(int x, int y) {
        short type = this.getType();
        // Only current items of type 3 or 4 are searched. The first handle rectangle containing
        // the point gives its order from the table, and a miss returns 0.
        if (type == 3 || type == 4) {
            int count = this.currentBuf.size();
            for (short i = 0; i < count; i = (short)(i + 1)) {
                if (!this.currentBuf.getRect(i).contains(x, y)) continue;
                return ChartTables.getOrder(i);
            }
        }
        return 0;
    }

    public void setPosition(int x, int y, short mode) {
        this.anchorX = x;
        this.anchorY = y;
        this.mode = mode;
        // A new position drops any earlier candidate, so a stale hit cannot be promoted.
        this.pending = null;
    }

    public void activate(short kind) throws F1Exception {
        this.activateWith(kind, -1, -1, false);
    }

    public void activateWith(short kind, int row, int col, boolean silent) throws F1Exception {
        switch (kind) {
            // -1 makes the current item the candidate again; 0 clears the selection through
            // finishEdit.
            case -1: {
                this.setPending(this.current);
                break;
            }
            case 0: {
                this.setPending(null);
                this.finishEdit(false);
                break;
            }
            default: {
                this.kind = kind;
                this.row = row;
                this.col = col;
                // Mode 0 with the stored kind and cell makes the next chart pass a search for
                // them.
                this.setPosition(0, 0, (short) 0);
                this.owner.getChart().drawWithTracker(null, this);
                if (silent) {
                    this.promote();
                    break;
                }
                // Outside silent mode an unsuccessful search throws, and the selection stays as it
                // was.
                if (this.pending == null) {
                    throw new F1Exception((short) 2);
                }
                this.finishEdit(false);
            }
        }
    }

    void setPending(ChartItem item) {
        this.pending = item;
    }
}
