/*
 * Edits the cell link and content settings of a form-control graphic object. The constructor maps
 * each of seven known cell type codes to one mode flag and one builder layout. relayout then
 * fetches only the widgets that mode uses, populate fills them from the object, and apply writes
 * them back. Widgets not fetched for the mode stay null, so every use in populate and apply is
 * guarded by the same mode flags that relayout uses.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.ColumnLabelWriter;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.RangeList;
import com.menu.swing.tools.ScrollableTextArea;
import com.elrevia.util.TextBuffer;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * Sets properties of builder.
 *
 * @see JBook
 * @see GRObject
 */

class CellControlPanel extends BasePanel {
    private JTextField textField;
    private JTextField valueField;
    private JTextField imageUrlField;
    private ScrollableTextArea itemsEditor;
    private JCheckBox checkedCheckBox;
    private GRObject graphicObject;
    boolean textMode;
    boolean formulaMode;
    boolean valueMode;
    boolean listMode;
    boolean multiListMode;
    boolean imageMode;
    boolean checkMode;
    private JCheckBox autoSizeCheckBox;
    private JCheckBox multiSelectCheckBox;

    /**
     * Codes 12 and 102 share layout 507 but set different flags. An unlisted code sets no flag and
     * creates no builder, so every mode-guarded step is skipped.
     */
    CellControlPanel(PanelOwner owner, GRObject graphicObject, short cellType) {
        super(owner);
        this.graphicObject = graphicObject;
        switch (cellType) {
            case 0:
                checkMode = true;
                createBuilder(510, 512);
                break;
            case 7:
                textMode = true;
                createBuilder(506, 512);
                break;
            case 8:
                imageMode = true;
                createBuilder(511, 512);
                break;
            case 12:
                valueMode = true;
                createBuilder(507, 512);
                break;
            case 101:
                listMode = true;
                createBuilder(508, 512);
                break;
            case 102:
                formulaMode = true;
                createBuilder(507, 512);
                break;
            case 104:
                multiListMode = true;
                createBuilder(509, 512);
                break;
        }
    }

    /**
     * Remove linefeed, carriage return and tab from the given string.
     */
    private String stripLineBreaks(String text) {
        // Returns the same string unchanged when none of the three characters occurs, so no copy
        // is made.
        if (text.indexOf('\r') == -1 && text.indexOf('\t') == -1 && text.indexOf('\n') == -1) {
            return text;
        }

        StringBuffer buffer = new StringBuffer();

        // For example, "a\r\nb\tc" becomes "abc".
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch != '\r' && ch != '\t' && ch != '\n') {
                buffer.append(ch);
            }
        }

        return buffer.toString();
    }

    protected void populate() throws Throwable {
        if (textMode || formulaMode || valueMode)
            textField.setText(graphicObject.getText());

        // apply writes cell type 0 when the reference field is left empty, so an unlinked object
        // leaves the field blank here.
        if ((formulaMode || listMode || multiListMode || valueMode || checkMode) &&
                graphicObject.getCellType() != 0) {
            TextBuffer buffer = new TextBuffer();

            // Builds the reference from the column label followed by the one-based row. For
            // example, a stored row of 4 is shown as 5.
            int row = graphicObject.getCellRow();
            ColumnLabelWriter.write(graphicObject.getCellCol(), buffer);
            buffer.append(row + 1);

            valueField.setText(buffer.toString());
        }

        if (listMode || multiListMode) {
            // apply writes cell type 2 when this box is selected, so reading type 2 restores the
            // tick.
            checkedCheckBox.setSelected(graphicObject.getCellType() == 2);
            itemsEditor.setText(graphicObject.getItems());
        }

        if (imageMode) {
            imageUrlField.setText(graphicObject.getImageURL());
        }

        // The field is null unless relayout ran in list or image mode.
        if (autoSizeCheckBox != null) {
            if (!listMode && !imageMode) {
                autoSizeCheckBox.setVisible(false);
            } else {
                autoSizeCheckBox.setVisible(true);
                autoSizeCheckBox.setSelected(graphicObject.isAutoSize());
            }
        }

        if (multiSelectCheckBox != null) {
            if (multiListMode) {
                multiSelectCheckBox.setVisible(true);
                multiSelectCheckBox.setSelected(graphicObject.allowsMultipleSelections());
            } else {
                multiSelectCheckBox.setVisible(false);
            }
        }

        if (checkMode) {
            checkedCheckBox.setSelected(graphicObject.getCellType() == 2);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void relayout() {
        super.relayout();

        // Each branch assigns only the widgets its mode reads in populate and apply. A widget
        // added here needs its uses guarded by the same flag.
        if (textMode) {
            textField = getTextField(59);
        } else if (formulaMode) {
            textField = getTextField(59);
            valueField = getTextField(465);
        } else if (valueMode) {
            textField = getTextField(59);
            valueField = getTextField(465);
        } else if (listMode) {
            checkedCheckBox = getCheckBox(521);
            valueField = getTextField(465);
            itemsEditor = getPair(523);
            autoSizeCheckBox = getCheckBox(524);
        } else if (multiListMode) {
            checkedCheckBox = getCheckBox(521);
            valueField = getTextField(465);
            itemsEditor = getPair(523);
            multiSelectCheckBox = getCheckBox(525);
        } else if (imageMode) {
            imageUrlField = getTextField(527);
            autoSizeCheckBox = getCheckBox(524);
        } else if (checkMode) {
            checkedCheckBox = getCheckBox(521);
            valueField = getTextField(465);
        }
    }

    protected void apply() throws Throwable {
        if (textMode || formulaMode || valueMode) {
            graphicObject.setText(textField.getText());
        }

        if (formulaMode || valueMode || listMode || multiListMode || checkMode) {
            // An empty reference unlinks the object by writing cell type 0 at column 0, row 0.
            if (valueField.getText().equals(""))
                graphicObject.setCell((short) 0, 0, 0);
            else {
                // The reference field becomes the focus target before the parse and the range
                // check, either of which can end the apply.
                focusTarget = valueField;
                RangeList rangeList = bookModel.getSSView().getRegion(valueField.getText(), bookModel.getBook().getGroup().getFormatInfo());

                // A reference that yields zero or several ranges is rejected with error code 14.
                if (rangeList.size() != 1)
                    throwError((short) 14);

                // Only the range's first column and first row are stored, so a block reference
                // links to that single cell.
                CellRange range = rangeList.endUpdate(0);
                // Type 2 marks a link whose check box is selected in list, multi-list or check
                // mode. Every other link, including all text, formula and value links, gets type
                // 1.
                graphicObject.setCell((listMode || multiListMode || checkMode) && checkedCheckBox.isSelected()
                                ? (short) 2
                                : (short) 1,
                        range.firstCol,
                        range.firstRow);
            }
        }

        if (listMode || multiListMode) {
            // Line breaks and tabs are removed before the items are stored, so multi-line editor
            // text is saved as one string.
            graphicObject.setItems(stripLineBreaks(itemsEditor.getText()));
        }

        if (imageMode) {
            String imageURL = graphicObject.getImageURL();

            // A null stored URL always counts as changed, so the field text is written.
            if (imageURL == null || !imageURL.equals(imageUrlField.getText()))
                graphicObject.setImageURL(imageUrlField.getText());

            if (autoSizeCheckBox.isSelected() != graphicObject.isAutoSize())
                graphicObject.setAutoSize(autoSizeCheckBox.isSelected());
        }

        if (listMode) {
            // Image mode set auto-size above; list mode checks for null because the box exists
            // only when relayout ran in list or image mode.
            if (autoSizeCheckBox != null
                    && autoSizeCheckBox.isSelected() != graphicObject.isAutoSize())
                graphicObject.setAutoSize(autoSizeCheckBox.isSelected());
        }

        if (multiListMode) {
            if (multiSelectCheckBox != null &&
                    multiSelectCheckBox.isSelected() != graphicObject.allowsMultipleSelections())
                graphicObject.setMultipleSelections(multiSelectCheckBox.isSelected());
        }
    }
}
