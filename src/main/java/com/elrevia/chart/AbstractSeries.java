/*
 * Keeps one PointLabel per data value of a Series in its inherited item array, plus an optional
 * list of SeriesLines for the series' trend lines, and leaves per-point outlines, markers and full
 * drawing to subclasses. attach must run before the rest, because most methods read model and only
 * attach sets it; attach also resizes both lists to match the series. paint registers the series'
 * index, name and combined outline as a clip element before each label writes itself. select and
 * routeHit decide from a HoverTracker's value where the hover goes, and layoutLines turns trend
 * line coefficients into screen segments through the plot's two axis layouts.
 */
package com.elrevia.chart;

import com.elrevia.paint.Canvas;
import com.elrevia.paint.ChartElement;
import com.elrevia.paint.RectRegion;
import com.elrevia.paint.Polygon2;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Rect;
import com.elrevia.util.DoubleList;
import com.elrevia.util.F1Exception;
import com.elrevia.util.ObjArrayList;

abstract class AbstractSeries extends ObjArrayList implements ChartItem
{
    /**
     * Null while the series has no trend lines; attach creates it on demand and drops it when the
     * count falls to zero, so other methods read its size through getLineCount.
     */
    private ObjArrayList lineList;
    Series model;
    ChartItemView chartModel;

    AbstractSeries(ChartItemView chartView)
    {
        chartModel = chartView;
    }

    void paint(Canvas canvas)
    {
        ChartElement element = canvas.getClip().createChild((short) 105);
        // The element carries the series' position and name, by which the image map finds it.
        element.setIndex(getSeriesIndex());
        element.setName(model.getName());
        // The element's polygon is the union outline from computeBounds, built from every point's
        // getBounds part.
        element.setPolygon(computeBounds());
        canvas.setClipRegion(element);

        // Each label writes itself with its own point's outline, taken from the subclass's
        // getBounds.
        for (int i = 0; i < super.size; i++)
        {
            PointLabel item = (PointLabel)super.items[i];
            item.writeLabel(canvas, getBounds(i));
        }

        canvas.applyClip();
    }

    /**
     * Hands the same rectangle to each point's label box, from the last point to the first.
     */
    void clipTo(Bounds2 rect)
    {
        for (int i = super.size; i-- > 0;)
            getRenderer(i).placeLabel(rect);
    }

    abstract void handleHit(HoverTracker tracker);

    void prepareHit(HoverTracker tracker)
    {
    }

    /**
     * The hover stays as it is when the tracker is in mode one, or its value is this series' data
     * label or any point's data reference; only when none of these match is the group's shared
     * selection given this series as owner, refreshed and made pending.
     */
    void select(HoverTracker tracker)
    {
        boolean found = false;
        Object value = tracker.getValue();

        // Values are matched by identity (==), not equals, and mode one skips the per-point loop
        // entirely.
        if ((tracker.isModeOne()) || (value == model.getDataLabel()))
            found = true;
        else for (int i = 0; i < super.size; i++)
        {
            if (value == getData(i).getDataRef())
            {
                found = true;
                break;
            }
        }

        if (!found)
        {
            ValueSeries selection = getRoot().selection;
            selection.setOwner(this);
            selection.refreshChildren();
            tracker.setPending(selection);
        }
    }

    /**
     * Like select, but matches the model itself or a point's group by identity: a match makes the
     * given item the pending target, no match makes the whole series pending.
     */
    void routeHit(HoverTracker tracker, PointLabel item)
    {
        boolean found = false;
        Object value = tracker.getValue();

        if ((tracker.isModeOne()) || (value == model))
            found = true;
        else for (int i = 0; i < super.size; i++)
        {
            if (value == getData(i))
            {
                found = true;
                break;
            }
        }

        if (found)
            tracker.setPending(item);
        else
            tracker.setPending(this);
    }

    abstract void renderAll(Canvas canvas);

    void renderOverlay(Canvas canvas)
    {
    }

    /**
     * Trend lines are painted in list order, each with the same tracker.
     */
    void renderWith(Canvas canvas, HoverTracker tracker) {
        int lineCount = getLineCount();
        for (int i = 0; i < lineCount; i++)
            getLine(i).paint(canvas, tracker);
    }

    public void getCellPosition(int[] position)
    {
        // Fills only the first slot, so the caller supplies an array of at least one element.
        position[0] = model.getSeriesIndex();
    }

    /**
     * Casts the group from getRoot; a layout strategy that is not a SeriesGroup2 makes this throw
     * ClassCastException, and getOwner does the same.
     */
    SeriesGroup2 getModel()
    {
        return (SeriesGroup2)getRoot();
    }

    ChartModel2 getContext()
    {
        return chartModel.getHost();
    }

    /**
     * Counts the points whose label box reports isActive2; the result is between 0 and the number
     * of points.
     */
    int countSelected()
    {
        int selected = 0;

        for (int i = super.size; i-- > 0;)
            if (getRenderer(i).isActive2())
                ++selected;

        return selected;
    }

    ChartGroup getData(int index)
    {
        return getItem(index).source;
    }

    /**
     * For each point the path drops to y 0 at the part's first x, traces the part, returns to its
     * first vertex and drops to 0 again, so the parts are joined along the baseline; a part
     * (10,5),(20,5) adds (10,0),(10,5),(20,5),(10,5),(10,0). Each part needs at least one vertex,
     * and no points gives an empty polygon.
     */
    Polygon2 computeBounds()
    {
        Polygon2 polygon = new Polygon2();

        for (int i = 0; i < super.size; i++)
        {
            Polygon2 part = getBounds(i);
            polygon.addPoint(part.xs[0], 0);
            polygon.addAll(part);
            polygon.addPoint(part.xs[0], part.ys[0]);
            polygon.addPoint(part.xs[0], 0);
        }

        return polygon;
    }

    abstract Polygon2 getBounds(int index);

    ChartTitle getTheme()
    {
        return chartModel.getStyleCache();
    }

    SeriesGroup2 getOwner()
    {
        return (SeriesGroup2)getRoot();
    }

    SeriesGroup getRoot()
    {
        return chartModel.getLayoutStrategy();
    }

    /**
     * Position of this view object within the group's elements, which paint uses, unlike
     * model.getSeriesIndex used by getCellPosition and getText.
     */
    int getSeriesIndex()
    {
        return getRoot().indexOfElement(this);
    }

    /**
     * Returns null at or beyond the current size; a negative index throws from the array access.
     */
    PointLabel getItem(int index)
    {
        return (PointLabel)((index >= super.size) ? null : super.items[index]);
    }

    /**
     * Searches by the group's own index rather than by slot, returning the first match or null.
     */
    PointLabel findItem(int index)
    {
        for (int i = 0; i < super.size; i++)
        {
            PointLabel item = getItem(i);

            if (item.source.getIndex() == index)
                return item;
        }

        return null;
    }

    /**
     * Null past the last point, otherwise that point's label box.
     */
    PointLabelBox getRenderer(int index)
    {
        PointLabel item = getItem(index);
        return (item == null) ? null : item.box;
    }

    public Format getFormat()
    {
        return model.toFormat();
    }

    public Object getValue()
    {
        return model;
    }

    /**
     * Passes a one-based number to the string lookup, so series index 0 becomes "1".
     */
    public String getText()
    {
        return chartModel.getString(0, String.valueOf(model.getSeriesIndex() + 1));
    }

    public short getType()
    {
        return 9;
    }

    public abstract void fillBuffer(RectRegion buffer);

    int getExtraCount()
    {
        return 0;
    }

    HitRect getBoundsAt(int index)
    {
        return null;
    }

    /**
     * Call only while getLineCount is positive, because lineList is null otherwise.
     */
    SeriesLines getLine(int index)
    {
        return (SeriesLines)((index >= lineList.size) ? null : lineList.items[index]);
    }

    int getLineCount()
    {
        return (lineList != null) ? lineList.size : 0;
    }

    abstract short getType2();

    /**
     * Re-syncs the point labels and the trend lines to the series each time it runs, reusing
     * existing objects where the counts allow.
     */
    void attach(Series series) {
        model = series;
        ObjArrayList childList = model.getValues();

        // Synchronize item list to the series' group count
        int newSize = childList.size;
        // When the counts already match, the list is left alone and only the sources below are
        // reassigned.
        int oldSize = super.size;
        if (oldSize != newSize) {
            resize(newSize, true);
            // Only slots from oldSize upward get fresh PointLabels; shrinking creates none.
            for (int i = oldSize; i < newSize; i++) {
                super.items[i] = new PointLabel(this);
            }
        }

        // Attach groups to items
        boolean useMoveHandler = getTheme().getFormat().isVisible();
        for (int i = 0; i < newSize; i++) {
            PointLabel item = getItem(i);
            // i is always below childList.size here, so the null branch never applies.
            item.setSource((ChartGroup) ((i >= childList.size) ? null : childList.items[i]), useMoveHandler);
        }

        // Synchronize trend line list size
        int trendCount = model.getTrendLineCount();
        // The same grow-and-fill pattern is applied to the trend line list, which is created on
        // first need.
        if (trendCount > 0) {
            if (lineList == null) lineList = new ObjArrayList();
            int oldLineCount = getLineCount();
            if (oldLineCount != trendCount) {
                lineList.resize(trendCount, true);
                for (int i = oldLineCount; i < trendCount; i++) {
                    lineList.items[i] = new SeriesLines(chartModel);
                }
            }
            // Attach trend line styles
            for (int i = 0; i < trendCount; i++) {
                // Styles are reassigned on every call, including lines kept from an earlier
                // attach.
                getLine(i).setStyle(model.getTrendLine(i));
            }
        } else if (lineList != null) {
            // With no trend lines the list is emptied and released, so getLineCount reports 0
            // again.
            lineList.clear();
            lineList = null;
        }
    }

    /**
     * Grows or shrinks the list to the given size and puts a new Polygon2 in each slot added;
     * equal sizes leave it untouched.
     */
    void resizeBounds(ObjArrayList list, int size)
    {
        int oldSize = list.size;

        if (oldSize != size)
        {
            list.resize(size, true);

            for (int i = oldSize; i < size; i++)
                list.items[i] = new Polygon2();
        }
    }

    /**
     * Same as resizeBounds but fills new slots with Rects (the point boxes of lines and bars).
     */
    void resizeRects(ObjArrayList list, int size)
    {
        int oldSize = list.size;

        if (oldSize != size)
        {
            list.resize(size, true);

            for (int i = oldSize; i < size; i++)
                list.items[i] = new Rect();
        }
    }

    boolean isEnabled()
    {
        return true;
    }

    public boolean isActive()
    {
        return true;
    }

    abstract void drawMarkers(Canvas canvas);

    /**
     * Builds each trend line's segments in screen space: coefficient points are mapped through the
     * outer and inner axis layouts, then consecutive points are joined.
     */
    void layoutLines(Canvas canvas)
    {
        SeriesGroup2 plot = getModel();
        LayoutElement xLayout = plot.getOuterBounds(model);
        LayoutElement yLayout = plot.getInnerBounds(model);
        boolean swapAxes = !plot.isVertical();
        int lineCount = getLineCount();
        int steps = xLayout.getPadding();

        // Curved lines take the outer layout's padding as their step count, kept between 2 and 20;
        // padding 30 gives 20, padding 0 gives 2.
        if (steps < 2)
            steps = 2;
        else if (steps > 20)
            steps = 20;

        for (int i = 0; i < lineCount; i++)
        {
            SeriesLines lines = getLine(i);
            TrendLine trend = lines.style;
            // Straight lines use one step.
            int stepCount = trend.isCurved() ? steps : 1;
            DoubleList[] points = trend.getCoefficients(stepCount);

            // No coefficients leaves the line with zero segments.
            if (points == null)
            {
                lines.configure(0, 0);
            }
            else
            {
                DoubleList xValues = points[0];
                DoubleList yValues = points[1];
                int pointCount = xValues.getSize();
                // n points make n-1 segments; the step count is stored too, and
                // SeriesLines.fillBuffer uses it as its marker stride.
                lines.configure(pointCount - 1, stepCount);
                int prevX = 0;
                int prevY = 0;

                for (int j = 0; j < pointCount; j++)
                {
                    double xValue = xValues.get(j);
                    double yValue = yValues.get(j);
                    int xPos = xLayout.toPosition(xValue);
                    int yPos = yLayout.toPosition(yValue);
                    int x;
                    int y;

                    // Plots that are not vertical take x from the inner layout and y from the
                    // outer one.
                    if (swapAxes)
                    {
                        x = yPos;
                        y = xPos;
                    }
                    else
                    {
                        x = xPos;
                        y = yPos;
                    }

                    // The first point only seeds prevX and prevY; each later point closes a
                    // segment from the previous one.
                    if (j > 0)
                        lines.setChildBounds(j - 1, prevX, prevY, x, y);

                    prevX = x;
                    prevY = y;
                }
            }
        }
    }

    /**
     * Writes the format straight to the series model, and any F1Exception from it reaches the
     * caller.
     */
    public void applyFormat(Format format) throws F1Exception
    {
        model.setFormat(format);
    }
}
