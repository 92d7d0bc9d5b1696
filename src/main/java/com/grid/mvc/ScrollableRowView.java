/*
 * Lays out and paints a strip of tab-shaped rows next to up to three scroll bars, with a movable
 * separator between the rows and one bar; subclasses supply the row count, text, enabled state and
 * selection. layoutScrollbars splits the client area into the content rectangle rectCtrl, the
 * strip itemRect and the bar bounds, and records the inputs that checkLayout compares. paintFrame
 * then picks a font size, measures the visible rows from topIndex into rowEnds and draws them.
 * Changes to rows, top index or separator ratio go through invalidateRows, which marks the
 * measurements stale; rowAt uses the same rowEnds, so hit tests follow the last paint.
 */
package com.grid.mvc;

import com.elrevia.paint.Bounds;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Font2;
import com.elrevia.paint.Point;
import com.elrevia.paint.Rect;
import com.quavivan.ui.ScrollBar;
import com.elrevia.util.F1Exception;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.TextBuffer;

/**
 * Base class for a scrollable strip of rows drawn as tabs, placed beside
 * optional scroll bars.
 */
public abstract class ScrollableRowView
    extends View2
{
    /**
     * topIndex is the first row shown; visibleRowCount counts the rows measured from it in the
     * last paint, including the one that crosses contentRight.
     */
    private   int topIndex, visibleRowCount;
    /**
     * Right edge of the separator; measuring stops at the first row that reaches it.
     */
    int contentRight;
    private   Bounds selection;
    /**
     * Right x of each measured row, indexed from topIndex; the array only ever grows and is reused
     * between paints.
     */
    private   int[] rowEnds;
    protected ScrollBar leftScrollbar, rightScrollbar, bottomScrollbar;
    /**
     * True once rowEnds match the current rows; invalidateRows clears it so the next paint
     * measures again.
     */
    private   boolean layoutDirty;
    /**
     * rectCtrl is the content area left after the bars, itemRect the row strip, and rect1 scratch
     * space for the full client area.
     */
    Rect rectCtrl, itemRect, rect1;
    private   int rowStartX;
    /**
     * Label font; its size starts at 200 and shrinks in paintFrame until a line fits the strip.
     */
    private   Font2 bitmapCanvas;
    private   TextBuffer cellText;
    private   boolean rightScrollVisible, leftScrollVisible;
    private   short scrollMode;
    private   int layoutWidth = -1, layoutHeight = -1;
    /**
     * Bottom bar bounds, saved only when the view allows no input, so that paintFrame can paint
     * over them.
     */
    Rect scrollBarRect;
    /**
     * Separator position in per mille of the strip's right edge; 500 puts it halfway.
     */
    int scrollRatio;
    /**
     * Five outline points of one tab; the fifth repeats the first to close the shape, and the
     * named fields alias the array entries.
     */
    Point[] separators;
    Point separatorFirst, separatorSecond, separatorThird, separatorFourth,
        separatorFifth;

    public ScrollableRowView(Model model, Adapter adapt)
    {
        super(model, adapt);

        scrollBarRect = new Rect();
        Adapter adapter = getAdapter();
        int locale = adapter.getUILocale();
        bitmapCanvas = new Font2(
            LocaleUtil.factory.getDefaultFontName(locale), 200, true, false);
        cellText = new TextBuffer();
        selection = new Bounds();
        rectCtrl = new Rect();
        itemRect = new Rect();
        rect1 = new Rect();
        separators = new Point[5];
        separators[0] = separatorFirst = new Point();
        separators[1] = separatorSecond = new Point();
        separators[2] = separatorThird = new Point();
        separators[3] = separatorFourth = new Point();
        separators[4] = separatorFifth = new Point();
        scrollRatio = 500;

        leftScrollbar = adapter.createScrollbar(false);
        addItem(leftScrollbar, true);
        rightScrollbar = adapter.createScrollbar(true);
        addItem(rightScrollbar, true);
        bottomScrollbar = adapter.createScrollbar(false);
        addItem(bottomScrollbar, true);
    }

    private void _computeRowEnds(Canvas gc)
    {
        visibleRowCount = 0;
        int rows = getRowCount();
        if (rows != 0)
        {
            // The array grows only when it is too short; if it can't be allocated, nothing is
            // measured and visibleRowCount stays 0, so no rows are drawn or hit.
            if (rowEnds == null || rowEnds.length < rows)
            {
                try
                {
                    rowEnds = new int[rows];
                }
                catch (OutOfMemoryError err)
                {
                    bottomScrollbar.setValues(topIndex, 1, 0, getRowCount());
                    return;
                }
            }
            int right = rowStartX;
            if (topIndex >= rows)
            {
                topIndex = rows - 1;
            }
            for (;;)
            {
                int idx = topIndex + visibleRowCount;
                if (idx < rows)
                {
                    if (getRowText(idx, cellText))
                    {
                        // Each row is its label width plus 16; a row whose text lookup fails has
                        // zero width, and rowAt and paintFrame skip it.
                        right += gc.measureText(cellText) + 16;
                    }
                    rowEnds[visibleRowCount++] = right;
                    // Rows are added until one reaches contentRight, so the last one may overhang:
                    // rowStartX 40, contentRight 200 and labels 50, 70 and 60 give ends 106, 192
                    // and 268, and three rows.
                    if (right < contentRight)
                    {
                        continue;
                    }
                }
                break;
            }
            layoutDirty = true;
        }
        // The bottom bar is synced with topIndex and the row count even when there are no rows.
        bottomScrollbar.setValues(topIndex, 1, 0, getRowCount());
    }

    /**
     * Relayout runs only when the inputs to layoutScrollbars have changed since it last ran: the
     * bars shown, the strip mode and the client size.
     */
    public void checkLayout()
    {
        // Reads the full client area; this class's own getContentBounds would return the shrunken
        // rectCtrl.
        super.getContentBounds(rect1);
        if (rightScrollVisible != hasRightScroll() ||
            leftScrollVisible != hasLeftScroll() ||
            scrollMode != getScrollMode() ||
            rect1.width != layoutWidth || rect1.height != layoutHeight)
            {
                layoutScrollbars();
            }
        super.checkLayout();
    }

    public void getContentBounds(Bounds2 rectResult)
    {
        rectResult.setBounds(rectCtrl.x, rectCtrl.y, rectCtrl.width,
            rectCtrl.height);
    }

    public abstract int getSelectedIndex();

    /**
     * layoutScrollbars reads the mode: 1 puts the strip along the bottom with a separator placed
     * by scrollRatio, 2 puts it along the top reaching the client's right edge, and 0 sets the
     * separator at x 0.
     */
    protected short getScrollMode()
    {
        return 1;
    }

    /**
     * Scans left to right and returns the first row with width whose end lies past x: with
     * rowStartX 40 and ends 106 and 192, x 120 gives topIndex + 1, and a point past the last end
     * gives -1.
     */
    public int rowAt(int x, int y)
    {
        if (itemRect.contains(x, y))
        {
            for (int i = 0; i < visibleRowCount; i++)
            {
                int left = i == 0 ? rowStartX : rowEnds[i - 1];
                if (x < rowEnds[i] && rowEnds[i] > left)
                    return topIndex + i;
            }
        }
        return -1;
    }

    public abstract int getRowCount();

    public int getScrollRatio()
    {
        return scrollRatio;
    }

    public abstract boolean getRowText(int idx, TextBuffer text);

    public void invalidateRows()
    {
        // Marks rowEnds stale; the next paintFrame picks the font size again and measures again.
        layoutDirty = false;
        invalidateBounds(itemRect);
    }

    protected boolean hasLeftScroll()
    {
        return true;
    }

    protected boolean hasRightScroll()
    {
        return true;
    }

    public abstract boolean isRowEnabled(int idx);

    public void layoutScrollbars()
    {
        super.getContentBounds(rectCtrl);
        int left = rectCtrl.x;
        int clientTop = rectCtrl.y;
        int clientWidth = rectCtrl.width;
        int clientHeight = rectCtrl.height;
        // Recorded for checkLayout even when the area is empty and nothing else is laid out.
        layoutWidth = clientWidth;
        layoutHeight = clientHeight;
        int top = clientTop;
        int right = left + clientWidth;
        int bottom = top + clientHeight;
        if (clientWidth > 0 && clientHeight > 0)
        {
            rightScrollVisible = allowsUserInput() && hasRightScroll();
            leftScrollVisible = allowsUserInput() && hasLeftScroll();
            // Bar thickness comes from the left bar's preferred height and sets both the strip
            // height and the bottom bar's slot.
            int barSize = leftScrollbar.getPreferredSize().height;
            int rightScrollSize = rightScrollbar.getPreferredSize().width;
            scrollMode = getScrollMode();
            if (scrollMode == 2)
                top += barSize - 1;
            if (leftScrollVisible || scrollMode == 1)
            {
                bottom -= barSize - 1;
            }
            if (rightScrollVisible)
            {
                right -= rightScrollSize - 1;
            }
            rectCtrl.setBounds(left, top, right - left, bottom - top);
            int toolLeft = left, separatorX = 0, toolRight = left;
            if (scrollMode != 0)
                separatorX = left + clientWidth;
            int separatorWidth = 0;
            if (scrollMode == 1)
            {
                // The separator sits at scrollRatio per mille of right, less 4, clamped to [0,
                // right - 5]: right 600 and ratio 500 give (300000 + 500) / 1000 - 4 = 296, and
                // the left bar starts at 301. Without the left bar it sits at right - 5.
                separatorX = leftScrollVisible ? (right * scrollRatio + 500) / 1000
                    : right;
                separatorX -= 4;
                if (separatorX > right - 5)
                    separatorX = right - 5;
                if (separatorX < 0)
                    separatorX = 0;
                separatorWidth = 5;
                toolLeft = separatorX + separatorWidth;
            }
            // Reserves two bar widths for the bottom bar at the strip's start, but never past the
            // separator.
            toolRight += barSize * 2;
            if (toolRight > separatorX)
                toolRight = separatorX;
            int itemTop = bottom;
            int itemBottom = clientTop + clientHeight;
            int leftBarTop = bottom;
            int leftBarRight = right + 1;
            int leftBarBottom = itemBottom + 1;
            int rightBarLeft = right, rightBarTop = top;
            int rightBarRight = left + clientWidth + 1;
            int rightBarBottom = bottom + 1;
            int tabBarTop = bottom;
            int tabBarBottom = itemBottom + 1;
            if (scrollMode == 2)
            {
                itemTop = clientTop;
                tabBarTop = clientTop - 1;
                itemBottom = top;
                tabBarBottom = top;
            }
            rowStartX = toolRight;
            if (leftScrollVisible)
            {
                leftScrollbar.setBounds(toolLeft, leftBarTop, leftBarRight
                    - toolLeft, leftBarBottom - leftBarTop);
            }
            leftScrollbar.setVisible(leftScrollVisible);
            if (rightScrollVisible)
            {
                rightScrollbar.setBounds(rightBarLeft, rightBarTop, rightBarRight
                    - rightBarLeft, rightBarBottom - rightBarTop);
            }
            rightScrollbar.setVisible(rightScrollVisible);
            bottomScrollbar.setBounds(left, tabBarTop, toolRight
                - left + 1, tabBarBottom - tabBarTop);
            // Without user input, the bottom bar's area is saved so that paintFrame fills over it.
            if (!allowsUserInput())
            {
                bottomScrollbar.getBounds(scrollBarRect);
            }
            contentRight = separatorX + separatorWidth;
            // When only the strip's right end moved, just the band between the old and new ends,
            // plus the separator's 5 pixels, is repainted: old 300 and new 250 give x 250, width
            // 55. An unchanged strip repaints nothing.
            if (itemRect.x == toolRight
                && itemRect.y == itemTop
                && itemRect.y + itemRect.height == itemBottom)
            {
                if (itemRect.x + itemRect.width != separatorX)
                {
                    int left1 = itemRect.x + itemRect.width;
                    int width = separatorX;
                    if (left1 > width)
                    {
                        width = left1;
                        left1 = separatorX;
                    }
                    itemRect.width = separatorX - toolRight;
                    invalidateRectWith(left1, itemTop, width + 5 - left1, itemBottom - itemTop, true);
                    invalidateRows();
                    return;
                }
                else
                {
                    return;
                }
            }
            // Otherwise both the old and the new strip areas are repainted and the rows are
            // measured again.
            invalidateBounds(itemRect);
            itemRect.setBounds(toolRight, itemTop, separatorX - toolRight,
                itemBottom - itemTop);
            invalidateRectWith(toolRight, itemTop, separatorX + 4,
                itemBottom, true);
            invalidateRows();
        }
    }

    public void paintFrame(Canvas gc, int x, int y, int width, int height)
    {
        super.paintFrame(gc, x, y, width, height);
        // Rows are measured with the bold font, the style the selected row is drawn in.
        bitmapCanvas.bold = true;
        if (!layoutDirty)
        {
            // Tries sizes 200, 180, 160 and 140, and keeps the first whose height plus one fits
            // the strip, or 140.
            bitmapCanvas.size = 200;
            for (;;)
            {
                gc.setFont(bitmapCanvas);
                if (itemRect.height <= 0
                    || bitmapCanvas.size <= 140
                    || gc.getFontHeight() + 1 <= itemRect.height)
                    break;
                bitmapCanvas.size -= 20;
            }
            _computeRowEnds(gc);
        }
        else
        {
            gc.setFont(bitmapCanvas);
        }
        if (itemRect.height <= 0)
        {
            return;
        }
        int right = itemRect.x + itemRect.width;
        int antialias = itemRect.y + itemRect.height;
        boolean antialiasTool = scrollMode == 1;
        gc.setColor(2);
        super.getContentBounds(rect1);
        // Fills the corner between the right and bottom bars when both took space from the client
        // area.
        if (rect1.x + rect1.width > rectCtrl.x + rectCtrl.width
            && rect1.y + rect1.height > rectCtrl.y + rectCtrl.height)
        {
            gc.fillRect(
                rectCtrl.x + rectCtrl.width,
                rectCtrl.y + rectCtrl.height,
                rect1.x + rect1.width - (rectCtrl.x + rectCtrl.width),
                rect1.y + rect1.height - (rectCtrl.y + rectCtrl.height));
        }
        // selection first serves as the strip's extent, up to contentRight, for the intersection
        // test with the repainted area.
        selection.set(itemRect.x, itemRect.y, contentRight, antialias);
        if (!allowsUserInput())
        {
            gc.fillRect(scrollBarRect.x, scrollBarRect.y, scrollBarRect.width,
                scrollBarRect.height);
        }
        if (selection.intersects(x, y, x + width, y + height))
        {
            width = right - rowStartX;
            if (width > 0)
            {
                x = rowStartX;
                y = itemRect.y + 1 - 1;
                height = itemRect.height;
                int idx = visibleRowCount - 1;
                int idx2 = -1;
                if (antialiasTool)
                {
                    // In mode 1, a 1-pixel line is drawn along the strip's top edge first, and the
                    // fill starts below it.
                    gc.fillColorRect(rowStartX, y++, contentRight - rowStartX, 1, 67);
                    height--;
                    gc.setColor(2);
                }
                gc.fillRect(x, y, width, height);
                // Draws the separator, the 5-pixel band from the strip's right end to
                // contentRight.
                if (right < contentRight)
                {
                    gc.drawRectStyled(right, y, contentRight - right, height, 1);
                }
                selection.right = right;
                if (right > selection.left && visibleRowCount != 0)
                {
                    // left1 is the tab's wide edge and aw its narrow edge: in mode 1 the wide edge
                    // is at the strip top, next to the content, and otherwise at its bottom.
                    int left1 = itemRect.y;
                    int aw = itemRect.y + itemRect.height - 1;
                    if (!antialiasTool)
                    {
                        left1 = aw;
                        aw = itemRect.y + 1;
                    }
                    boolean isSelected = false;
                    gc.drawRectArea(selection);
                    int selIdx = getSelectedIndex();
                    // Draws rows right to left, each over its right neighbour's overhang, skipping
                    // the selected row in the first pass and recording it in idx2.
                    for (;;)
                    {
                        int col = topIndex + idx;
                        boolean isRowSelected = col == selIdx;
                        if (isRowSelected)
                            idx2 = idx;
                        if ((!isRowSelected || isSelected)
                            && rowEnds[idx] > (idx == 0 ? rowStartX
                                : rowEnds[idx - 1]))
                        {
                            boolean enabled = isRowEnabled(col);
                            if (enabled)
                            {
                                gc.setColor(1);
                            }
                            else
                            {
                                gc.setColor(2);
                            }
                            right = idx == 0 ? rowStartX : rowEnds[idx - 1];
                            x = rowEnds[idx];
                            // Tab outline: the sides slant 8 pixels in from the wide edge, which
                            // reaches 5 past the row end and overlaps the next row.
                            separatorFirst.set(right, left1);
                            separatorSecond.set(right + 8, aw);
                            separatorThird.set(x - 3, aw);
                            separatorFourth.set(x - 3 + 8, left1);
                            separatorFifth.copyFrom(separatorFirst);
                            gc.resetFillStyle();
                            gc.setPoints(separators, 5, false);
                            gc.setPen(3);
                            gc.moveToPoint(separatorFirst);
                            gc.lineToPoint(separatorSecond);
                            gc.drawLineTo(separatorThird.x - 1, separatorThird.y);
                            if (isRowSelected || !antialiasTool)
                            {
                                gc.lineToPoint(separatorThird);
                            }
                            else
                            {
                                gc.drawLineTo(separatorFourth.x - 1,
                                    separatorFourth.y);
                                gc.moveToPoint(separatorThird);
                            }
                            gc.lineToPoint(separatorFourth);
                            // In mode 1 a selected tab's wide edge is not closed, so it stays open
                            // toward the content.
                            if (!isRowSelected)
                            {
                                gc.lineToPoint(separatorFifth);
                            }
                            else
                            {
                                gc.drawLineTo(separatorFourth.x - 1,
                                    separatorFourth.y);
                                if (!antialiasTool)
                                {
                                    gc.lineToPoint(separatorFifth);
                                }
                            }
                            gc.setRotation(enabled ? 0
                                : 3);
                            getRowText(col, cellText);
                            if (bitmapCanvas.bold != isRowSelected)
                            {
                                bitmapCanvas.bold = isRowSelected;
                                gc.setFont(bitmapCanvas);
                            }
                            selection.set(separatorFirst.x, y,
                                separatorFourth.x, y + height - 1);
                            gc.drawText(cellText, selection,
                                194);
                            if (isRowSelected)
                            {
                                break;
                            }
                        }
                        // idx reaches -1 here after row 0; the second pass then runs once for the
                        // selected row, if it is visible.
                        if (idx-- != 0)
                            continue;
                        // the selected row is drawn last, on top of its neighbours
                        if (isSelected || idx2 < 0)
                            break;
                        idx = idx2;
                        isSelected = true;
                    }
                    gc.endDrawing();
                }
            }
        }
    }

    public void onScroll(ScrollBar sb, int type)
    {
        // Type 1 steps back a row, 0 steps forward and 4 jumps to the bar's value; other types are
        // ignored. setTopIndex drops out-of-range targets, so stepping back from row 0 does
        // nothing.
        int idx = sb.getValue();
        switch (type)
        {
        case 1:
            setTopIndex(topIndex - 1);
            break;
        case 0:
            setTopIndex(topIndex + 1);
            break;
        case 4:
            setTopIndex(idx);
            break;
        default:
            return;
        }
    }

    /**
     * The argument is not used; every change measures and repaints the strip again.
     */
    public void onChange(int changeType)
    {
        invalidateRows();
    }

    public void setTopIndex(int idx)
    {
        // Same or out-of-range indexes are ignored, so nothing is invalidated for them.
        if (idx >= 0 && idx < getRowCount() && idx != topIndex)
        {
            topIndex = idx;
            invalidateRows();
        }
    }

    public void setScrollRatio(int ratio)
    {
        // Not clamped here; CellEditHandler keeps it within 0..1000 and runs layoutScrollbars
        // afterwards to move the separator.
        scrollRatio = ratio;
        invalidateRows();
    }

    public abstract void setRowSelected(int idx, boolean selected);

    public abstract void setRowText(int idx, String text)
        throws F1Exception;

    public void selectRow(int idx)
    {
        // Toggles: the row is deselected if it is already the selected index or is disabled, and
        // selected otherwise.
        setRowSelected(idx, idx != getSelectedIndex() && isRowEnabled(idx));
        invalidateBounds(itemRect);
    }
}
