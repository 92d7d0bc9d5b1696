package com.f1j.swing.spreadsheet;

import com.grid.mvc.Command;
import com.f1j.swing.JBook;
import com.elrevia.util.F1Exception;

/**
 * Sets the book's options: view, calculation, color palette and fill lists; the pages write to
 * the book when applied.
 */
public class OptionsDlg extends PanelOwner {
    private static int selectedTab;

    public OptionsDlg(JBook book) {
        super(book, true, 303);
        setTitle(resources.getFirstLine(303));
        addTab(new BookViewDlg(this));
        addTab(new CalculationDlg(this));
        addTab(new ColorDlg(this));
        addTab(new AutoFillDlg(this));
    }

    protected Command createPageData() throws F1Exception {
        // No shared page data; each page writes to the book itself.
        return null;
    }

    protected int getStartTab() {
        return selectedTab;
    }

    protected void onTabSelected(int i) {
        // Static, so the next options dialog reopens this tab.
        selectedTab = i;
    }
}
