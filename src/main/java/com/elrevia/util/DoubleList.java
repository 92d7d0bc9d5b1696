package com.elrevia.util;

/**
 * A growable list of double precision numbers.
 */
public class DoubleList extends Obj
{
    private double[] values;       // elements
    private int count;             // count of elements in list

    /**
     * Grows the storage as needed, so it works even before any storage exists.
     */
    public int add(final double value)
    {
        final int size = this.count;
        this.setSize( size + 1, false );
        this.values[size] = value;
        return size; // resulting index
    }

    public final int getSize()
    {
        return this.count;
    }

    /**
     * Checks only the array length, not count, so indexes between count and capacity return
     * leftover values.
     */
    public double get(int element)
    {
        return this.values[element];
    }

    public double getValue(int element)
    {
        return get(element);
    }

    /**
     * Reserves capacity first, then sets count to 0; the non-exact mode keeps the array, so
     * capacity is retained.
     */
    public void resetTo( final int inCapacity )
    {
        this.setSize( inCapacity, false );
        this.setSize( 0, false );
    }

    // Set list size.  If preserveSize is true, the storage is resized to exactly newCount;
    // otherwise it only grows, by at least 4 and at most 1024 extra elements.
    //
    public void setSize(final int newCount, final boolean preserveSize)
    {
        // Adjust list size
        //
        final int length = (this.values == null) ? 0 : this.values.length;
        int size = newCount;

        if (!preserveSize)
        {
            if (size > length)
            {          // if growing, grow by a good guess
                // Worked example: with 10 slots and count 10, growth gives 10 + max(4, 1) = 14
                // slots. With count 7000 the step is capped at 1024.
                size = length + Math.min( 1024, Math.max( 4, this.count / 6 ) );    // try to be a little bit greedy
                if (size < newCount)
                {
                    size = newCount;
                }
            }
            else
            {
                size = length;        // leave size alone
            }
        }

        if (size != length)
        {           // action needed to reallocate
            if (size > length)
            {       // growing
                final double[] newList = new double[size];
                if (length > 0)
                {
                    System.arraycopy( this.values, 0, newList, 0, length );
                }
                this.values = newList;
            }
            else if (size > 0)
            {                       // shrinking
                // Shrinking happens only in exact mode; if the smaller copy cannot be allocated,
                // the larger array is kept.
                try
                {
                    final double[] newList = new double[size];
                    System.arraycopy( this.values, 0, newList, 0, size );
                    this.values = newList;
                }
                catch (OutOfMemoryError err)
                {
                    // If we could not shrink, keep the larger array
                }
            }
            else
            {
                // An exact size of 0 releases the storage; a later add reallocates.
                this.values = null;
            }
        }

        // count always becomes newCount, even when the storage is larger.
        this.count = newCount;
    }

    public void setValue(int i, double value)
    {
        this.values[i] = value;
    }
}
