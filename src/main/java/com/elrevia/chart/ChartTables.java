/*
 * Static lookups from a running index into fixed tables; every method but getOrder wraps the index
 * with %, so indexes past a table's end start again at its beginning.
 */
package com.elrevia.chart;

import com.elrevia.paint.CellValue;
import com.elrevia.paint.ColorState;
import com.elrevia.util.Obj;

public class ChartTables extends Obj implements Constants
{
    private static final short[] orderTable = {8, 1, 2, 7, 3, 6, 5, 4};

    /**
     * This table and indexTable have different lengths, so type and index entries repeat on
     * separate cycles.
     */
    private static final byte[] typeTable = {2, 1, 3, 4, 5, 8, 
        9, 6, 7};

    private static final byte[] indexTable = {24, 25, 26, 27, 28, 29, 
        30, 31, 32, 33, 34, 35, 
        36, 37, 38, 39, 40, 41, 
        42, 43, 44, 45, 46, 47, 
        48, 49, 50, 51, 52, 53, 
        54, 55, 56, 57, 58, 59, 
        60, 61, 62, 63, 8, 9, 
        10, 11, 12, 13, 14, 15, 
        16, 17, 18, 19, 20, 21, 
        22, 23};

    /**
     * No wrapping: only indexes 0 to 7 work, others throw ArrayIndexOutOfBoundsException.
     */
    public static short getOrder(int index)
    {
        return orderTable[index];
    }

    public static int getMarkerIndex(int index)
    {
        // -1 when the type entry is 4, 5 or 9: index 12 gives 12 % 9 = 3, type 4, so -1, while
        // index 10 gives type 1 and returns indexTable[10], which is 34.
        switch (typeTable[(index % typeTable.length)])
        {
            case 4:
            case 5:
            case 9:
                return -1;
        }

        return indexTable[(index % indexTable.length)];
    }

    public static int getFillIndex(int index)
    {
        return indexTable[(index % indexTable.length)];
    }

    public static short getMarkerType(int index)
    {
        return typeTable[(index % typeTable.length)];
    }

    public static CellValue createMarker(int index)
    {
        return new CellValue(1, indexTable[(index % indexTable.length)], 0, true);
    }

    public static ColorState createSymbol(int index)
    {
        return new ColorState(1, indexTable[(index % indexTable.length)], 0, true);
    }

    public static int getColorIndex(int index)
    {
        return indexTable[(index % indexTable.length)];
    }
}
