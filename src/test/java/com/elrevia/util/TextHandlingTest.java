/*
 * Runs text buffers, a group's parsing cursor and a code page 1252 converter through one pass.
 */
package com.elrevia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TextHandlingTest {

    @Test
    void buffersCursorsAndConverters() {
        Setup.initialize();
        Group group = new Group();

        TextBuffer text = new TextBuffer("Total");
        text.append3(':');
        text.appendInt(-305);
        // Inserting at index 5 puts " is" before the colon, so Total:-305 becomes Total is:-305
        // and the colon moves to index 8.
        text.insertString(" is", 5);
        assertEquals("Total is:-305", text.toString());
        assertEquals(8, text.indexOfChar(0, ':'));

        // A cursor from the group parses through the locale's sort table.
        TextCursor cursor = group.allocRefFrom("  sum 12.5e1");
        cursor.skipSpaces();
        // SUM matches the text sum, so the match ignores case; parseDecimal then reads 12.5e1 as
        // 125.
        assertTrue(cursor.matchWord("SUM"));
        cursor.skipSpaces();
        assertTrue(cursor.parseDecimal('.'));
        assertEquals(125.0, cursor.parsedValue);
        group.freeRef(cursor);

        TextConverter converter = LocaleUtil.factory.getConverter((short) 1252);
        CharBuffer decoded = converter.toUnicode(null, new byte[] {'A', (byte) 0x80, (byte) 0xE9}, 0, 3);
        assertEquals("A\u20ac\u00e9", decoded.toString());
        byte[] encoded = new byte[3];
        // Encoding the decoded text again gives the euro sign back its original byte.
        converter.fromUnicode(encoded, decoded, 0, 3);
        assertEquals((byte) 0x80, encoded[1]);
    }
}
