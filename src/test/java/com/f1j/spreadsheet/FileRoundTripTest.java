package com.f1j.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrevia.util.Setup;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;

class FileRoundTripTest {

    private static BookModelImpl sample() throws Exception {
        Setup.initialize();
        BookModelImpl book = new BookModelImpl();
        book.setNumber(0, 0, 1.5);
        book.setText(0, 1, "abc");
        book.setFormula(1, 0, "A1*2");
        return book;
    }

    @Test
    void everyWorkbookFormatReadsBackWhatWasWritten() throws Exception {
        short[] types = {Constants.eFileExcel5, Constants.eFileFormulaOne3, Constants.eFileExcel97,
                Constants.eFileFormulaOne6, Constants.eFileFormulaOne7};
        for (short type : types) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            sample().write(out, type);
            BookModelImpl copy = new BookModelImpl();
            copy.read(new ByteArrayInputStream(out.toByteArray()));
            assertEquals(1.5, copy.getNumber(0, 0), "format " + type);
            assertEquals("abc", copy.getText(0, 1), "format " + type);
            assertEquals("A1*2", copy.getFormula(1, 0), "format " + type);
            assertEquals(3.0, copy.getNumber(1, 0), "format " + type);
        }
    }

    @Test
    void tabbedTextHoldsTheValues() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sample().write(out, Constants.eFileTabbedTextValuesOnly);
        String text = out.toString("ISO-8859-1");
        assertTrue(text.startsWith("1.5\tabc"), text);
        assertTrue(text.contains("3"), text);
    }
}
