/*
 * Static numeric helpers for a spreadsheet-style engine. They move doubles to and from byte arrays
 * low byte first, and take floors and ceilings that treat values within a relative tolerance of an
 * integer as that integer. They round to a number of decimal places through a table of powers of
 * ten, and hit-test points against segments, polylines and polygons in integer coordinates.
 * roundDecimal builds on floorTol and ceilTol, and hitTestPolyline builds on isPointNearLine and
 * locatePointCode. No method keeps state beyond the two constant fields.
 */
package com.f1j.math;

import com.elrevia.util.Obj;

public class Numeric extends Obj
{ private static final double LN10 = Math.log(10.0);
  /**
   * Entries are for exponents 0 through 31; callers test (i & -32) == 0, which holds only for i in
   * 0..31, and use Math.pow otherwise.
   */
  private static final double POWERS_OF_TEN[] = {
    1.0, 10.0, 100.0, 1000.0, 10000.0, 100000.0, 1000000.0, 10000000.0,
    1.0E+08, 1.0E+09, 1.0E+10, 1.0E+11, 1.0E+12, 1.0E+13, 1.0E+14,
    1.0E+15, 1.0E+16, 1.0E+17, 1.0E+18, 1.0E+19, 1.0E+20, 1.0E+21,
    1.0E+22, 1.0E+23, 1.0E+24, 1.0E+25, 1.0E+26, 1.0000000000000002E+27,
    1.0000000000000002E+28, 1.0000000000000001E+29, 1.0E+30, 1.0000000000000001E+31
  };
    /**
     * Reads eight bytes starting at i, least significant first, as IEEE 754 bits; bytes i through
     * i + 7 must exist or the array access throws. Example: 00 00 00 00 00 00 F0 3F gives bits
     * 0x3FF0000000000000, which is 1.0.
     */
    public static final double readDouble(byte bytes[], int i)
    { long low = ((long)bytes[i] & 255L) + (((long)bytes[i + 1] & 255L) << 8) + (((long)bytes[i + 2] & 255L) << 16) + (((long)bytes[i + 3] & 255L) << 24);
      long high = ((long)bytes[i + 4] & 255L) + (((long)bytes[i + 5] & 255L) << 8) + (((long)bytes[i + 6] & 255L) << 16) + (((long)bytes[i + 7] & 255L) << 24);
      return java.lang.Double.longBitsToDouble(low | high << 32);
    }

    /**
     * Ceiling that ignores rounding noise: 3.0000000000000004 minus 3 × 2.5e-16 truncates to 2,
     * plus 1 gives 3 rather than 4, and exact 3.0 also gives 3. Positive values above about 4e14
     * instead subtract a fixed 0.0999… before Math.ceil.
     */
    public static double ceilTol(double d)
    {   if(d > 0.0D)
            if(d <= 3.9999999999999956E+014D)
                return (long)(d + d * -2.5E-016D) + 1;
            else
                return Math.ceil(d + -0.0999999999999999D);
        // Zero and negatives land here; adding d × 2.5e-16 makes a negative value slightly more
        // negative, and the cast truncates toward zero, which is the ceiling: -2.5 gives -2.
        if(d >= -3.9999999999999956E+014D)
            return (long)(d + d * 2.5E-016D);
        else
            return Math.ceil(d + -0.0999999999999999D);
    }

    /**
     * Inverse of readDouble: stores the bits low byte first into bytes i through i + 7, and each
     * cast keeps only the low 8 bits of the shifted value.
     */
    public static final void writeDouble(double d, byte bytes[], int i)
    { long bits = Double.doubleToLongBits(d);
      bytes[i] = (byte)((int)bits);
      bytes[i + 1] = (byte)((int)(bits >>> 8));
      bytes[i + 2] = (byte)((int)(bits >>> 16));
      bytes[i + 3] = (byte)((int)(bits >>> 24));
      bytes[i + 4] = (byte)((int)(bits >>> 32));
      bytes[i + 5] = (byte)((int)(bits >>> 40));
      bytes[i + 6] = (byte)((int)(bits >>> 48));
      bytes[i + 7] = (byte)((int)(bits >>> 56));
    }

    /**
     * Digits before the decimal point of a positive value: 999 gives floor(2.9996) + 1 = 3, and
     * 1000 gives 4. For 0 the log is negative infinity, which casts to Integer.MIN_VALUE; a
     * negative d gives NaN, which casts to 0, so the result is 1.
     */
    public static int digitCount(double d)
    { int i = (int)Math.floor(Math.log10(d));
      return i + 1;
    }

    /**
     * Floor that ignores rounding noise: zero and positives up to about 4e14 are nudged up by d ×
     * 2.5e-16 and truncated, so 2.9999999999999996 gives 3.
     */
    public static double floorTol(double d)
    {   if(d >= 0.0D)
            if(d <= 3.9999999999999956E+014D)
                return (long)(d + d * 2.5E-016D);
            else
                return Math.floor(d + 0.0999999999999999D);
        // For negatives, d × -2.5e-16 is positive and moves the value toward zero before
        // truncating and subtracting 1: -3.0 gives -2 - 1 = -3, and -2.5 gives -3.
        if(d >= -3.9999999999999956E+014D)
            return (long)(d + d * -2.5E-016D) - 1;
        else
            return Math.floor(d + 0.0999999999999999D);
    }

    /**
     * True when the point is within tolerance of the segment, measured horizontally at the point's
     * height or vertically at its x. Example: segment (0,0) to (10,10), point (5,7), tolerance 2:
     * both gaps come out as 2, so the result is true.
     */
    public static boolean isPointNearLine(int x1, int y1, int x2, int y2, int px, 
        int py, int tolerance)
    {   int minY = y1;
        int maxY = y2;
        if(y1 > y2)
        {   minY = y2;
            maxY = y1;
        }
        int minX = x1;
        int maxX = x2;
        if(x1 > x2)
        {   minX = x2;
            maxX = x1;
        }
        // Quick reject against the segment's bounding box grown by tolerance on every side.
        if(px < minX - tolerance || px > maxX + tolerance || py < minY - tolerance || py > maxY + tolerance)
            return false;
        // The vertical and horizontal cases are handled here, so the divisions below never divide
        // by zero.
        if(x1 == x2)
            if(Math.abs(px - x1) > tolerance)
                return false;
            else
                return true;
        if(y1 == y2)
            if(Math.abs(py - y1) > tolerance)
                return false;
            else
                return true;
        if(py > maxY)
            maxY = py;
        // y coordinates measured downward from the top of the box
        int flipY1 = maxY - y1;
        int flipY2 = maxY - y2;
        int flipPy = maxY - py;
        // Horizontal gap: the line's x at the point's height minus px.
        double distX = Math.abs((double)((x2 - x1) * (flipPy - flipY1)) / (flipY2 - flipY1) + x1 - px);
        double distY = Math.abs((double)((flipY2 - flipY1) * (px - x1)) / (x2 - x1) + flipY1 - flipPy);
        // Near if either the horizontal or the vertical gap is within tolerance.
        if(distX > (double)tolerance && distY > (double)tolerance)
            return false;
        else
            return true;
    }

    /**
     * Closed shapes with at least three points use an even-odd crossing count, and tolerance does
     * not matter there. Open shapes, and closed ones with fewer points, pass if any consecutive
     * pair of points forms a segment near the point; the segment from the last point back to the
     * first is not tested.
     */
    public static boolean hitTestPolyline(int xs[], int ys[], int count, int px, int py, 
        boolean open, int tolerance)
    {   if(!open && count >= 3)
        {   // closed polygon: count the edges crossing the point's row to its left
            int n = count;
            // A repeated closing vertex is dropped so it does not form a zero-length edge.
            if(xs[n - 1] == xs[0] && ys[n - 1] == ys[0])
                n--;
            int prevX = xs[n - 1];
            int prevY = ys[n - 1];
            int crossings = 0;
            for(int k = 0; k < n; k++)
            {   int x = xs[k];
                int y = ys[k];
                int dy = prevY - y;
                // Horizontal edges (dir 0) are skipped; they cannot cross the point's row.
                int dir = dy < 0 ? -1 : dy > 0 ? 1 : 0;
                if(dir != 0)
                {   // direction of the next edge that is not horizontal
                    int j = k;
                    int nextDir;
                    // The search ends by the time it reaches the previous vertex again, because
                    // that vertex's y differs from y.
                    do
                    {   j++;
                        int nextDy = y - ys[j % n];
                        nextDir = nextDy < 0 ? -1 : nextDy > 0 ? 1 : 0;
                    } while(nextDir == 0);
                    // When the path keeps going the same vertical way past this vertex, the edge
                    // leaves out its end row so the vertex is counted once. At a peak or valley
                    // both edges count it, and the two crossings cancel.
                    if(locatePointCode(prevX, x, prevY, y, px, py, dir == nextDir) == 2)
                        crossings++;
                }
                prevX = x;
                prevY = y;
            }
            // An odd number of crossings means the point is inside.
            if((crossings & 1) == 0)
                return false;
            return true;
        }
        int lastX = 0;
        int lastY = 0;
        for(int k = 0; k < count; k++)
        {   int x = xs[k];
            int y = ys[k];
            // Segment k runs from point k-1 to point k; the k > 0 test keeps the zeroed lastX and
            // lastY from forming a segment.
            if(k > 0 && isPointNearLine(x, y, lastX, lastY, px, py, tolerance))
                return true;
            lastX = x;
            lastY = y;
        }
        return false;
    }

    /**
     * Negative input gives NaN and zero gives negative infinity, following Math.log.
     */
    public static double log10(double d)
    { return Math.log(d) / LN10;
    }

    /**
     * Returns 0 when row py is outside the edge's y-span, 1 when the point is left of where the
     * edge crosses that row, and 2 when it is at or right of it. With excludeEnd the y2 row is
     * left out. Example: edge (0,0) to (10,10), point (7,5): crossX is 5, so the result is 2.
     */
    public static short locatePointCode(int x1, int x2, int y1, int y2, int px, 
        int py, boolean excludeEnd)
    {   if(y1 < y2)
        {
            if(py < y1 || py > y2 - (!excludeEnd ? 0 : 1))
                return 0;
        }
        else if(py > y1 || py < (y2 + (!excludeEnd ? 0 : 1)))
            return 0;
        
        // The cast truncates toward zero, so crossX can be up to one unit from the exact crossing.
        int crossX = (int)((double)x1 + ((double)(py - y1) / (double)(y2 - y1)) * (double)(x2 - x1));
        if(px < crossX)
            return 1;
        return 2;
    }

    /**
     * Multiplies by 10^i for positive i and divides by 10^-i for negative i. This never multiplies
     * by an inexact 10^-n; powers of ten up to 10^22 are exact doubles.
     */
    public static double scaleByPow10(double d, int i)
    {
        if(i > 0)
            return d * (double)((i & -32) == 0 ? POWERS_OF_TEN[i] : Math.pow(10D, (double)i));
        if(i == 0)
            return d;
        i = -i;
        return d / (double)(double)((i & -32) == 0 ? POWERS_OF_TEN[i] : Math.pow(10D, (double)i));
    }

    /**
     * Negative i has high bits set, so pow10(-2) goes to Math.pow and gives 0.01.
     */
    public static double pow10(int i)
    { if((i & -32) == 0)
        return POWERS_OF_TEN[i];
      else
        return java.lang.Math.pow(10D, i);
    }

    /**
     * Rounds half away from zero at i decimal places, where a negative i rounds to tens, hundreds
     * and so on. Example: roundTo(2.675, 2) scales to 267.49999999999997, the nudge of about
     * 6.7e-14 plus 0.5 lifts it past 268, truncation gives 268, and the result is 2.68.
     */
    public static double roundTo(double d, int i)
    { double scale;
      double scaled;
      if(i >= 0)
      { scale = (i & -32) != 0 ? Math.pow(10.0D, i) : POWERS_OF_TEN[i];
        scaled = d * scale;
      } else
      { int n = -i;
        scale = (n & -32) != 0 ? Math.pow(10.0D, (double)n) : POWERS_OF_TEN[n];
        scaled = d / scale;
      }
      double rounded;
      // Magnitudes of 1e17 or more are returned unchanged, since the long cast below cannot
      // improve them.
      if(scaled >= 0.0D)
      {   if(scaled >= 1.0E+017D)
            return d;
          rounded = (long) (scaled + ((scaled <= 3.9999999999999956E+014D ? scaled * 2.5E-016D : 0.0999999999999999D) + 0.5D));
      } else
      {   if(scaled <= -1.0E+017D)
            return d;
          rounded = (long) (scaled + ((scaled >= -3.9999999999999956E+014D ? scaled * 2.5E-016D : -0.0999999999999999D) + -0.5D));
      }
      // Undoes the scaling; with i of 0 nothing was scaled.
      if(i > 0)
        return rounded / scale;
      if(i < 0)
        return rounded * scale;
      else
        return rounded;
    }

    /**
     * Cuts to i decimal places toward zero, or away from zero when awayFromZero is set, using
     * floorTol and ceilTol so noise does not tip the result. Example: 1.2345 at 2 places gives
     * 1.23, or 1.24 away from zero.
     */
    public static double roundDecimal(double d, int i, boolean awayFromZero)
    { double scale;
      double scaled;
      if(i > 0)
      { scale = (i & -32) == 0 ? POWERS_OF_TEN[i] : Math.pow(10D, i);
        scaled = d * scale;
        // Nonnegative values use floor when not going away from zero; with awayFromZero, negatives
        // use floor. Both choices move the value the requested way.
        return ((!awayFromZero ? scaled >= 0.0D : scaled < 0.0D) ? floorTol(scaled) : ceilTol(scaled)) / scale;
      }
      if (i < 0)
      { i = -i;
        scale = (i & -32) == 0 ? POWERS_OF_TEN[i] : Math.pow(10D, (double)i);
        scaled = d / scale;
        return ((!awayFromZero ? scaled >= 0.0D : scaled < 0.0D) ? floorTol(scaled) : ceilTol(scaled)) * scale;
      } else if(awayFromZero)
      { if(d < 0.0D)
          return floorTol(d);
        return ceilTol(d);
      }
      // With i of 0 and no awayFromZero, the value is cut toward zero directly.
      if(d < 0.0D)
        return ceilTol(d);
      return floorTol(d);
    }
}
