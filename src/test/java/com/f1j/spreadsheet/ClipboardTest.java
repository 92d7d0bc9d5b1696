package com.f1j.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrevia.util.F1Exception;
import com.f1j.swing.JBook;
import org.junit.jupiter.api.Test;

class ClipboardTest {

    @Test
    void cutCopyPasteAndPasteSpecial() throws Exception {
        JBook book = new JBook();
        BookImpl model = (BookImpl) book.getBookModel().getBook();
        book.setNumber(0, 0, 4);
        book.setFormula(0, 1, "A1*2");
        book.setSelection(0, 0, 0, 0);
        CellFormat bold = book.getCellFormat();
        bold.setFontBold(true);
        book.setCellFormat(bold);
        int formats = model.getFormatCount();
        book.setSelection(0, 0, 0, 1);
        book.editCopy();
        book.setSelection(2, 0, 2, 0);
        book.editPaste();
        assertEquals(4.0, book.getNumber(2, 0));
        assertEquals("A3*2", book.getFormula(2, 1));
        // the format comes back from the clipboard's book as the same entry of this book's table
        assertTrue(book.getCellFormat(2, 0, 2, 0).isFontBold());
        assertEquals(formats, model.getFormatCount());

        book.setSelection(4, 0, 4, 0);
        book.editPasteSpecial((short) 2);
        assertEquals("", book.getFormula(4, 1));
        assertEquals(8.0, book.getNumber(4, 1));
        assertThrows(F1Exception.class, () -> book.editPasteSpecial((short) 8));

        book.setSelection(0, 0, 0, 1);
        book.editCut();
        assertEquals("", book.getText(0, 0));
        book.setSelection(6, 0, 6, 0);
        book.editPaste();
        assertEquals(4.0, book.getNumber(6, 0));
    }
}
