/*
 * Contract for a chart element that can be selected: its type code, whether it is active, its
 * selection handles, its value and text, its cell position and its format.
 */
package com.elrevia.chart;

import com.elrevia.paint.RectRegion;
import com.elrevia.util.F1Exception;

public interface ChartItem {
    public short getType();

    public boolean isActive();

    public void fillBuffer(RectRegion polygons);

    public Object getValue();

    public String getText();

    public void getCellPosition(int[] position);

    public Format getFormat();

    public void applyFormat(Format format) throws F1Exception;
}
