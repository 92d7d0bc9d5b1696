package com.elrevia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
        // FormatSection shows longNames for mmm and shortNames for mmmm.
        assertEquals("Jan", dates.longNames[0]);
        assertEquals("January", dates.shortNames[0]);
        assertEquals("m/d/yy", dates.getDatePattern((short) 2));
    }

    @Test
    void currencySettingsFollowTheFormatsOwnLocale() {
        Setup.initialize();
        LocaleFormatDefaults defaults = new LocaleFormatDefaults();
        // Yen amounts have no decimals; a euro amount in Germany puts the symbol after the number.
        FormatInfo yen = defaults.createFormat(null, FormatRegistry.makeFormatCode("ja", "JP", (short) 0), 0);
        assertEquals(0, yen.width);
        FormatInfo euro = defaults.createFormat(null, FormatRegistry.makeFormatCode("de", "DE", (short) 0), 0);
        assertEquals("\u20ac", euro.literal);
        assertTrue(euro.quotedFlags[0]);
        assertTrue(euro.quotedFlags[1]);
    }
}
