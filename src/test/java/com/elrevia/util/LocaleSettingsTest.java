package com.elrevia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class LocaleSettingsTest {

    @Test
    void groupsReadTheFactorysSettings() {
        // Runs before the Group is built, which reads the factory's settings.
        Setup.initialize();
        Group group = new Group();
        // Without resources of its own, a group works in US English.
        assertEquals(1415342, group.getLcid());
        FormatInfo info = group.getFormatInfo();
        assertEquals('.', info.decimalSep);
        assertEquals(',', info.currencySym);
        assertEquals('/', info.symbol);
        assertEquals("$", info.literal);
        // The second call must return the same cached object, not a new one.
        assertSame(info, group.getFormatInfo());
        DateFormatSpec dates = group.getNumberInfo();
        // FormatSection shows longNames for mmm and shortNames for mmmm.
        assertEquals("Jan", dates.longNames[0]);
        assertEquals("January", dates.shortNames[0]);
        assertEquals("m/d/yy", dates.getDatePattern((short) 2));
    }
}
