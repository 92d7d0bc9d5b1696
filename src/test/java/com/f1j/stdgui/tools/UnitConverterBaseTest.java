/*
 * Checks that a margin typed with an inch mark is read as inches whatever unit its field uses: 1"
 * gives 1440, 2" converted the other way gives 5.08, which is twice 2.54, and 1440 formats back as
 * 1".
 */
package com.f1j.stdgui.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrevia.util.Group;
import com.elrevia.util.Setup;
import org.junit.jupiter.api.Test;

class UnitConverterBaseTest {

    @Test
    void marginsConvertBetweenUnits() {
        Setup.initialize();
        UnitConverterBase converter = new UnitConverterBase(new Group());
        // An inch typed into a centimetre field is taken as an inch: 1440 twips, 2.54 cm.
        assertTrue(converter.parseAndConvert("1\"", (short) 1, (short) 3));
        assertEquals(1440, (int) converter.convertedValue);
        // The spaces around the value are ignored.
        assertTrue(converter.parseAndConvert(" 2\" ", (short) 3, (short) 1));
        assertEquals(5.08, converter.convertedValue, 1e-9);
        assertEquals("1\"", converter.formatValue(1440, (short) 2, (short) 3));
    }
}
