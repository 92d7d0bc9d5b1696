package com.f1j.swing.spreadsheet;

import com.grid.mvc.Command;
import com.f1j.spreadsheet.GRObject;
import com.f1j.swing.JBook;
import com.elrevia.util.F1Exception;

/**
 * Formats a drawing object. Every object has the name, line and fill pages; an arrow line adds
 * its arrow page, a chart its series page, and a control its control page. The pages write to
 * the object when applied. The chart's pop-up menu builds this dialog through Mapper entry 39.
 */
public class FormatObjectDlg extends PanelOwner {
    private static int selectedTab;

    /**
     * Formats the first selected object; with none selected this throws.
     */
    public FormatObjectDlg(JBook book) throws F1Exception {
        this(book, book.getSelectedObject(0));
    }

    public FormatObjectDlg(JBook book, GRObject object) {
        super(book, true, 293);
        setTitle(resources.getFirstLine(293));
        // The type picks the extra page; any other type gets only the three common pages.
        short type = object.getType();
        addTab(new ObjectNameDialog(this, object));
        addTab(new PenPanel(this, object));
        addTab(new BrushPanel(this, object));
        switch (type) {
            case 1:
                addTab(new ArrowStylePage(this, object));
                break;
            case 5:
                addTab(new ChartSeriesEditor(this, object));
                break;
            case 0:
            case 7:
            case 8:
            case 12:
            case 101:
            case 102:
            case 104:
                // The control page also gets the type.
                addTab(new CellControlPanel(this, object, type));
                break;
        }
    }

    protected Command createPageData() throws F1Exception {
        // Null, because the pages write to the object themselves and share no page data.
        return null;
    }

    protected int getStartTab() {
        return selectedTab;
    }

    protected void onTabSelected(int i) {
        // Static, so later object dialogs reopen the last tab chosen.
        selectedTab = i;
    }
}
