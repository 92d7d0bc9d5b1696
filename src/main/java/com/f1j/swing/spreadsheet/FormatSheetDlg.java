/*
 * A tabbed dialog with one page each for the current sheet's name, view, view options, view flags
 * and grid spacing.
 */
package com.f1j.swing.spreadsheet;

import com.grid.mvc.Command;
import com.f1j.swing.JBook;
import com.elrevia.util.F1Exception;

/**
 * Sets the current sheet's name and view options; the pages write to the book when applied.
 */
public class FormatSheetDlg extends PanelOwner {
    /**
     * Because this is static, every instance of this dialog reopens on the tab last chosen in any
     * of them.
     */
    private static int selectedTab;

    public FormatSheetDlg(JBook book) {
        super(book, true, 290);
        setTitle(resources.getFirstLine(290));
        addTab(new SheetNamePanel(this));
        addTab(new SheetViewPanel(this));
        addTab(new SheetViewOptionsPanel(this));
        addTab(new SheetViewFlagsPanel(this));
        addTab(new GridSpacingPanel(this));
    }

    protected Command createPageData() throws F1Exception {
        // Returns no page data, unlike the cell format dialog, which creates a document for its
        // pages.
        return null;
    }

    protected int getStartTab() {
        return selectedTab;
    }

    protected void onTabSelected(int i) {
        selectedTab = i;
    }
}
