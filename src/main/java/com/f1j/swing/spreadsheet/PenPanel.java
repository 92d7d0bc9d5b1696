/*
 * Edits a graphic object's line style. getPage creates the line style control for the matching
 * page record, populate loads a copy of the object's pen, and apply copies the built line onto the
 * pen and updates the object.
 */
package com.f1j.swing.spreadsheet;

import com.elrevia.paint.ColorState;
import com.f1j.spreadsheet.GRObject;
import com.menu.swing.tools.LineStylePanel;
import com.elrevia.util.StyleRecordReader;

import javax.swing.JComponent;

class PenPanel extends BasePanel {
    private LineStylePanel penControl;
    private GRObject graphicObject;

    PenPanel(PanelOwner owner, GRObject graphicObject) {
        super(owner, 108);
        this.graphicObject = graphicObject;
    }

    public JComponent getPage(StyleRecordReader info) {
        if (info.fontIndex == 126) {
            // populate and apply use this field, so this page must be built before they run.
            penControl = getLineStylePanel();
            return penControl;
        }

        return super.getPage(info);
    }

    protected void populate() throws Throwable {
        ColorState pen = new ColorState();
        pen.copyPen(graphicObject.getPen());
        penControl.loadLine(pen);
    }

    protected void apply() throws Throwable {
        graphicObject.getPen().copyPen(penControl.buildLine());
        graphicObject.update(true);
    }
}
