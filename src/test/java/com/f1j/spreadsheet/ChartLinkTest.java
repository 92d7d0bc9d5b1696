package com.f1j.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrevia.util.Setup;
import org.junit.jupiter.api.Test;

class ChartLinkTest {

    @Test
    void chartSeriesFollowTheLinkedRange() throws Exception {
        Setup.initialize();
        BookModelImpl book = new BookModelImpl();
        book.setText(0, 1, "North");
        book.setText(0, 2, "South");
        book.setText(1, 0, "Q1");
        book.setText(2, 0, "Q2");
        book.setNumber(1, 1, 10);
        book.setNumber(2, 1, 20);
        book.setNumber(1, 2, 30);
        book.setNumber(2, 2, 40);
        SheetImpl sheet = (SheetImpl) book.getBook().getSheet(0);
        GRChart chart = (GRChart) sheet.addGRObject((short) 5, 0, 0, 3000, 2000);
        chart.setLinkRangeLocal("A1:C3", false);

        assertEquals(2, chart.getSeriesCount());
        assertEquals(2, chart.getSeriesSize(0));
        assertEquals("North", chart.getSeriesValues(0).text.toString());
        assertEquals("Q2", chart.getSeriesAt(1).text.toString());
        assertEquals(40.0, chart.getSeriesData(1).links[GRChart.VALUES].getItem(1).number);
        assertTrue(chart.getLinkRangeLocal().endsWith("A1:C3"), chart.getLinkRangeLocal());

        book.setNumber(2, 2, 400);
        book.recalc();
        chart.clearData();
        assertEquals(400.0, chart.getSeriesData(1).links[GRChart.VALUES].getItem(1).number);
    }
}
