/*
 * Edits the print header and footer. populate fills two text-area editors from the book model,
 * apply stores their text back, and the header's text area serves as the panel's dialog component.
 */
package com.f1j.swing.spreadsheet;

import com.menu.swing.tools.ScrollableTextArea;

import javax.swing.JComponent;

class PrintHeaderFooterDlg extends BasePanel {

    private ScrollableTextArea headerEditor;
    private ScrollableTextArea footerEditor;

    PrintHeaderFooterDlg(PanelOwner panel) {
        super(panel, 497);
    }

    @Override
    protected JComponent getDialogComponent() {
        return headerEditor.getTextArea();
    }

    @Override
    protected void populate() throws Throwable {
        headerEditor.setText(bookModel.getPrintHeader());
        footerEditor.setText(bookModel.getPrintFooter());
    }

    protected void relayout() {
        super.relayout();
        // Both editors are assigned only here, so relayout must run before populate and apply read
        // them.
        headerEditor = getPair(82);
        footerEditor = getPair(84);
    }

    @Override
    protected void apply() throws Throwable {
        bookModel.setPrintHeader(headerEditor.getText());
        bookModel.setPrintFooter(footerEditor.getText());
    }
}
