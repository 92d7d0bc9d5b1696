/*
 * Root view of one chart. It owns the title and legend views and a plot layout object, which is
 * rebuilt to match the host model's chart type. Chart events only set layout and repaint flags;
 * flushRepaint turns the repaint flags into invalidations, and the next draw lays the chart out
 * when needsFullLayout is set. drawWithTracker serves both painting and hit testing, so a
 * HoverTracker can find items by type and cell. The static and instance helpers set brushes, pens
 * and colours, draw marker shapes, and add 5x5 selection handles to a RectRegion. They share the
 * reusable clip text buffer and path buffer.
 */
package com.elrevia.chart;

import com.elrevia.paint.CellValue;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.CellValue2;
import com.elrevia.paint.ChartElement;
import com.elrevia.paint.ColorState;
import com.elrevia.paint.RectRegion;
import com.elrevia.paint.Polygon2;
import com.elrevia.paint.Rect;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.TextBuffer;

public class ChartItemView extends ChartItem2 {
    private ChartController owner;
    private ChartModel2 host;
    /**
     * Zoom percent set on the canvas for each paint; it starts at 100 and the canvas' own zoom is
     * restored afterwards.
     */
    private int zoom;
    private ChartTitle styleCache;
    private ChartStyle dataModel;
    private Legend legendModel;
    private SeriesGroup layoutStrategy;
    /**
     * Repaint flags gathered by onChartEvent and cleared by flushRepaint.
     */
    private boolean repaintTitle;
    private boolean repaintPlot;
    private boolean repaintLegend;
    private boolean repaintChart;
    private ItemGrid legendView;
    private TitleItem titleView;
    /**
     * Area for the current pass: the canvas' measured area when painting, or a test box when hit
     * testing; containsRect checks items against it.
     */
    private Rect clipRect;
    /**
     * Text buffer shared by every caller of getClipBuffer, which empties it on each call.
     */
    private ResettableCharBuffer clipBuffer;
    private Rect drawRect;
    /**
     * Scratch polygon reused by drawShape and handed out by getPathBuffer; each use overwrites its
     * points.
     */
    private Polygon2 pathBuffer;
    /**
     * Set by layoutAll and cleared only after layoutAndDraw succeeds in a paint, so a layout that
     * throws is tried again on the next paint.
     */
    boolean needsFullLayout;
    boolean needsPlotLayout;
    boolean needsLegendLayout;
    /**
     * Insets measured on the canvas in layoutAndDraw from 144, 72 and 36 units, so within each
     * axis they keep a 4:2:1 ratio apart from rounding.
     */
    int insetX;
    int insetY;
    int insetX72;
    int insetY72;
    int insetX36;
    int insetY36;
    /**
     * Canvas resolutions stored by layoutAndDraw; twipsToPixels and the painter bounds divide by
     * them.
     */
    int pixelsPerUnitX;
    int pixelsPerUnitY;

    /**
     * Builds the child views, then refreshStyle creates the first plot layout object, because
     * layoutStrategy is still null. layoutAll then marks everything for layout on the first paint.
     * No controller is set yet, so getParentTracker returns null during construction.
     */
    public ChartItemView(ChartModel2 model) {
        super(null);
        this.host = model;
        this.zoom = 100;
        this.legendView = new ItemGrid(this);
        this.titleView = new TitleItem(this);
        this.clipRect = new Rect();
        this.drawRect = new Rect();
        this.clipBuffer = new ResettableCharBuffer();
        this.pathBuffer = new Polygon2();
        this.refreshStyle();
        this.layoutAll();
    }

    ChartItemView(ChartModel2 model, ChartController controller) {
        // The controller is assigned only after the one-argument constructor has run, so
        // refreshStyle there sees no tracker.
        this(model);
        this.owner = controller;
    }

    /**
     * Attaches a child clip element covering this view to the canvas' image map and makes it the
     * clip region; this method draws nothing itself.
     */
    void drawChart(Canvas canvas) {
        ChartElement chartElement = canvas.getClip().createChild((short) 100);
        chartElement.setPolygon(this.toPolygon());
        canvas.setClipRegion(chartElement);
    }

    /**
     * Adds a square handle whose corners lie 2 units above and left of the point and 3 units below
     * and right of it; for the point (10,10) it adds the corners (8,8) and (13,13).
     */
    static void markPoint(RectRegion polygonList, int x, int y) {
        x -= 2;
        y -= 2;
        polygonList.add(x, y, x + 5, y + 5);
    }

    /**
     * The plot starts as the view's size minus one inset on every side, in coordinates relative to
     * the view. For a height of 1000 and insetY 50, the plot is 900 high. With an active title 80
     * high it moves to y 180 and becomes 770 high. The legend is painted but does not shrink the
     * plot.
     */
    private void drawWithPlotRect(Canvas canvas) {
        this.layoutStrategy.setBounds(this.insetX, this.insetY, super.width - 2 * this.insetX, super.height - 2 * this.insetY);
        if (this.titleView.isActive2()) {
            this.titleView.layoutTitle(canvas);
            this.layoutStrategy.y += this.titleView.height + this.insetY;
            this.layoutStrategy.height -= this.titleView.height + this.insetY;
            this.titleView.updateScale();
        }
        if (this.legendView.isActive2()) {
            this.legendView.paintDirty(canvas);
        }
        this.layoutStrategy.updateScale();
    }

    void clampToBounds(Bounds2 rect) {
        // The box being clamped against is this view shifted up and left by the 72-unit insets.
        // The shift is undone at the end, so the view's own position is unchanged on return.
        this.translate(-this.insetX72, -this.insetY72);
        // A rect larger than the box on an axis is cut to the box on that axis. Otherwise it is
        // slid back inside: with a box at x 0 of width 100, a rect at x 80 of width 40 moves to x
        // 60.
        if (rect.width > super.width) {
            rect.x = this.x;
            rect.width = super.width;
        } else {
            if (rect.x < this.x) {
                rect.x = this.x;
            }
            if (rect.x + rect.width > this.x + super.width) {
                rect.x -= rect.x + rect.width - (this.x + super.width);
            }
        }
        if (rect.height > super.height) {
            rect.y = super.y;
            rect.height = super.height;
        } else {
            if (rect.y < super.y) {
                rect.y = super.y;
            }
            if (rect.y + rect.height > super.y + super.height) {
                rect.y -= rect.y + rect.height - (super.y + super.height);
            }
        }
        this.translate(this.insetX72, this.insetY72);
    }

    void onChartEvent(ChartEvent chartEvent) {
        // A plot init marks the layout object dirty in addition to any other layout work the event
        // asks for.
        if (chartEvent.isInitPlotLayout()) {
            this.layoutStrategy.markDirty();
        }
        // A whole-chart layout already covers the plot and the legend, so the narrower layout
        // checks run only without it.
        if (chartEvent.isLayoutChart()) {
            this.layoutAll();
        } else {
            if (chartEvent.isLayoutPlot() || chartEvent.isLayoutSeries() || chartEvent.isLayoutDataPoint()) {
                this.layoutPlot();
            }
            if (chartEvent.isLayoutLegend()) {
                this.layoutLegend();
            }
        }
        // Flags are only gathered here. They add up over several events until flushRepaint turns
        // them into invalidations, and a whole-chart repaint makes the finer flags unneeded.
        if (chartEvent.isRepaintChart()) {
            this.repaintChart = true;
        } else {
            if (chartEvent.isRepaintLegend()) {
                this.repaintLegend = true;
            }
            if (chartEvent.isRepaintPlot() || chartEvent.isRepaintSeries() || chartEvent.isRepaintDataPoint()) {
                this.repaintPlot = true;
            }
            if (chartEvent.isRepaintTitle()) {
                this.repaintTitle = true;
            }
        }
        this.owner.requestUpdate(4);
    }

    void flushRepaint() {
        // A whole-chart repaint invalidates the full view. Otherwise each flagged part invalidates
        // a sized copy of its own bounds.
        try {
            if (this.repaintChart) {
                this.owner.invalidateView();
            } else {
                if (this.repaintLegend) {
                    this.owner.invalidateBounds(this.legendView.getSizedCopy());
                }
                if (this.repaintPlot) {
                    this.owner.invalidateBounds(this.layoutStrategy.getSizedCopy());
                }
                if (this.repaintTitle) {
                    this.owner.invalidateBounds(this.titleView.getSizedCopy());
                }
            }
        } finally {
            this.repaintTitle = false;
            this.repaintPlot = false;
            this.repaintLegend = false;
            this.repaintChart = false;
        }
    }

    /**
     * Whether an item reaches into the clip: the area being painted, or the 1x1 box under the
     * mouse when hit testing.
     */
    boolean containsRect(Bounds2 rect) {
        return this.clipRect.intersects(rect);
    }

    public void draw(Canvas canvas) {
        this.drawWithTracker(canvas, (HoverTracker)null);
    }

    // A null canvas means hit testing for the tracker instead of painting.
    void drawWithTracker(Canvas canvas, HoverTracker hoverTracker) {
        // -1 means the canvas zoom was not changed, so the finally block leaves it alone. This is
        // always the case when hit testing.
        int savedZoom = -1;
        try {
            try {
                boolean isPrinting = this.host.isPrinting();
                if (canvas == null) {
                    // Mode 0 searches by type and cell rather than by point. The huge clip lets
                    // every item take part, and a match on this view itself ends the search at
                    // once.
                    if (hoverTracker.isModeZero()) {
                        this.clipRect.setBounds(-100000, -100000, 200000, 200000);
                        if (hoverTracker.tryHit(this)) return;
                    } else {
                        // In point mode nothing is tested unless host.isPrinting() is true;
                        // otherwise the clip becomes the single unit under the anchor point.
                        if (!isPrinting) return;
                        this.clipRect.setBounds(hoverTracker.anchorX, hoverTracker.anchorY, 1, 1);
                        this.handleClick(hoverTracker);
                    }
                } else {
                    savedZoom = canvas.getZoomPercent();
                    canvas.setZoom(this.zoom);
                    // When host.isPrinting() is false, a paint shows only resource text 25 inside
                    // the view's frame, in place of the chart.
                    if (!isPrinting) {
                        this.drawText(canvas, this.getResourceString(25));
                        return;
                    }
                    this.clipRect.copyFrom(canvas.measure());
                    // Layout needs the canvas scale and resolution, so it waits for a paint rather
                    // than running when an event arrives.
                    if (this.needsFullLayout) {
                        this.layoutAndDraw(canvas);
                        this.needsFullLayout = false;
                    }
                    if (canvas.hasClip()) {
                        this.drawChart(canvas);
                    }
                    this.paintFrame(canvas);
                }
                // Plot, title and legend each receive the same canvas and tracker; a null canvas
                // makes this a hit-test pass.
                this.layoutStrategy.dispatchEvent(canvas, hoverTracker);
                this.titleView.dispatchEvent(canvas, hoverTracker);
                this.legendView.dispatchEvent(canvas, hoverTracker);
                // paintHighlight returns at once for a null canvas, so handles are drawn only
                // while painting.
                if (hoverTracker != null) {
                    hoverTracker.paintHighlight(canvas, this.clipRect);
                }
                if (canvas != null && canvas.hasClip()) {
                    canvas.applyClip();
                }
            } catch (Throwable throwable) {
                // While painting, any failure is shown as the exception text in the view's frame;
                // during hit testing it is dropped.
                if (canvas != null) {
                    this.drawText(canvas, throwable.toString());
                }
            }
        } finally {
            if (savedZoom != -1) {
                canvas.setZoom(savedZoom);
            }
        }
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public void applyFormat(Format format) throws F1Exception {
        this.host.setFormat(format);
    }

    public void fillBuffer(RectRegion polygonList) {
        // Places eight handles around the view: four corners, then the middle of each side. The
        // view is shifted by (-3,-3) first and restored afterwards; with x 10 and width 100, the
        // left handles centre on 7 and the right ones on 106.
        this.translate(-3, -3);
        ChartItemView bounds = this;
        ChartItemView.markCorners(polygonList, bounds);
        ChartItemView.markTopBottom(polygonList, bounds);
        ChartItemView.markLeftRight(polygonList, bounds);
        this.translate(3, 3);
    }

    /**
     * Either flag may be off; the midpoint is rounded toward zero, so (0,0) to (9,5) marks (4,2).
     */
    static void markRect(RectRegion polygonList, int x1, int y1, int x2, int y2, boolean midpoint, boolean endpoints) {
        if (endpoints) {
            ChartItemView.markPoint(polygonList, x1, y1);
            ChartItemView.markPoint(polygonList, x2, y2);
        }
        if (midpoint) {
            ChartItemView.markPoint(polygonList, x1 + (x2 - x1) / 2, y1 + (y2 - y1) / 2);
        }
    }

    static void markPath25(RectRegion polygonList, Polygon2 polygon2) {
        // Picks the vertex a quarter of the way through the path: a count of 10 gives index 2. A
        // count of 0 still reads element 0.
        int index = polygon2.count * 25 / 100;
        ChartItemView.markPoint(polygonList, polygon2.xs[index], polygon2.ys[index]);
    }

    static void markPathMid(RectRegion polygonList, Polygon2 polygon2) {
        // Middle vertex by integer division: a count of 5 marks vertex 2.
        int index = polygon2.count / 2;
        ChartItemView.markPoint(polygonList, polygon2.xs[index], polygon2.ys[index]);
    }

    static void markPathFirst(RectRegion polygonList, Polygon2 polygon2) {
        // Uses the first vertex's x and a y halfway between the first vertex and the middle one:
        // ys 10 and 30 give 20.
        int first = polygon2.ys[0];
        int middle = polygon2.ys[polygon2.count / 2];
        ChartItemView.markPoint(polygonList, polygon2.xs[0], first + (middle - first) / 2);
    }

    static void markCorners(RectRegion polygonList, Bounds2 rect) {
        int left = rect.x;
        int top = rect.y;
        // width - 1 is the last unit inside the rect: x 0 with width 10 gives a right edge of 9.
        int right = rect.x + rect.width - 1;
        int bottom = rect.y + rect.height - 1;
        ChartItemView.markPoint(polygonList, left, top);
        ChartItemView.markPoint(polygonList, right, top);
        ChartItemView.markPoint(polygonList, left, bottom);
        ChartItemView.markPoint(polygonList, right, bottom);
    }

    static void markTopBottom(RectRegion polygonList, Bounds2 rect) {
        // The centre is rounded down: x 0 with width 9 gives 4.
        int centerX = rect.x + rect.width / 2;
        ChartItemView.markPoint(polygonList, centerX, rect.y);
        ChartItemView.markPoint(polygonList, centerX, rect.y + rect.height - 1);
    }

    static void markLeftRight(RectRegion polygonList, Bounds2 rect) {
        int centerY = rect.y + rect.height / 2;
        ChartItemView.markPoint(polygonList, rect.x, centerY);
        ChartItemView.markPoint(polygonList, rect.x + rect.width - 1, centerY);
    }

    /**
     * Each list entry must be a Bounds2. A handle goes at its centre, and the entries are walked
     * from last to first.
     */
    static void markPoints(RectRegion polygonList, ObjArrayList objArrayList) {
        int index = objArrayList.size;
        while (index-- > 0) {
            Bounds2 rect = (Bounds2)objArrayList.items[index];
            ChartItemView.markPoint(polygonList, rect.x + rect.width / 2, rect.y + rect.height / 2);
        }
    }

    public Format getFormat() {
        return this.host.getFormat();
    }

    public Object getValue() {
        return this.host;
    }

    public String getText() {
        return this.getResourceString(7);
    }

    public short getType() {
        // Type code 1; HoverTracker.tryHit compares it with the kind being searched for.
        return 1;
    }

    HoverTracker getParentTracker() {
        if (this.owner != null) {
            return this.owner.getTracker();
        }
        return null;
    }

    ChartStyle getActiveItem() {
        return this.dataModel;
    }

    ChartController getOwnerChart() {
        return this.owner;
    }

    PlotArea getAreaStyle() {
        return this.host.getPlotArea();
    }

    ChartModel2 getHost() {
        return this.host;
    }

    ChartLayout getChartData() {
        return this.host.getLayout();
    }

    /**
     * The buffer is emptied on every call and the same object is returned, so text from a previous
     * caller is lost.
     */
    ResettableCharBuffer getClipBuffer() {
        this.clipBuffer.clear();
        return this.clipBuffer;
    }

    Polygon2 getPathBuffer() {
        return this.pathBuffer;
    }

    Rect getDrawRect() {
        return this.drawRect;
    }

    PlotArea getPlotArea() {
        return this.host.getPlotArea();
    }

    Legend getLegendModel() {
        return this.legendModel;
    }

    CellValue2 getTextFormat() {
        return this.host.getPlotArea().getMarkerFormat();
    }

    ChartTitle getStyleCache() {
        return this.styleCache;
    }

    SeriesGroup getLayoutStrategy() {
        return this.layoutStrategy;
    }

    int getPlotHeight() {
        return this.layoutStrategy.height;
    }

    int getPlotWidth() {
        return this.layoutStrategy.width;
    }

    private void drawText(Canvas canvas, String string) {
        // Used when the host says it is not printing and for error text: a frame drawn with pen
        // style 1, then the text over the whole view in the plot area's font, colour and marker
        // format.
        canvas.setPenStyle(1);
        canvas.drawFrame(this.x, this.y, this.width, this.height);
        TextBuffer textBuffer = this.getClipBuffer();
        textBuffer.setString(string);
        PlotArea plotArea = this.host.getPlotArea();
        this.applyFill(canvas, plotArea);
        ChartItemView.drawCell(canvas, textBuffer, this, plotArea.getMarkerFormat());
    }

    void refreshStyle() {
        // The title, style and legend are read again on every call, so a layout after a model
        // change sees the current objects.
        this.styleCache = this.host.getTitle();
        this.dataModel = this.host.getStyle();
        this.legendModel = this.host.getLegend();
        // The plot layout object is rebuilt only when there is none or when the host's chart type
        // differs from its getOrientation value.
        if (this.layoutStrategy == null || this.host.getChartType() != this.layoutStrategy.getOrientation()) {
            // keep the tracker's selection while the plot layout is replaced
            HoverTracker tracker = this.getParentTracker();
            // Before the swap the tracker stores the kind and cell of the current selection. retry
            // searches for them again in the new layout object.
            if (tracker != null) {
                tracker.refresh();
            }
            switch (this.host.getChartType()) {
                case 0:
                    this.layoutStrategy = new PlainSeriesGroup(this);
                    break;
                case 1:
                    this.layoutStrategy = new PieGroup(this);
                    break;
                case 2:
                    this.layoutStrategy = new BarGroup(this);
                    break;
                case 3:
                    this.layoutStrategy = new LineGroup(this);
                    break;
                case 4:
                    this.layoutStrategy = new RadarGroup(this);
                    break;
                case 5:
                    this.layoutStrategy = new MixedGroup(this);
                    break;
                case 6:
                    this.layoutStrategy = new TileGroup(this);
                    break;
                case 7:
                    this.layoutStrategy = new TreemapGroup(this);
                    break;
                case 8:
                    this.layoutStrategy = new BubbleGroup(this);
                    break;
                case 9:
                    this.layoutStrategy = new BubbleLabelGroup(this);
                    break;
                // An unlisted chart type leaves layoutStrategy as it was, or null on the first
                // call.
                default:
                    break;
            }
            if (tracker != null) {
                tracker.retry();
            }
        }
    }

    void layoutAll() {
        this.needsFullLayout = true;
        this.layoutPlot();
        this.layoutLegend();
    }

    void layoutLegend() {
        this.needsLegendLayout = true;
    }

    void layoutPlot() {
        this.needsPlotLayout = true;
    }

    void layoutAndDraw(Canvas canvas) {
        // refreshStyle runs first so that the bounds set below go to a layout object that matches
        // the current chart type.
        this.refreshStyle();
        this.insetX = canvas.scaleX(144);
        this.insetY = canvas.scaleY(144);
        this.insetX72 = canvas.scaleX(72);
        this.insetY72 = canvas.scaleY(72);
        this.insetX36 = canvas.scaleX(36);
        this.insetY36 = canvas.scaleY(36);
        this.pixelsPerUnitX = canvas.getResolutionX();
        this.pixelsPerUnitY = canvas.getResolutionY();
        if (this.host.isLoaded()) {
            this.drawWithPlotRect(canvas);
        } else {
            this.layoutFromModel(canvas);
        }
        // The painter receives the view size converted back to 1440ths of the resolution unit: a
        // width of 960 at resolution 96 gives 14400.
        this.host.getPainter().setBounds(0, 0, (int)(super.width * 1440.0 / this.pixelsPerUnitX), (int)(super.height * 1440.0 / this.pixelsPerUnitY));
    }

    private void layoutFromModel(Canvas canvas) {
        // Unlike drawWithPlotRect, every part here takes its bounds from its own updateBounds. The
        // title is laid out before its bounds are read.
        this.layoutStrategy.updateBounds();
        if (this.titleView.isActive2()) {
            this.titleView.layoutTitle(canvas);
            this.titleView.updateBounds();
        }
        if (this.legendView.isActive2()) {
            this.legendView.updateBounds();
            this.legendView.paintDirty(canvas);
        }
    }

    void applyBrush(Canvas canvas, CellValue cellValue, int index) {
        // A cell that holds a full value is applied directly. Otherwise the fill is built from its
        // three style parts, and an empty cell takes style 1 with the caller's automatic index as
        // styleA.
        if (cellValue.isValue()) {
            canvas.applyCell(cellValue);
            return;
        }
        int styleC = cellValue.getStyleC();
        int styleB;
        int styleA;
        if (cellValue.isEmpty()) {
            styleB = 1;
            styleA = index;
        } else {
            styleB = cellValue.getStyleB();
            styleA = cellValue.getStyleA();
        }
        canvas.setFillStyle(styleB, styleA, styleC);
    }

    /**
     * Sets the font and the text colour of the format for the text drawn next (Canvas.setRotation
     * sets the text colour).
     */
    void applyFill(Canvas canvas, PlotArea plotArea) {
        canvas.setFont(plotArea.getFillFormat());
        canvas.setRotation(plotArea.getFontColorIndex());
    }

    void drawItemSimple(Canvas canvas, Series series) {
        CellValue cellValue = series.getFormat().getPaintFormat();
        this.applyBrush(canvas, cellValue, series.getPatternIndex());
    }

    void drawSeriesItem(Canvas canvas, ChartGroup chartGroup) {
        int colorIndex;
        // The automatic colour uses the group's first index only when the title cache is enabled
        // and the host auto-scales; otherwise it uses the second index.
        if (this.styleCache.isEnabled() && this.host.isAutoScale()) {
            colorIndex = ChartTables.getColorIndex(chartGroup.getIndexA());
            this.applyBrush(canvas, chartGroup.getFormat().getPaintFormat(), colorIndex);
        } else {
            colorIndex = ChartTables.getColorIndex(chartGroup.getIndexB());
            this.applyBrush(canvas, chartGroup.getFormat().getPaintFormat(), colorIndex);
        }
        // The swap must follow applyBrush, because it rewrites the style parts that applyBrush
        // just set on the canvas text style.
        if (chartGroup.isReversed()) {
            CellValue cellValue = canvas.getTextStyle();
            int styleA = cellValue.getStyleA();
            cellValue.setStyleA(cellValue.getStyleC());
            cellValue.setStyleC(styleA);
        }
    }

    void applyLineStyleSimple(Canvas canvas, Series series) {
        ColorState colorState = series.getFormat().getShapeFormat();
        // A solid line takes the series' automatic pattern index as its colour; any other shape
        // format sets its own colours.
        if (colorState.isSolid()) {
            canvas.setColor(series.getPatternIndex());
        } else {
            canvas.applyColors(colorState);
        }
    }

    void applyLineStyle(Canvas canvas, ChartGroup chartGroup) {
        ColorState colorState = chartGroup.getFormat().getShapeFormat();
        if (colorState.isSolid()) {
            // Uses the same choice of index as drawSeriesItem, so lines and fills of a group get
            // the same automatic colour.
            int colorIndex = this.styleCache.isEnabled() && this.host.isAutoScale() ? ChartTables.getColorIndex(chartGroup.getIndexA()) : ChartTables.getColorIndex(chartGroup.getIndexB());
            canvas.setColor(colorIndex);
        } else {
            canvas.applyColors(colorState);
        }
    }

    void applyMarker(Canvas canvas, TrendLine trendLine) {
        ColorState colorState = trendLine.getBorderFormat();
        if (colorState.isSolid()) {
            // A solid border sets the fill style from its two colours with 30 in the middle; any
            // other format sets its own colours.
            canvas.setFillStyleValues(colorState.getColorB(), 30, colorState.getColorA());
        } else {
            canvas.applyColors(colorState);
        }
    }

    static void drawPathScaled(Canvas canvas, Polygon2 polygon2) {
        // Moves the canvas origin to the polygon's bounding-box corner and draws the polygon
        // relative to it. With a box at (50,20), the vertex (60,25) is drawn as (10,5). Both
        // shifts are undone, so the polygon's points end as they began.
        Rect rect = polygon2.getBounds();
        int dx = rect.x;
        int dy = rect.y;
        canvas.shiftOrigin(dx, dy);
        polygon2.translate(-dx, -dy);
        canvas.drawPolygonAll(polygon2);
        polygon2.translate(dx, dy);
        canvas.shiftOrigin(-dx, -dy);
    }

    /**
     * Draws a text in the box with the alignment and rotation of style.
     */
    static void drawCell(Canvas canvas, TextBuffer text, Bounds2 box, CellValue2 style) {
        // Bounds takes edges rather than a size: a box (10,20) of size 100 by 30 becomes left 10,
        // top 20, right 110, bottom 50.
        canvas.drawCell(text, new Bounds(box.x, box.y, box.x + box.width, box.y + box.height), style);
    }

    /**
     * inclusive adds one unit to each size so that the far edges are covered too: width 10 then
     * paints 11.
     */
    static void drawScaledRect(Canvas canvas, int x, int y, int width, int height, boolean inclusive) {
        canvas.shiftOrigin(x, y);
        // Filled with the brush and outlined with the pen, each only when set.
        if (inclusive) {
            canvas.paintRect(0, 0, width + 1, height + 1);
        } else {
            canvas.paintRect(0, 0, width, height);
        }
        canvas.shiftOrigin(-x, -y);
    }

    void applyPen(Canvas canvas, DataPointStyle penStyle, int index) {
        int color;
        int lineStyle;
        // An indexed style takes colour and line style from the tables by index; otherwise it uses
        // its own values. -1 in either part resets that part on the canvas instead of setting it.
        if (penStyle.indexed) {
            color = ChartTables.getFillIndex(index);
            lineStyle = ChartTables.getMarkerIndex(index);
        } else {
            color = penStyle.color;
            lineStyle = penStyle.lineStyle;
        }
        if (lineStyle == -1) {
            canvas.resetLineStyle();
        } else {
            canvas.setPenStyle(lineStyle);
        }
        if (color == -1) {
            canvas.resetFillStyle();
        } else {
            canvas.fillRect(20, color);
        }
    }

    void drawShape(Canvas canvas, DataPointStyle penStyle, Bounds2 rect, int index) {
        short shape = penStyle.getShape(index);
        // Shape 0 draws nothing and leaves the pen untouched. A code not handled below still
        // applies the pen but draws nothing.
        if (shape == 0) {
            return;
        }
        this.applyPen(canvas, penStyle, index);
        switch (shape) {
            case 1: {
                canvas.paintRect(rect.x, rect.y, rect.width + 1, rect.height + 1);
                break;
            }
            case 2: {
                // Diamond built in the shared path buffer: top, left, bottom and right mid-points.
                Polygon2 polygon2 = this.getPathBuffer();
                polygon2.count = 4;
                polygon2.xs[0] = polygon2.xs[2] = rect.x + rect.width / 2;
                polygon2.xs[1] = rect.x;
                polygon2.xs[3] = rect.x + rect.width;
                polygon2.ys[0] = rect.y;
                polygon2.ys[1] = polygon2.ys[3] = rect.y + rect.height / 2;
                polygon2.ys[2] = rect.y + rect.height;
                canvas.drawPolygonAll(polygon2);
                break;
            }
            case 3:
            case 10: {
                Polygon2 polygon2 = this.getPathBuffer();
                polygon2.count = 3;
                polygon2.xs[0] = rect.x + rect.width / 2;
                polygon2.xs[1] = rect.x;
                polygon2.xs[2] = rect.x + rect.width;
                // Triangle: shape 3 has its apex at the top and base at the bottom; shape 10 is
                // the same triangle flipped.
                polygon2.ys[0] = shape == 3 ? rect.y : rect.y + rect.height;
                polygon2.ys[1] = polygon2.ys[2] = shape == 3 ? rect.y + rect.height : rect.y;
                canvas.drawPolygonAll(polygon2);
                break;
            }
            case 4: 
            case 5: 
            case 9: {
                canvas.paintRect(rect.x, rect.y, rect.width, rect.height);
                // The lines are inset by 1 and 2 units so they stay inside the outline. Shape 4
                // draws the box with both diagonals, 5 the diagonals plus a centred plus sign, and
                // 9 only the plus sign.
                if (shape != 9) {
                    canvas.lineTo(rect.x + 1, rect.y + 1, rect.x + rect.width - 2, rect.y + rect.height - 2);
                    canvas.lineTo(rect.x + 1, rect.y + rect.height - 2, rect.x + rect.width - 2, rect.y + 1);
                }
                if (shape == 4) break;
                canvas.lineTo(rect.x + rect.width / 2, rect.y + 1, rect.x + rect.width / 2, rect.y + rect.height - 2);
                canvas.lineTo(rect.x + 1, rect.y + rect.height / 2, rect.x + rect.width - 2, rect.y + rect.height / 2);
                break;
            }
            case 11: {
                // Shape 11 fills the left half and shape 6 the right half, each one unit larger
                // like shape 1.
                canvas.paintRect(rect.x, rect.y, rect.width / 2 + 1, rect.height + 1);
                break;
            }
            case 6: {
                canvas.paintRect(rect.x + rect.width / 2, rect.y, rect.width / 2 + 1, rect.height + 1);
                break;
            }
            case 7: {
                canvas.paintRect(rect.x, rect.y, rect.width + 1, rect.height + 1);
                break;
            }
            case 8: {
                canvas.drawFilledRect(rect.x, rect.y, rect.width, rect.height);
            }
        }
    }

    String getResourceString(int id) {
        // Without a controller there is no resource group, so null is returned; getString behaves
        // the same way.
        if (this.owner != null) {
            Group group = this.owner.getModelGroup();
            return Resources.getResources(group).getPlainText(id);
        }
        return null;
    }

    /**
     * Missing arguments are passed to the formatter as null.
     */
    String getString(int id, String string) {
        return this.getString(id, string, null, null);
    }

    String getString(int id, String string, String string2) {
        return this.getString(id, string, string2, null);
    }

    String getString(int id, String string, String string2, String string3) {
        if (this.owner != null) {
            Group group = this.owner.getModelGroup();
            return Resources.getResources(group).formatWithThreeArgs(id, string, string2, string3);
        }
        return null;
    }

    public int getZoom() {
        return this.zoom;
    }

    FormatSource getFrame() {
        return this.host.getPlotArea();
    }

    PlotArea getLayout() {
        return this.host.getPlotArea();
    }

    ValueFormatFlags getMetrics() {
        return this.host.getPlotArea().getValueFormat();
    }

    // converts twips (1/1440 inch) to device pixels
    int twipsToPixelsX(int twips) {
        // The multiply comes before the divide so precision is kept, and the result rounds toward
        // zero: 1440 twips at 96 gives 96 pixels, but 10 twips gives 0.
        return twips * this.pixelsPerUnitX / 1440;
    }

    int twipsToPixelsY(int twips) {
        return twips * this.pixelsPerUnitY / 1440;
    }
}
