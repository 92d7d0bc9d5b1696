/*
 * The contract shared by chart parts: a border format, a visibility toggle, and exporting or
 * applying a Format.
 */
package com.elrevia.chart;

import com.elrevia.paint.ColorState;
import com.elrevia.util.F1Exception;

public interface ChartFormat {

    public ColorState getBorderFormat();

    public boolean isVisible();

    public void setVisible(boolean f);

    public Format toFormat();

    public void applyFormat(Format f) throws F1Exception;
}
