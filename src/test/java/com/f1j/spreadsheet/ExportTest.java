package com.f1j.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrevia.util.Setup;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import org.junit.jupiter.api.Test;

class ExportTest {

    @Test
    void htmlAndXmlCarryTheCells() throws Exception {
        Setup.initialize();
        BookModelImpl book = new BookModelImpl();
        book.setText(0, 0, "Name");
        book.setNumber(0, 1, 42);
        Book model = book.getBook();

        StringWriter html = new StringWriter();
        new HTMLWriter().write(model, html);
        String page = html.toString().toUpperCase();
        assertTrue(page.contains("<TABLE"), page);
        assertTrue(page.contains("NAME") && page.contains("42"), page);

        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        new XMLWriter(model).write("A1:B1", xml);
        String doc = xml.toString("UTF-8");
        assertTrue(doc.contains("Name") && doc.contains("42"), doc);
    }
}
