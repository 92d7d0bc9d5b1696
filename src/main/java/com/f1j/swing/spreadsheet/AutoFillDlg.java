/*
 * Edits the workbook's auto-fill item list. populate copies each model item into a local list of
 * CharBuffers. The user adds or removes entries through a combo box and a text editor, and apply
 * replaces the model's items with that local list. relayout fetches the combo box, editor and
 * buttons that every other method uses, so it has to run first. refreshList rebuilds the combo box
 * after every change to the list, with one numbered entry per local item plus a final extra entry.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.swing.Dialog;
import com.menu.swing.tools.ScrollableTextArea;
import com.elrevia.util.CharBuffer;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.RscBase;

import java.awt.event.ActionEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;

class AutoFillDlg extends BasePanel {

    private JButton addButton;
    private JButton removeButton;
    private JComboBox itemList;
    private ScrollableTextArea valueEditor;
    /**
     * Local working copy of the items; the model is written only in apply, so cancelling leaves it
     * untouched.
     */
    private ObjArrayList items = new ObjArrayList();

    AutoFillDlg(PanelOwner panel) {
        super(panel, 474);
    }

    @Override
    protected JComponent getDialogComponent() {
        return valueEditor.getTextArea();
    }

    @Override
    protected void populate() throws Throwable {
        // n is read once from the model, so the loop copies items 0..n-1 in model order.
        for (int n = bookModel.getAutoFillItemsCount(), i = 0; i < n; i++) {
            items.add(new CharBuffer(bookModel.getAutoFillItems(i)));
        }
        // Builds the combo entries for the loaded items and selects the trailing extra entry.
        refreshList();
    }

    protected void relayout() {
        super.relayout();
        valueEditor = getPair(427);
        itemList = getComboBox(425);
        addButton = getButton(323);
        removeButton = getButton(215);
    }

    @Override
    protected void apply() throws Throwable {
        // Deleting at index 0 count times empties the model, because each deletion shifts the rest
        // down; e.g. three items need three deletions at index 0.
        int count = bookModel.getAutoFillItemsCount();
        for (int i = 0; i < count; i++) {
            bookModel.deleteAutoFillItems(0);
        }
        count = items.size;
        // Writes the items back at indexes 0..size-1, so the model ends in the same order as the
        // combo entries.
        for (int i = 0; i < count; i++) {
            bookModel.setAutoFillItems(i,
                    ((CharBuffer) (i >= items.size ? null : items.items[i])).toString());
        }
    }

    /**
     * Add is enabled only while the editor holds text; Remove stays off until an existing item is
     * picked in the combo box again.
     */
    protected void markChanged() {
        addButton.setEnabled(valueEditor.getText().length() > 0);
        removeButton.setEnabled(false);
    }

    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == addButton) {
            items.add(new CharBuffer(valueEditor.getText()));
            refreshList();
            setChanged(true);
        } else if (source == removeButton) {
            // Combo index and list index line up because refreshList builds one entry per item in
            // list order, so the selected index names the item to drop.
            items.removeRange(itemList.getSelectedIndex(), 1);
            refreshList();
            setChanged(true);
        } else if (source == itemList) {
            int index = itemList.getSelectedIndex();
            // Only the last combo entry has no item behind it; e.g. with two items, indexes 0 and
            // 1 load an item into the editor and index 2 clears it.
            if (index < itemList.getItemCount() - 1) {
                valueEditor.setText(
                        ((CharBuffer) (index >= items.size ? null : items.items[index])).toString());
                removeButton.setEnabled(true);
            } else {
                valueEditor.setText("");
                removeButton.setEnabled(false);
            }
            addButton.setEnabled(false);
            valueEditor.repaint();
        }
    }

    /**
     * Update the list choice.
     */
    private void refreshList() {
        // Clear the choice list
        if (itemList.getItemCount() > 0) {
            itemList.removeAllItems();
        }
        int count = items.size;
        // Each item label is this resource template with the item's 1-based position substituted,
        // so the first item shows 1.
        String template = dialog.resources.getPlainText(475);
        Object[] fields = new Object[count + 1];
        for (int i = 0; i < count; i++) {
            fields[i] = RscBase.substitutePlaceholders(template, Integer.toString(i + 1), null, null);
        }
        fields[count] = dialog.resources.getPlainText(476);
        itemList.setModel(new DefaultComboBoxModel(fields));
        // Selecting index count picks the trailing extra entry, matching the empty editor and
        // disabled buttons set below.
        itemList.setSelectedIndex(count);
        valueEditor.setText("");
        addButton.setEnabled(false);
        removeButton.setEnabled(false);
    }
}
