package com.elrevia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LocaleSettingsTest {

    @Test
    void groupsReadTheFactorysSettings() {
        Setup.initialize();
        Group group = new Group();
        // Without resources of its own, a group works in US English.
        assertEquals(1415342, group.getLcid());
        FormatInfo info = group.getFormatInfo();
        assertEquals('.', info.decimalSep);
        assertEquals(',', info.currencySym);
        assertEquals('/', info.symbol);
        assertEquals("$", info.literal);
        assertSame(info, group.getFormatInfo());
        DateFormatSpec dates = group.getNumberInfo();
        assertEquals("January", dates.longNames[0]);
        assertEquals("m/d/yy", dates.getDatePattern((short) 2));

        // The Java 2 factory reads a locale's conventions from the runtime.
        int german = FormatRegistry.makeFormatCode("de", "DE", (short) 0);
        FormatInfo de = new LocaleFormatDefaults().createFormat(null, german, german);
        assertEquals(',', de.decimalSep);
        assertEquals('.', de.currencySym);
        assertTrue(LocaleUtil.isSpecialLocale(german));
        assertFalse(LocaleUtil.isSpecialLocale(1415342));
    }
}
