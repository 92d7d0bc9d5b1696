package com.f1j.swing.spreadsheet;

import com.elrevia.paint.ColorState;
import com.f1j.spreadsheet.GRObject;
import com.menu.swing.tools.PenChooser;
import com.elrevia.util.ControlSpec;

import javax.swing.JComponent;

class PenPanel extends BasePanel {
    private PenChooser penControl;
    private GRObject graphicObject;

    PenPanel(PanelOwner owner, GRObject graphicObject) {
        super(owner, 108);
        this.graphicObject = graphicObject;
    }

    public JComponent createCustomComponent(ControlSpec info) {
        // Control 126 is built as the pen chooser. Every other id goes to the base panel.
        if (info.id == 126) {
            penControl = penChooser();
            return penControl;
        }

        return super.createCustomComponent(info);
    }

    protected void loadSettings() throws Throwable {
        // The pen is copied, so chooser edits reach the object only through saveSettings.
        ColorState pen = new ColorState();
        pen.copyPen(graphicObject.getPen());
        penControl.loadPen(pen);
    }

    protected void saveSettings() throws Throwable {
        graphicObject.getPen().copyPen(penControl.getSelectedPen());
        graphicObject.update(true);
    }
}
