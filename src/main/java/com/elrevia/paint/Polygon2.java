package com.elrevia.paint;

import com.f1j.math.Numeric;
import com.elrevia.util.Obj;

/**
 * A growable polygon of integer points with a cached bounding rectangle.
 */
public class Polygon2 extends Obj {

    /**
     * Only the first count entries of xs and ys are points; the arrays may be longer.
     */
    public int count;

    public int[] xs;

    public int[] ys;

    private Rect boundsCache;

    public Polygon2() {
        xs = new int[4];
        ys = new int[4];
    }

    /**
     * All points start at (0, 0).
     */
    public Polygon2( int pointCount ) {
        count = pointCount;
        xs = new int[count];
        ys = new int[count];
    }

    public Polygon2( Polygon2 polygon ) {
        this( polygon.xs, polygon.ys, polygon.count );
    }

    /**
     * Creates a polygon from the first npoints entries of the given arrays.
     */
    public Polygon2( int[] xpoints, int[] ypoints, int npoints ) {
        this( npoints );
        // Throws if either source array holds fewer than npoints entries.
        System.arraycopy( xpoints, 0, xs, 0, count );
        System.arraycopy( ypoints, 0, ys, 0, count );
    }

    /**
     * Appends all points of the given polygon.
     */
    public void addAll( Polygon2 polygon ) {
        for( int index = 0; index < polygon.count; index++ ) {
            addPoint( polygon.xs[index], polygon.ys[index] );
        }
    }

    /**
     * Appends the four corners of the given rectangle.
     */
    public void addRect( Bounds2 r ) {
        addPoint( r.x, r.y );
        addPoint( r.x + r.width, r.y );
        addPoint( r.x + r.width, r.y + r.height );
        addPoint( r.x, r.y + r.height );
    }

    /**
     * Appends a point, growing the arrays when they are full.
     */
    public void addPoint( int x, int y ) {
        if( count == xs.length ) {
            // Doubles the capacity, with a minimum of 4 so that a zero-length array can grow.
            int capacity = Math.max( count * 2, 4 );
            int tmpXs[] = new int[capacity];
            System.arraycopy( xs, 0, tmpXs, 0, count );
            xs = tmpXs;
            int tmpYs[] = new int[capacity];
            System.arraycopy( ys, 0, tmpYs, 0, count );
            ys = tmpYs;
        }
        xs[count] = x;
        ys[count] = y;
        count++;
    }

    /**
     * Computes the bounding rectangle into the cached instance.
     */
    private Rect computeBounds() {
        // Recomputed on every call. The returned Rect is shared and overwritten by the next call.
        int minx = Integer.MAX_VALUE;
        int miny = Integer.MAX_VALUE;
        int maxx = Integer.MIN_VALUE;
        int maxy = Integer.MIN_VALUE;

        for( int index = 0; index < count; index++ ) {
            int tx = xs[index];
            minx = Math.min( minx, tx );
            maxx = Math.max( maxx, tx );
            int ty = ys[index];
            miny = Math.min( miny, ty );
            maxy = Math.max( maxy, ty );
        }
        if( boundsCache == null ) {
            boundsCache = new Rect();
        }
        boundsCache.setBounds( minx, miny, maxx - minx, maxy - miny );

        return boundsCache;
    }

    /**
     * Tests whether the point lies inside the polygon; the bounding rectangle
     * is checked first.
     */
    public boolean containsPoint( int px, int py ) {
        // The bounding box is a cheap rejection before the full polygon test.
        if( getBounds().contains( px, py ) ) {
            return Numeric.hitTestPolyline( xs, ys, count, px, py, false, 3 );
        }
        return false;
    }

    public boolean contains( int px, int py ) {
        return containsPoint( px, py );
    }

    public Rect getBounds() {
        return computeBounds();
    }

    /**
     * Replaces all points with the corners of the given rectangle.
     */
    public void resetToRect( Rect r ) {
        count = 0;
        addRect( r );
    }

    /**
     * Moves all points, and the cached bounds if any, by the given offset.
     */
    public void translate( int dx, int dy ) {
        // Visits the points from last to first; the order does not matter here.
        for( int index = count; index-->0; ) {
            xs[index] += dx;
            ys[index] += dy;
        }
        if( boundsCache != null ) {
            boundsCache.translate( dx, dy );
        }

    }
}
