/*
 * Exercises sheet features on a BookModelImpl with no window: conditional formats and validation
 * rules, row outlines and print settings carried through an Excel 97 file, fit-to-page scaling,
 * refused defined names, auto fill, frozen panes, and undo with redo. The format tests set the
 * selection before they read or write, because getCellFormat, setCellFormat and the
 * conditional-format calls act on it. book() runs Setup.initialize() ahead of each new book.
 */
package com.f1j.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrevia.util.F1Exception;
import com.elrevia.util.Setup;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

class SheetFeaturesTest {

    private static BookModelImpl book() {
        Setup.initialize();
        return new BookModelImpl();
    }

    @Test
    void conditionalFormatsStayOnTheirRange() throws Exception {
        BookModelImpl book = book();
        // The conditional format is stored for A1:B2, the selection at the time
        // setConditionalFormats is called.
        book.setSelection(0, 0, 1, 1);
        ConditionalFormat format = new ConditionalFormat(book.getBook().getSheet(0));
        format.setType((short) 1);
        format.setOperator((short) 1);
        format.setFormula1("1", 0, 0);
        format.setFormula2("5", 0, 0);
        book.setConditionalFormats(new ConditionalFormat[] {format});
        // A cell inside reads the format, one beside it none, and a range across its edge a blank one.
        book.setSelection(1, 1, 1, 1);
        // B2 lies inside A1:B2, so the format reads back with its second formula.
        assertEquals("5", book.getConditionalFormats()[0].getFormula2(1, 1));
        book.setSelection(0, 2, 0, 2);
        assertEquals(0, book.getConditionalFormats().length);
        book.setSelection(0, 0, 2, 2);
        assertEquals(ConditionalFormat.eTypeNone, book.getConditionalFormats()[0].getType());
    }

    @Test
    void validationRejectsEntriesThatBreakTheRule() throws Exception {
        BookModelImpl book = book();
        book.setSelection(0, 0, 0, 0);
        CellFormat format = book.getCellFormat();
        // A1>0 is checked against each entry before it is stored.
        format.setValidationRule(book.getBook(), "A1>0", 0, 0);
        book.setCellFormat(format);
        assertEquals("A1>0", book.getCellFormat().getValidationRule());
        book.setEntry(0, 0, "5");
        // -1 fails the rule, so the entry throws and A1 keeps the 5 entered before it.
        assertThrows(F1Exception.class, () -> book.setEntry(0, 0, "-1"));
        assertEquals(5.0, book.getNumber(0, 0));
    }

    @Test
    void outlinesAndPrintSetupSurviveAFile() throws Exception {
        BookModelImpl book = book();
        book.setNumber(5, 0, 1);
        // Rows 1 to 3 get level 1; after the file, row 2 must sit inside the group at level 1 and
        // row 4 outside it at 0.
        book.setRowOutlineLevel(1, 3, 1, false);
        book.setPrintLandscape(true);
        book.setPrintHeader("Report");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Outline levels and print setup go through an Excel 97 file into a second book.
        book.write(out, Constants.eFileExcel97);
        BookModelImpl copy = book();
        copy.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(1, copy.getRowOutlineLevel(2));
        assertEquals(0, copy.getRowOutlineLevel(4));
        assertTrue(copy.isPrintLandscape());
        assertEquals("Report", copy.getPrintHeader());
    }

    @Test
    void fitToPagesWideLeavesThePagesTall() throws Exception {
        BookModelImpl book = book();
        // The vertical count is set first, so the horizontal call that follows must not reset it:
        // 2 and 3 both read back.
        book.setPrintScaleFitVPages(3);
        book.setPrintScaleFitHPages(2);
        assertEquals(2, book.getPrintScaleFitHPages());
        assertEquals(3, book.getPrintScaleFitVPages());
    }

    @Test
    void aSheetNameWithABadFormulaIsRefusedAndNotKept() throws Exception {
        BookModelImpl book = book();
        // The name carries a sheet prefix and a formula that does not parse; BAD_FORMULA is thrown
        // and the name count stays 0, so no part of the name is kept.
        F1Exception refused = assertThrows(F1Exception.class,
                () -> book.setDefinedName(book.getSheetName(0) + "!Rate", "SUM(("));
        assertEquals(F1Exception.BAD_FORMULA, refused.getError());
        assertEquals(0, book.getDefinedNameCount());
    }

    @Test
    void autoFillContinuesListsAndSteps() throws Exception {
        BookModelImpl book = book();
        SheetImpl sheet = (SheetImpl) book.getBook().getSheet(0);
        // Passing the current count as the index appends the list after the existing ones.
        book.setAutoFillItems(book.getAutoFillItemsCount(), "Alpha,Beta,Gamma");
        book.setText(0, 0, "Beta");
        book.setNumber(0, 1, 1);
        book.setNumber(1, 1, 3);
        book.setText(0, 2, "x");
        // Beta in A1, filled down two rows, continues the list and wraps around: A2 becomes Gamma
        // and A3 becomes Alpha.
        sheet.autoFill(0, 0, 0, 0, 2, 0, 0);
        // B1 = 1 and B2 = 3 give a step of 2, so B3 = 5 and B4 = 7; the text x in C1 is repeated
        // rather than stepped, so C3 reads x.
        sheet.autoFill(0, 1, 1, 2, 3, 2, 0);
        assertEquals("Alpha", book.getText(2, 0));
        assertEquals(7.0, book.getNumber(3, 1));
        assertEquals("x", book.getText(2, 2));
    }

    /** Freeze Panes (the designer's item 299) sets the panes that getFixedRows reads; setFixedCols freezes. */
    @Test
    void freezePanesAndFixedRowsAreOneSetting() throws Exception {
        BookModelImpl book = book();
        // The panes live in the view's SheetOptions, whose selection fields hold the frozen rows
        // and columns.
        SheetOptions panes = book.getSSView().getViewInfoLazy();
        panes.setSelectionStartRow(1);
        // A start row of 1 and a count of 2 read back as getFixedRow 1 and getFixedRows 2.
        panes.setSelectionRowCount(2);
        assertEquals(2, book.getFixedRows());
        assertEquals(1, book.getFixedRow());
        book.setFixedCols(0, 3);
        assertEquals(3, panes.getSelectionColumnCount());
        // a value change keeps the view's settings
        book.setText(0, 0, "x");
        assertEquals(2, book.getFixedRows());
        assertEquals(3, book.getFixedCols());
    }

    /**
     * Edit and Probe can throw checked exceptions, which Runnable and Supplier can't, so the book
     * calls fit into the arrays as lambdas.
     */
    interface Edit { void run() throws Exception; }

    interface Probe { Object get() throws Exception; }

    /** Undo puts back what the edit changed and redo does it again, for each part an entry saves. */
    @Test
    void undoAndRedoEachKindOfEdit() throws Exception {
        BookModelImpl book = book();
        book.setNumber(0, 0, 5);
        book.setNumber(1, 0, 6);
        book.setDefinedName("Rate", "$A$1");
        book.setSelection(0, 0, 0, 0);
        // the flags the designer gives each edit: ranges, whole sheet, columns, rows, whole book
        int[] flags = {0x14000006, 0x440000E, 0x4800003, 0x5000002, 0x20000010};
        // The five edits run in order on one book, so each starts from the state the previous redo
        // left; probe i reads what edit i changes.
        Edit[] edits = {() -> book.clearRange(0, 0, 0, 0, (short) 3), () -> book.editInsert(Constants.eShiftRows),
                () -> book.setColWidth(0, 4000), () -> book.setRowHidden(1, true), () -> book.insertSheets(1, 1)};
        // Probe results are boxed and compared with equals, so a number, a width, a flag and a
        // count all work.
        Probe[] probes = {() -> book.getNumber(0, 0), () -> book.getNumber(1, 0), () -> book.getColWidth(0),
                () -> book.isRowHidden(1), () -> book.getNumSheets()};
        for (int i = 0; i < flags.length; i++) {
            Object before = probes[i].get();
            // The entry is made before the edit, so that it holds the state that undo puts back
            // and that execute then changes again.
            UndoEntry undo = new UndoEntry(book.getSSController(), flags[i]);
            edits[i].run();
            Object after = probes[i].get();
            // Each edit must change its probe; otherwise the undo check would pass without proving
            // anything.
            assertTrue(!before.equals(after), "edit " + i);
            undo.undo();
            assertEquals(before, probes[i].get(), "undo " + i);
            undo.execute();
            assertEquals(after, probes[i].get(), "redo " + i);
        }
    }
}
