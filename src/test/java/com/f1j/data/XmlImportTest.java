/*
 * Tests importing XML from a file into a data range. The file is either range XML already, with
 * row and cell elements, or another document that an XSLT style sheet on the range turns into that
 * form. A shared helper writes the document and builds a file source with the XML handler. It
 * gives the range a style sheet and log file only when one is passed, then registers the range and
 * refreshes. A style sheet that fails to run makes the refresh throw and leaves text in the log
 * file.
 */
package com.f1j.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.f1j.data.handler.Handler;
import com.f1j.data.source.File;
import com.f1j.swing.JBook;
import com.elrevia.util.F1Exception;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlImportTest {
    @TempDir
    Path dir;

    /**
     * All steps run in one call. The style sheet and log path are set on the range before it is
     * registered and refreshed, and a null xslt imports the document as it stands.
     */
    private void importXml(JBook book, String xml, String xslt) throws Exception {
        Path path = dir.resolve("fruit.xml");
        // UTF-8 is the XML default encoding when the prolog names none, as in these documents.
        Files.write(path, xml.getBytes("UTF-8"));
        File source = (File) book.getDataSourceCollection().factory("Fruit", DataSourceCollection.kFile);
        source.setFilePath(path.toString());
        source.setDataHandler(Handler.kXML);
        DataRange range = book.getDataRangeCollection(0).factory("FruitRange", 0, 0);
        if (xslt != null) {
            range.getXSLTDocument().setDocument(new StringBuffer(xslt));
            // Transform errors are written to this file, and the failing-style-sheet test checks
            // that it is not empty.
            range.getXSLTDocument().setLogFilePath(dir.resolve("xslt.log").toString());
        }
        source.registerDataRangeListener(range);
        book.getDataSourceCollection().refresh(source);
    }

    @Test
    void rangeXmlFillsTheDataRange() throws Exception {
        JBook book = new JBook();
        // The comment before the root is skipped. Each row element becomes a sheet row and each
        // cell element a column. The formula attribute replaces the cell's text, so B1*4 gives 3 *
        // 4 = 12 rather than 0.
        importXml(book, "<?xml version=\"1.0\"?><!-- fruit --><range><row><cell>apple</cell><cell>3</cell></row>"
                + "<row><cell>pear</cell><cell formula=\"B1*4\">0</cell></row></range>", null);

        assertEquals("apple", book.getText(0, 0));
        assertEquals(3, book.getNumber(0, 1));
        assertEquals(12, book.getNumber(1, 1));
    }

    @Test
    void xsltStyleSheetTurnsTheDocumentIntoRangeXml() throws Exception {
        JBook book = new JBook();
        // The style sheet writes one row per fruit element, with its name and qty attributes as
        // two cells, which gives the range XML the handler reads.
        importXml(book, "<fruits><fruit name=\"apple\" qty=\"3\"/><fruit name=\"pear\" qty=\"12\"/></fruits>",
                "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:template match=\"/\"><range><xsl:for-each select=\"fruits/fruit\"><row>"
                + "<cell><xsl:value-of select=\"@name\"/></cell><cell><xsl:value-of select=\"@qty\"/></cell>"
                + "</row></xsl:for-each></range></xsl:template></xsl:stylesheet>");

        assertEquals("pear", book.getText(1, 0));
        assertEquals(12, book.getNumber(1, 1));
    }

    @Test
    void aFailingStyleSheetIsLoggedAndFailsWith61() throws Exception {
        // xsl:value-of without its required select attribute makes the transform fail, and the
        // error code of the exception is checked as it stands.
        F1Exception e = assertThrows(F1Exception.class, () -> importXml(new JBook(), "<fruits/>",
                "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:template match=\"/\"><xsl:value-of/></xsl:template></xsl:stylesheet>"));

        assertEquals(61, e.getError());
        assertTrue(Files.size(dir.resolve("xslt.log")) > 0);
    }
}
