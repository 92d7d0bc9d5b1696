package com.elrevia.chart;

import com.f1j.math.Geometry;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.ShapeRect;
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
        // Treats top,left and bottom,right as the two end points of a line and counts a hit within
        // 3 units of it.
        return Geometry.isNearLine(top, left, bottom, right, tracker.anchorX, tracker.anchorY, 3);
    }

    void draw(Canvas canvas)
    {
        canvas.lineTo(top, left, bottom, right);
    }

    /**
     * Turns the segment into its bounding box, whatever the direction of the segment; for example
     * ends (10,5) and (4,9) give origin (4,5), size 6 by 4.
     */
    ShapeRect fillRect(ShapeRect rect)
    {
        rect.setBounds(Math.min(top, bottom), Math.min(left, right), Math.abs(bottom - top), Math.abs(right - left));
        return rect;
    }

    void set(int top, int left, int bottom, int right)
    {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }
}
