/*
 * Lists the book's data sources by name and lets the user remove, add or edit them. Remove only
 * takes a name off the list and queues it. The book's collection changes only when OK, New or Edit
 * calls deleteRemovedSources. New closes this dialog and opens a SourceTypeDialog. Edit opens a
 * NumberFormatDlg for a JDBC source or a CustomFormatDlg for a File source. initOnce must bind the
 * components before onShow fills the list, and onBuild keeps the Remove and Edit buttons tied to
 * whether a row is selected.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.data.source.File;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.swing.JBook;
import com.menu.swing.tools.SortableList;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.TextBuffer;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;

public class CellStyleDlg extends BaseDialog {

    private JButton newButton, removeButton, editButton;

    private SortableList sourceList;

    private ObjArrayList pendingRemovals;

    public CellStyleDlg(JBook jbook) {
        super(jbook, true, 0x1ae);
        pendingRemovals = new ObjArrayList();
    }

    public void actionPerformed(ActionEvent actionevent) {
        Object obj = actionevent.getSource();
        if(obj == newButton) {
            // Queued removals are applied before the dialog closes, because they would otherwise
            // be lost when another dialog takes over.
            deleteRemovedSources();
            dispose();
            (new SourceTypeDialog(super.bookView)).setVisible(true);
        } else if(obj == removeButton) {
            // The name is queued before the row goes, since the deletion itself waits until
            // deleteRemovedSources runs.
            pendingRemovals.add(new TextBuffer(sourceList.getSelectedValue()));
            sourceList.removeItemAt(sourceList.getSelectedIndex());
            // Selecting the first remaining row keeps Remove and Edit usable; an empty list leaves
            // no selection, so onBuild disables both.
            if(sourceList.getCount() > 0) {
                sourceList.setSelectedIndex(0);
            }
            onBuild();
        } else if(obj == editButton) {
            deleteRemovedSources();
            dispose();
            String s = sourceList.getSelectedValue();
            // The source is looked up by the selected name; a source that is neither JDBC nor File
            // opens no editor.
            Source source = bookModel.getBook().getDataSourceCollection().find(s);
            if(source instanceof JDBC) {
                (new NumberFormatDlg(super.bookView, (JDBC)source)).setVisible(true);
            } else if(source instanceof File) {
                (new CustomFormatDlg(super.bookView, (File)source)).setVisible(true);
            }
        } else {
            super.actionPerformed(actionevent);
        }
    }

    /** Deletes the data sources removed from the list from the book */
    private void deleteRemovedSources() {
        int count = pendingRemovals.size;
        for(int i = 0; i < count; i++) {
            // Each queued name is looked up in the collection again at deletion time, and the
            // source found is passed to delete.
            String s = ((TextBuffer)(i >= pendingRemovals.size ? null : pendingRemovals.items[i])).toString();
            bookModel.getBook().getDataSourceCollection().delete(bookModel.getBook().getDataSourceCollection().find(s));
        }
    }

    protected void onBuild() {
        // Remove and Edit act on the selected row, so both are enabled only when the selected
        // index is not -1.
        boolean flag = sourceList.getSelectedIndex() != -1;
        removeButton.setEnabled(flag);
        editButton.setEnabled(flag);
    }

    private void loadSourceNames() {
        String as[] = bookModel.getBook().getDataSourceCollection().getNames();
        // A null names array leaves the list's current items in place.
        if(as != null) {
            sourceList.setItemArray(as);
        }
        if(sourceList.getCount() > 0) {
            sourceList.setSelectedIndex(0);
        }
    }

    protected void onShow() {
        loadSourceNames();
    }

    protected void initOnce() {
        super.initOnce();
        newButton = getPanelField(0x143);
        removeButton = getPanelField(0xd7);
        editButton = getPanelField(0x144);
        sourceList = getButtonField(0x26d);
    }

    protected void onOk() throws Throwable {
        deleteRemovedSources();
    }

    public void valueChanged(ListSelectionEvent listselectionevent) {
        onBuild();
        super.valueChanged(listselectionevent);
    }

}
