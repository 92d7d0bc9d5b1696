package com.f1j.swing.spreadsheet;

import com.grid.mvc.Command;
import com.f1j.swing.JBook;
import com.elrevia.util.F1Exception;

/**
 * Sets the sheet's print settings: page, margins, header and footer, and sheet options; the pages
 * write to the book when applied.
 */
public class PageSetupDlg extends PanelOwner {
    private static int selectedTab;

    public PageSetupDlg(JBook book) {
        super(book, true, 214);
        setTitle(resources.getFirstLine(214));
        addTab(new PrintScalePage(this));
        addTab(new PrintMarginsPage(this));
        addTab(new PrintHeaderFooterDlg(this));
        addTab(new PrintOptionsDlg(this));
    }

    protected Command createPageData() throws F1Exception {
        // No shared page data; each page writes to the book itself.
        return null;
    }

    protected int getStartTab() {
        return selectedTab;
    }

    protected void onTabSelected(int i) {
        // Static, so the next page setup dialog reopens this tab.
        selectedTab = i;
    }
}
