package com.f1j.swing.spreadsheet;

import com.elrevia.paint.CellValue;
import com.f1j.spreadsheet.GRObject;
import com.menu.swing.tools.BrushChooser;
import com.elrevia.util.ControlSpec;

import javax.swing.JComponent;

class BrushPanel extends BasePanel {
    private BrushChooser brushControl;
    private GRObject graphicObject;

    BrushPanel(PanelOwner owner, GRObject graphicObject) {
        super(owner, 95);
        this.graphicObject = graphicObject;
    }

    public JComponent createCustomComponent(ControlSpec info) {

        // Control 60 is built as the brush chooser. Every other id goes to the base panel.
        if (info.id == 60) {
            brushControl = brushChooser(65023);
            return brushControl;
        }

        return super.createCustomComponent(info);
    }

    protected void loadSettings() throws Throwable {
        // The object's brush is copied into a separate value, so edits in the chooser reach the
        // object only on save.
        CellValue pattern = new CellValue();
        pattern.copyBrush(graphicObject.getBrush());
        brushControl.loadPattern(pattern);
    }

    protected void saveSettings() throws Throwable {
        graphicObject.getBrush().copyBrush(brushControl.getPattern());
        // The object is redrawn after its brush is replaced.
        graphicObject.update();
    }
}
