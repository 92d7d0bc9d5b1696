package com.f1j.swing.spreadsheet;

import com.grid.mvc.Command;
import com.f1j.spreadsheet.ConditionalFormat;
import com.f1j.swing.JBook;
import com.elrevia.util.F1Exception;

/**
 * Edits the selection's conditional formats, up to three. The page shows the current condition;
 * switching conditions saves the page into the one left and loads the one chosen. OK (or the
 * action button) writes the conditions to the selection.
 */
public class FormatConditionalDlg extends PanelOwner {
    /**
     * At most three conditions. Slots at count and beyond hold no kept condition.
     */
    private ConditionalFormat[] formats = new ConditionalFormat[3];
    private int count;
    private int current;
    private ConditionalFormatPanel page;

    public FormatConditionalDlg(JBook book) {
        super(book, true, 298);
        setTitle(resources.getFirstLine(298));
        try {
            ConditionalFormat[] existing = bookModel.getConditionalFormats();
            // Keeps only the first three existing conditions; null or a failure leaves none.
            for (count = 0; existing != null && count < existing.length && count < formats.length; count++)
                formats[count] = existing[count];
        } catch (F1Exception e) {
            count = 0;
        }
        addTab(page = new ConditionalFormatPanel(this));
    }

    int getConditionCount() {
        return count;
    }

    int getCurrentCondition() {
        return current;
    }

    /**
     * With no condition yet, the page works on a new, empty one that only addCondition keeps.
     */
    ConditionalFormat getCurrentFormat() {
        if (formats[current] == null)
            formats[current] = new ConditionalFormat(bookView.getBook().getSheet(bookModel.getSheet()));
        return formats[current];
    }

    /**
     * Moves to condition i, saving the page into the condition left when save is set and loading
     * condition i into the page when load is set.
     */
    void selectCondition(int i, boolean save, boolean load) {
        try {
            // With no conditions, there is nothing to save the page into.
            if (save && count > 0)
                page.apply();
            current = i;
            if (load)
                page.populate();
        } catch (Throwable e) {
            showError(e);
        }
    }

    void addCondition() {
        if (count < formats.length) {
            // Saves the page into the current condition before moving on.
            selectCondition(current, true, false);
            // Cleared so the new condition starts empty, even if an unkept one sat in this slot.
            formats[count] = null;
            // count++ yields the old count, so the new condition becomes current and loads into
            // the page.
            selectCondition(count++, false, true);
        }
    }

    void removeCondition() {
        if (count > 0) {
            // Shifts the later conditions down over the removed one; removing 1 of 3 moves 2 to 1.
            System.arraycopy(formats, current + 1, formats, current, formats.length - current - 1);
            formats[--count] = null;
            // Stays at the same index, or moves to the new last one; with none left, index 0.
            selectCondition(Math.max(0, Math.min(current, count - 1)), false, true);
        }
    }

    protected Command createPageData() throws F1Exception {
        return createDocument(335544327);
    }

    /**
     * Writes the conditions to the selection once the page has saved the current one.
     */
    protected void beforeRun() {
        try {
            // Only the first count slots go out, so an unkept new condition is left out.
            ConditionalFormat[] result = new ConditionalFormat[count];
            System.arraycopy(formats, 0, result, 0, count);
            bookModel.setConditionalFormats(result);
        } catch (Throwable e) {
            showError(e);
        }
    }

    protected int getStartTab() {
        return 0;
    }

    protected void onTabSelected(int i) {
    }
}
