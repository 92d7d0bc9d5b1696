package com.elrevia.chart;

import com.elrevia.paint.Canvas;
import com.elrevia.util.F1Exception;

/** Chart title element — renders the chart's title text. */
class TitleItem extends ChartItem2 {

    ChartStyle createSizedCopy() {
        return owner.getActiveItem();
    }

    TitleItem(ChartItemView o) {
        super(o);
    }

    FormatSource getFrame() {
        return createSizedCopy();
    }

    PlotArea getLayout() {
        return createSizedCopy();
    }

    ValueFormatFlags getMetrics() {
        return createSizedCopy().getValueFormat();
    }

    boolean isActive2() {
        return createSizedCopy().isLinked();
    }

    void paintBody(Canvas drawing) {
        drawing.getClip().createChild(
                (short) 104).setPolygon(this.toPolygon());
    }

    void layoutTitle(Canvas drawing) {
        // The title may use up to 75% of the width and 50% of the height. It is then centered
        // horizontally at the y inset.
        paintLayout(drawing, createSizedCopy(),
                75, 50);
        x = (owner.width-width)/2;
        y = owner.insetY;
    }

    /**
     * Metrics hold offsets from the centered position set by layoutTitle, so this adds to x and
     * y. It must follow layoutTitle, or the offsets pile up. Rounding is half away from zero:
     * c.x -5 with width 1000 gives -7000/4000 = -1.
     */
    void updateBounds() {
        ValueFormatFlags c = getMetrics();
        x += (c.x*owner.width+
                (c.x < 0 ? -4000 : 4000)/2)/4000;
        y += (c.y*owner.height+
                (c.y < 0 ? -4000 : 4000)/2)/4000;
        owner.clampToBounds(this);
    }

    public void applyFormat(Format f0) throws F1Exception {
        createSizedCopy().applyFormat(f0);
    }

    public Format getFormat() {
        return createSizedCopy().getFormat();
    }

    public Object getValue() {
        return createSizedCopy();
    }

    public String getText() {
        return owner.getResourceString(9);
    }

    /**
     * Stores the offset from the centered default position, the inverse of updateBounds.
     */
    void scaleMetrics(ValueFormatFlags df, int wp, int hp) {
        int dx, dy;
        dx = x-(wp-width)/2;
        dy = y-owner.insetY;
        df.x = (dx*4000+(dx < 0 ? -wp : wp)/2)/wp;
        df.y = (dy*4000+(dy < 0 ? -hp : hp)/2)/hp;
    }
    void dispatchEvent(Canvas drawing, HoverTracker hi) {
        if (drawing == null) {
            if (hi.isModeZero()) hi.tryHit(this);
            else if (isActive2() &&
                    owner.containsRect(this)) handleClick(hi);
        } else if (isActive2() &&
                owner.containsRect(this)) {
            paintTranslated(drawing);
        }
    }

    public short getType() {
        return 2;
    }
}
