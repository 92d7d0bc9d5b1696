/*
 * Holds rectangles filled between two series' values, each list tied to one format source, and
 * paints or hit-tests them. kind is the type this item reports, and it also picks the brush
 * variant and the resource string; PlotLayout creates one with 17 and one with 18. setSource and
 * reset empty the list, so rectangles must be added again through addRect on each layout.
 */
package com.elrevia.chart;

import com.elrevia.paint.Canvas;
import com.elrevia.paint.Rect;
import com.elrevia.paint.RectRegion;
import com.elrevia.util.F1Exception;
import com.elrevia.util.ObjArrayList;

class LegendLayout extends ObjArrayList implements ChartItem {
    private FormatSource source;

    private ChartItemView context;
    private short  kind;

    LegendLayout(ChartItemView context, short kind) {
        this.context = context;
        this.kind = kind;
    }
    void addRect(int x, int y, int cx, int cy) {
        add(new Rect(x, y, cx, cy));
    }

    /**
     * In hit mode, mode zero tries the whole item; otherwise the first rectangle that holds the
     * anchor makes it pending. Draw mode sets the pen and brush once for all rectangles, with
     * brush variant 1 only for kind 17.
     */
    void paintLegend(Canvas canvas, HoverTracker tracker) {
   
        if(canvas == null) { // Hit mode
            if(tracker.isModeZero()) {
                tracker.tryHit(this);
            }
            else {
                for(int idx = 0; idx < super.size; idx ++) {
                    if(getRect(idx).contains(tracker.anchorX, tracker.anchorY)) {
                        tracker.setPending(this);
                        break;
                    }
                }
            }
        }
        else {
            canvas.setPen(this.source.getShapeFormat());
            this.context.applyBrush(canvas, source.getPaintFormat(), (this.kind == 17 ? 1 : 0));

            for(int idx = 0; idx < super.size; idx ++) {
                Rect rect = getRect(idx);
                ChartItemView.drawScaledRect(canvas, rect.x, rect.y, rect.width, rect.height, true);
            }
        }
   }
    public void getCellPosition(int[] out) { }

    Rect getRect(int index) {
        return (Rect)(index >= super.size ? null : super.items[index]);
    }

    public Format getFormat() {
        return 
            this.source.getFormat();
    }

    public Object getValue() {
        return this.source;
    }

    public String getText() {
        return this.context.getResourceString(
            this.kind == 17
                ? 22
                : 23);
    }

    public short getType() {
        return this.kind;
    }

    public void fillBuffer(RectRegion output) {
        for(int idx = super.size; idx --> 0;) {
            ChartItemView.markCorners(output, getRect(idx));
        }
    }
    void reset() {
        resize(0, false);
    }
    /**
     * Active only while the chart style reports auto range, the same flag applyData requires
     * before enabling these rectangles.
     */
    public boolean isActive() {
        return this.context.getStyleCache().isAutoRange();
    }
    void setSource(FormatSource source) {
        this.source = source;
        resize(0, false);
    }
    public void applyFormat(Format format) throws F1Exception {
        this.source.applyFormat(format);
    }
}
