/*
 * Lets the user edit a graphic object's fill pattern. populate loads a copy of the object's brush
 * into the pattern control, and apply copies the control's pattern back onto the brush and calls
 * update.
 */
package com.f1j.swing.spreadsheet;

import com.elrevia.paint.CellValue;
import com.f1j.spreadsheet.GRObject;
import com.menu.swing.tools.PatternPanel;
import com.elrevia.util.StyleRecordReader;

import javax.swing.JComponent;

class BrushPanel extends BasePanel {
    private PatternPanel brushControl;
    private GRObject graphicObject;

    BrushPanel(PanelOwner owner, GRObject graphicObject) {
        super(owner, 95);
        this.graphicObject = graphicObject;
    }

    public JComponent getPage(StyleRecordReader info) {

        if (info.fontIndex == 60) {
            // populate and apply both use this field, so they rely on this page having been built
            // first.
            brushControl = getListModel(65023);
            return brushControl;
        }

        return super.getPage(info);
    }

    protected void populate() throws Throwable {
        CellValue pattern = new CellValue();
        pattern.copyBrush(graphicObject.getBrush());
        brushControl.loadPattern(pattern);
    }

    protected void apply() throws Throwable {
        graphicObject.getBrush().copyBrush(brushControl.getPattern());
        graphicObject.update();
    }
}
