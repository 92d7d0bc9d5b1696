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
    void definedNamesResolveInFormulas() throws Exception {
        BookModelImpl book = book();
        book.setNumber(0, 0, 4);
        book.setDefinedName("Rate", "$A$1");
        book.setFormula(0, 1, "Rate*2");
        assertEquals(8.0, book.getNumber(0, 1));
        assertEquals(1, book.getDefinedNameCount());
    }

    @Test
    void conditionalFormatsStayOnTheirRange() throws Exception {
        BookModelImpl book = book();
        book.setSelection(0, 0, 1, 1);
        ConditionalFormat format = new ConditionalFormat(book.getBook().getSheet(0));
        format.setType((short) 1);
        format.setOperator((short) 1);
        format.setFormula1("1", 0, 0);
        format.setFormula2("5", 0, 0);
        book.setConditionalFormats(new ConditionalFormat[] {format});
        assertEquals(1, book.getConditionalFormats().length);
    }

    @Test
    void validationRejectsEntriesThatBreakTheRule() throws Exception {
        BookModelImpl book = book();
        book.setSelection(0, 0, 0, 0);
        CellFormat format = book.getCellFormat();
        format.setValidationRule(book.getBook(), "A1>0", 0, 0);
        book.setCellFormat(format);
        assertEquals("A1>0", book.getCellFormat().getValidationRule());
        book.setEntry(0, 0, "5");
        assertThrows(F1Exception.class, () -> book.setEntry(0, 0, "-1"));
        assertEquals(5.0, book.getNumber(0, 0));
    }

    @Test
    void outlinesAndPrintSetupSurviveAFile() throws Exception {
        BookModelImpl book = book();
        book.setNumber(5, 0, 1);
        book.setRowOutlineLevel(1, 3, 1, false);
        book.setPrintLandscape(true);
        book.setPrintHeader("Report");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out, Constants.eFileExcel97);
        BookModelImpl copy = book();
        copy.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(1, copy.getRowOutlineLevel(2));
        assertEquals(0, copy.getRowOutlineLevel(4));
        assertTrue(copy.isPrintLandscape());
        assertEquals("Report", copy.getPrintHeader());
    }

    @Test
    void undoAndRedoAClear() throws Exception {
        BookModelImpl book = book();
        book.setNumber(0, 0, 5);
        book.setSelection(0, 0, 0, 0);
        UndoEntry undo = new UndoEntry(book.editor, 0x14000006);
        book.clearRange(0, 0, 0, 0, (short) 3);
        assertEquals(0.0, book.getNumber(0, 0));
        undo.undo();
        assertEquals(5.0, book.getNumber(0, 0));
        undo.execute();
        assertEquals(0.0, book.getNumber(0, 0));
    }
}
