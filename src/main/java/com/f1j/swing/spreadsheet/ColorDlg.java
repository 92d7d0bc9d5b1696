/*
 * Edits the workbook palette through a ColorGrid preview and three sliders with read-only value
 * fields. The preview starts from the book view's current palette. Slider moves recolor the
 * selected grid entry, and apply copies the grid's palette back into the view. refreshFields
 * pushes the selected entry's three components into both sliders and fields after each change.
 * Palette entries are addressed as the grid's selected index plus 8.
 */
package com.f1j.swing.spreadsheet;

import com.elrevia.paint.GridMetrics;
import com.menu.swing.tools.ColorGrid;
import com.elrevia.util.StyleRecordReader;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

class ColorDlg extends BasePanel {

    private ColorGrid colorControl;
    private JSlider hueSlider;
    private JSlider saturationSlider;
    private JSlider brightnessSlider;
    private JTextField hueField;
    private JTextField saturationField;
    private JTextField brightnessField;

    ColorDlg(PanelOwner panel) {
        super(panel, 491);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == builder.getButton(431)) {
            // The +8 offset turns the grid selection into a palette entry number, e.g. selection 0
            // is entry 8; applyChanges uses the same offset.
            colorControl.setPaletteEntry(colorControl.getSelectedIndex() + 8);
            refreshFields();
        } else if (source == builder.getButton(450)) {
            colorControl.resetPalette();
            refreshFields();
        } else if (source == colorControl) {
            refreshFields();
            // Returns early so a grid selection change is not passed on to the base handler.
            return;
        }
        // Other sources, and both buttons after their own work, go on to the base handler.
        super.actionPerformed(event);
    }

    // Returns the preview control
    protected ColorGrid createPreview() {
        GridMetrics metrics = new GridMetrics();
        // Seeds the preview with the view's live palette, so edits start from the current colors.
        metrics.setPalette(bookModel.getSSView().getPalette());
        return super.getEditor(metrics);
    }

    @Override
    public JComponent getPage(StyleRecordReader page) {
        // Page records with font index 449 get the color grid instead of the base control;
        // relayout later picks it up through getEditorAt(449).
        if (page.fontIndex == 449) {
            return createPreview();
        } else {
            return super.getPage(page);
        }
    }

    protected void populate() throws Throwable {
        colorControl.setAnchorIndex(0);
        refreshFields();
    }

    protected void relayout() {
        super.relayout();
        colorControl = getEditorAt(449);
        hueSlider = getSlider(454);
        saturationSlider = getSlider(457);
        brightnessSlider = getSlider(460);
        hueField = getTextField(453);
        hueField.setEditable(false);
        saturationField = getTextField(456);
        saturationField.setEditable(false);
        brightnessField = getTextField(459);
        brightnessField.setEditable(false);
    }

    @Override
    protected void apply() throws Throwable {
        bookModel.getSSView().getPalette().setPalette(colorControl.getPalette());
    }

    private void applyChanges() {
        // Writes the three slider values into the selected entry, then re-reads it so the fields
        // show what the grid stored.
        colorControl.setPaletteColors(hueSlider.getValue(), saturationSlider.getValue(), brightnessSlider.getValue(), colorControl.getSelectedIndex() + 8);
        refreshFields();
        setChanged(true);
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Only changes made while a slider has focus count. refreshFields calls setValue, which
        // fires change events too, and this check keeps those from re-entering applyChanges.
        if (dialog.getFocusOwner() instanceof JSlider) {
            applyChanges();
        }
    }

    /**
     * Overridden so the base change marking does nothing here; only applyChanges calls setChanged.
     */
    @Override
    protected void markChanged() {
        // Disregard marking of the focus
    }

    private void refreshFields() {
        // Refresh the text fields with values from the control
        int h = colorControl.getRed();
        int s = colorControl.getGreen();
        int v = colorControl.getBlue();
        // Display values
        hueSlider.setValue(h);
        saturationSlider.setValue(s);
        brightnessSlider.setValue(v);
        // Display values
        hueField.setText(Integer.toString(h));
        saturationField.setText(Integer.toString(s));
        brightnessField.setText(Integer.toString(v));
    }
}
