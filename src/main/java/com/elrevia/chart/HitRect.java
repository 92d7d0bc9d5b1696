package com.elrevia.chart;

import com.f1j.math.Numeric;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Bounds2;
import com.elrevia.util.Obj;

class HitRect extends Obj
{
    int top;
    int left;
    int bottom;
    int right;

    // Hit test against the segment with a tolerance of 3
    boolean contains(HoverTracker tracker)
    {
        // Treats left,top and right,bottom as the two end points of a line and counts a hit within
        // 3 units of it.
        return Numeric.isPointNearLine(left, top, right, bottom, tracker.anchorX, tracker.anchorY, 3);
    }

    void draw(Canvas canvas)
    {
        canvas.lineTo(left, top, right, bottom);
    }

    /**
     * Turns the segment into its bounding box, whatever the direction of the segment; for example
     * ends (10,5) and (4,9) give origin (4,5), size 6 by 4.
     */
    Bounds2 fillRect(Bounds2 rect)
    {
        rect.setBounds(Math.min(left, right), Math.min(top, bottom), Math.abs(right - left), Math.abs(bottom - top));
        return rect;
    }

    void set(int left, int top, int right, int bottom)
    {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }
}
