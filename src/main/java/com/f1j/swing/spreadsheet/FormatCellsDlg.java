package com.f1j.swing.spreadsheet;

import com.grid.mvc.Command;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.swing.JBook;
import com.elrevia.util.F1Exception;

/**
 * Formats the selected cells: the pages edit one copy of the selection's cell format, which OK
 * (or the action button) writes back to the selection.
 */
public class FormatCellsDlg extends PanelOwner {
    /**
     * Static, so the last tab chosen is reopened by the next dialog.
     */
    private static int selectedTab;

    public FormatCellsDlg(JBook book) {
        super(book, true, 276);
        setTitle(resources.getFirstLine(276));
        // Read once, before the pages are added.
        setFormat(bookModel.getCellFormat());
        addTab(new NumberFormatDlg2(this));
        addTab(new FillPatternPage(this));
        addTab(new ObjectPatternPage(this));
        addTab(new BorderPanel(this));
        addTab(new ValuePanel(this));
        addTab(new CellProtectionPanel(this));
        addTab(new ValidationPanel(this));
    }

    protected Command createPageData() throws F1Exception {
        // Same command id as the default font and conditional format dialogs.
        return createDocument(335544327);
    }

    /**
     * Writes the pages' format to the selection once they have applied to it.
     */
    protected void beforeRun() {
        try {
            // A failure is shown to the user rather than thrown out of beforeRun.
            bookModel.setCellFormat((CellFormat) getFormat());
        } catch (Throwable e) {
            showError(e);
        }
    }

    protected int getStartTab() {
        return selectedTab;
    }

    protected void onTabSelected(int i) {
        // Static, so every later cell format dialog reopens this tab.
        selectedTab = i;
    }
}
