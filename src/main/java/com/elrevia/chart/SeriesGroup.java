/*
 * Keeps one AbstractSeries element per series of the owner's style cache, built through the
 * subclass's getElement and rebuilt only when marked dirty. createSizedCopy performs that rebuild
 * and refreshes the two border items, which every dispatch path does before using elements. Bounds
 * start from the frame-expanded rectangle and are clipped by each element into one reused Bounds2.
 * Each forwarding method skips inactive elements. A null canvas means hit testing through the
 * HoverTracker, and a non-null one means painting.
 */
package com.elrevia.chart;

import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.ChartElement;
import com.elrevia.util.F1Exception;
import com.elrevia.util.ObjArrayList;

/**
 * Base container for the series elements of a chart.
 * Subclasses supply the concrete series element type.
 */
abstract class SeriesGroup extends ChartItem2 {

    /**
     * After a rebuild, element i is attached to series i of getData.
     */
    private ObjArrayList elements =
            new ObjArrayList();
    /**
     * Set by the constructor so the first createSizedCopy builds the elements.
     */
    private boolean dirty;
    /**
     * Reused by buildBounds, so each call overwrites and returns this same object.
     */
    private Bounds2 bounds =
            new Bounds2();
    /**
     * Reused for whole-element hits; its owner is set to the targeted element before each try.
     */
    ValueSeries                  selection;
    SeriesItem primaryBorder, secondaryBorder;
    private PointLabel    cellRef;

    SeriesGroup(ChartItemView o) {
        super(o);
        selection = new ValueSeries();
        primaryBorder = new SeriesItem(owner, 17, (short) 13, true, false);
        secondaryBorder = new SeriesItem(owner, 13, (short) 15, true, false);
        cellRef = new PointLabel();
        markDirty();
    }

    FormatSource getFrame() {
        return getData().getXValues();
    }
    ValueFormatFlags getMetrics() {
        return getData().getLabelFormat();
    }
    PlotArea getLayout() { return null; }

    abstract short getOrientation();
    abstract boolean hasContent();

    abstract void paintContent(Canvas drawing);

    abstract AbstractSeries getElement(int x);

    /**
     * Active elements paint inside a clip child of kind 101 shaped like this rectangle.
     */
    void paintBody(Canvas drawing) {
        ChartElement e = drawing.getClip().createChild(
                (short) 101);
        e.setPolygon(this.toPolygon());
        drawing.setClipRegion(e);
        for (int o = 0, i = elements.size; o < i; o++) {
            AbstractSeries h = getElementAt(o);
            if (h.isActive()) h.paint(drawing);
        }
        drawing.applyClip();
    }

    abstract void handleInput(Canvas a, HoverTracker hi);

    /**
     * Replaces the inherited copy with clipping: each element, last to first, narrows the given
     * bounds in place.
     */
    void layoutInto(Bounds2 bounds) {
        int s;
        for (s = elements.size;
             s-->0; ) {
            getElementAt(s).clipTo(
                    bounds);
        }
    }

    public void applyFormat(Format f0) throws F1Exception {
        getData().applyFormat(f0);
    }

    /**
     * The primary border is refreshed from the chart when active and cleared otherwise; the
     * secondary is always refreshed from the points.
     */
    void commitBuffers() {
        if (primaryBorder.isActive()) {
            primaryBorder.refreshFromChart(this);
        } else {
            primaryBorder.clear();
        }
        secondaryBorder.refreshFromPoints(
                this);
    }

    void paintBackground(Canvas drawing) {
        for (int i = 0, o = getElementCount(); i < o; i++) {
            AbstractSeries h = getElementAt(i);
            if (h.isActive()) h.drawMarkers(drawing);
        }
    }

    void paintForeground(Canvas drawing) {
        for (int i = 0, o = getElementCount(); i < o; i++) {
            AbstractSeries h = getElementAt(i);
            if (h.isActive()) h.layoutLines(drawing);
        }
    }

    /**
     * Sums countSelected over all elements, giving 0 for none.
     */
    int totalSize() {
        int wh = 0, s;
        for (s = getElementCount(); s-->0; ) {
            wh += getElementAt(s).countSelected();
        }
        return wh;
    }
    public Object getValue() {
        return getData();
    }
    public Format getFormat() {
        return getData().toFormat();
    }
    public String getText() {
        return owner.getResourceString(8);
    }
    boolean isFixedSize() {
        return false;
    }
    /**
     * While plot layout is pending and the controller supplies a tip canvas, bounds are built with
     * it and pending work is flushed; otherwise they are built without a canvas.
     */
    Bounds2 getSizedCopy() {
        Bounds2 bd = null;
        ChartItemView oc = owner;
        if (oc.needsPlotLayout) {
            ChartController ho = oc.getOwnerChart();
            if (ho.ensureTip()) {
                bd = buildBounds(ho.tip);
                ho.flushPending();
            }
        }
        if (bd == null) bd = buildBounds(null);
        return bd;
    }
    ChartTitle getData() {
        return owner.getStyleCache();
    }
    int indexOfElement(AbstractSeries ls) {
        return elements.indexOf(ls);
    }
    void setElement(int i, AbstractSeries ls) {
        elements.items[i] = ls;
    }
    void markDirty() {
        dirty = true;
    }
    AbstractSeries getElementAt(int i) {
        return ((AbstractSeries) elements.items[i]);
    }
    public short getType() {
        return 3;
    }
    /**
     * Border styles are set first. Only indexes beyond the old count get new elements, but every
     * element is reattached to the series at its index, so existing elements may follow different
     * series.
     */
    void rebuildElements() {
        ChartTitle da = getData();
        primaryBorder.setStyle(da.getFormat());
        secondaryBorder.setStyle(da.getMarkerFormat());
        int m = da.getSeriesTotal(), s = elements.size;
        if (s != m) {
            elements.resize(m, true);
            for (int i = s; i < m; i++) {
                setElement(i, getElement(i));
            }
        }
        AbstractSeries ls2;
        for (int i = 0; i < m; i++) {
            ls2 = getElementAt(i);
            ls2.attach(da.getSeries(i));
        }
    }

    /**
     * When printing with a canvas, the content is repainted and the bounds clipped again so they
     * reflect the new content.
     */
    private Bounds2 buildBounds(Canvas va) {
        bounds.setFrom(super.getSizedCopy());
        layoutInto(bounds);
        ChartItemView oc = owner;
        if (va != null && oc.getHost().isPrinting()) {
            refreshAndPaint(va);
            layoutInto(bounds);
        }
        return bounds;
    }

    int getElementCount() {
        return elements.size;
    }

    void forwardEvent(Canvas painter, HoverTracker hi) {
        AbstractSeries h;
        for (int i = 0, o = getElementCount(); i < o; i++) {
            h = getElementAt(i);
            if (h.isActive()) h.renderWith(painter, hi);
        }
    }

    /**
     * Rebuilds elements only when dirty, but refreshes the borders on every call.
     */
    void createSizedCopy() {
        if (dirty) {
            rebuildElements();
            dirty = false;
        }
        commitBuffers();
    }
    /**
     * Sums getExtraCount over all elements.
     */
    int totalExtent() {
        int wh = 0;
        for (int s = getElementCount(),
             i = s; i-->0; ) {
            wh += getElementAt(i).
                    getExtraCount();
        }
        return wh;
    }

    /**
     * Content is painted at most once per plot-layout request, and the flag is cleared after
     * painting.
     */
    void refreshAndPaint(Canvas c) {
        createSizedCopy();
        if (owner.needsPlotLayout) {
            paintContent(c);
            owner.needsPlotLayout = false;
        }
    }

    /**
     * In mode zero, a miss on this group falls through to the subclass with fresh elements.
     * Otherwise a click inside the owner is taken first, and input is forwarded only when there is
     * content.
     */
    void dispatchEvent(Canvas drawing, HoverTracker hi) {
        if (drawing == null) {
            if (hi.isModeZero()) {
                if (!hi.tryHit(this)) {
                    createSizedCopy();
                    handleInput(drawing, hi);
                }
            } else if (owner.containsRect(
                    buildBounds(null))) {
                handleClick(hi);
                if (!hasContent()) return;
                handleInput(drawing, hi);
            }
        } else {
            // Elements are refreshed before handleInput so it sees the current series.
            refreshAndPaint(drawing);
            if (hasContent() &&
                    owner.containsRect(
                            buildBounds(null))) {
                handleInput(drawing, hi);
            }
        }
    }

    /**
     * With a painter, active elements draw overlays; without one, hits are prepared only outside
     * mode zero.
     */
    void forwardToElements(Canvas painter, HoverTracker hi) {
        AbstractSeries h;
        if (painter != null) {
            for (int i = 0, o = getElementCount(); i < o; i++) {
                h = getElementAt(i);
                if (h.isActive()) {
                    h.renderOverlay(painter);
                }
            }
        } else if (!hi.isModeZero()) {
            for (int i = 0, o = getElementCount(); i < o; i++) {
                h = getElementAt(i);
                if (h.isActive()) {
                    h.prepareHit(hi);
                }
            }
        }
    }

    /**
     * Outside mode zero, every label of each active element is tested, and a click selects its
     * element. In mode zero, kind 10 targets a whole element by row and kind 12 targets one label
     * by row and column. With a canvas, every label is painted.
     */
    void handleSelection(Canvas drawing,
                         HoverTracker hi) {
        AbstractSeries h;
        if (drawing == null) {
            if (!hi.isModeZero()) {
                for (int i = 0, o = getElementCount();
                     i < o; i++) {
                    h = getElementAt(i);
                    if (!h.isActive()) continue;
                    for (int j = 0,
                         oj = h.size; j < oj; j++) {
                        PointLabelBox b0 = h.getRenderer(j);
                        if (b0 != null && b0.isActive2() &&
                                b0.handleClick(hi)) {
                            h.select(hi);
                        }
                    }
                }
            } else switch (hi.getKind()) {
                case 10: {
                    h = getElementAt(
                            hi.getRow());
                    selection.setOwner(h);
                    if (hi.tryHit(selection)) {
                        selection.refreshChildren();
                    }
                    break;
                }
                case 12: {
                    int i, j;
                    i = hi.getRow();
                    j = hi.getCol();
                    h = getElementAt(i);
                    PointLabelBox b0 = h.getRenderer(j);
                    // Falls back to cellRef when the element has no renderer at j or that renderer
                    // belongs to another index.
                    if (b0 == null || b0.owner.source.getIndex() != j) {
                        cellRef.bind(h, j);
                        b0 = cellRef.box;
                    }
                    hi.tryHit(b0);
                    break;
                }}
        } else for (int i = 0, o = getElementCount();
                    i < o; i++) {
            h = getElementAt(i);
            if (h.isActive()) {
                for (int j = 0,
                     oj = h.size; j < oj; j++) {
                    PointLabelBox b0 = h.getRenderer(j);
                    if (b0 != null) b0.paintLabel(drawing);
                }
            }
        }
    }

    /**
     * Follows the same pattern as handleSelection: kind 9 targets an element by row, kind 11
     * targets a point label by row and column, and painting calls renderAll on active elements.
     */
    void forwardPointer(Canvas painter, HoverTracker hi) {
        AbstractSeries h;
        if (painter == null) {
            if (!hi.isModeZero()) {
                for (int i = 0, o = getElementCount();
                     i < o; i++) {
                    h = getElementAt(i);
                    if (h.isActive()) h.handleHit(hi);
                }
            } else switch (hi.getKind()) {
                case 9: {
                    h = getElementAt(hi.getRow());
                    hi.tryHit(h); break;
                }
                case 11: {
                    int i, j;
                    i = hi.getRow();
                    j = hi.getCol();
                    h = getElementAt(i);
                    PointLabel hp0 = h.getItem(j);
                    // Falls back to cellRef when the element has no item at j or the item's source
                    // index differs.
                    if (hp0 == null || hp0.source.getIndex() != j) {
                        cellRef.bind(h, j);
                        hp0 = cellRef;
                    }
                    hi.tryHit(hp0);
                    break;
                }}
        } else for (int i = 0, o = getElementCount();
                    i < o; i++) {
            h = getElementAt(i);
            if (h.isActive()) h.renderAll(painter);
        }
    }

    void dispatchToPrimary(Canvas painter, HoverTracker hi) { primaryBorder.paint(painter, hi); }

    void dispatchToSecondary(Canvas painter, HoverTracker hi) { secondaryBorder.paint(painter, hi); }
}
