/*
 * Tests the JDBC data source against in-memory H2 databases. In the first test, a query whose ?
 * parameter takes its value from a sheet cell fills a data range. Later refreshes pick up deleted
 * rows and a changed query, and deleting the range removes it from the collection. The second test
 * checks that DATE and TIMESTAMP columns come back as spreadsheet date serials, that a date cell
 * can feed the parameter, and that SQL NULL leaves a cell empty. DB_CLOSE_DELAY=-1 keeps each
 * named in-memory database alive while the JVM runs, so a later connection to the same URL sees
 * the tables.
 */
package com.f1j.data.source;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.f1j.data.DataRange;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.handler.Handler;
import com.f1j.swing.JBook;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class JdbcQueryTest {

    @Test
    void parameterizedQueryFillsRefreshesAndDeletesTheDataRange() throws Exception {
        Connection db = DriverManager.getConnection("jdbc:h2:mem:fruit;DB_CLOSE_DELAY=-1");
        Statement statement = db.createStatement();
        statement.execute("CREATE TABLE fruit(name VARCHAR(20), qty INT)");
        statement.execute("INSERT INTO fruit VALUES ('apple', 3), ('pear', 12), ('plum', 7)");

        JBook book = new JBook();
        // Cell F1, at row 0 and column 5, holds 5, the value bound to the query's parameter below.
        book.setNumber(0, 5, 5);
        DataSourceCollection sources = book.getDataSourceCollection();
        JDBC source = (JDBC) sources.factory("Fruit", DataSourceCollection.kJDBC);
        source.setDriverName("org.h2.Driver");
        source.setDatabase("jdbc:h2:mem:fruit");
        source.setQuery("SELECT name, qty FROM fruit WHERE qty > ? ORDER BY name");
        // Parameter 0 is bound as NUMERIC to cell F1, so the query keeps rows with qty above 5:
        // pear 12 and plum 7, in name order.
        source.setParameter(0, Types.NUMERIC, "F1");
        source.setDataHandler(Handler.kJDBCResultSet);
        // Anchored at row 1 with field names on, so the header NAME sits in row 1 (H2 upper-cases
        // unquoted identifiers), pear in row 2 and plum in row 3.
        DataRange range = book.getDataRangeCollection(0).factory("FruitRange", 1, 0);
        range.setIncludeFieldNames(true);
        source.registerDataRangeListener(range);

        sources.refresh(source);
        assertEquals("NAME", book.getText(1, 0));
        assertEquals("pear", book.getText(2, 0));
        assertEquals(7, book.getNumber(3, 1));

        // After pear is deleted, the refresh moves plum up to row 2 and clears row 3, where plum
        // was.
        statement.execute("DELETE FROM fruit WHERE name = 'pear'");
        sources.refresh(source);
        assertEquals("plum", book.getText(2, 0));
        assertEquals("", book.getText(3, 0));

        // The new query has one column and no parameter. Ordered by qty, it puts apple's 3 under
        // the header, at row 2.
        source.setQuery("SELECT qty FROM fruit ORDER BY qty");
        sources.refresh(source);
        assertEquals(3, book.getNumber(2, 0));

        // Once the range is deleted, no range is found at its former data cell (2, 0).
        book.getDataRangeCollection(0).delete(range);
        assertNull(book.getDataRangeCollection(0).find(2, 0));
        db.close();
    }

    @Test
    void dateParameterAndDateColumnsAreSerials() throws Exception {
        Connection db = DriverManager.getConnection("jdbc:h2:mem:orders;DB_CLOSE_DELAY=-1");
        // The first order has a timestamp and a NULL qty. The second has no timestamp and a due
        // date later than the parameter, so the filter drops it.
        db.createStatement().execute("CREATE TABLE orders(due DATE, sent TIMESTAMP, qty INT);"
                + "INSERT INTO orders VALUES (DATE '2024-01-15', TIMESTAMP '2024-01-15 06:00:00', NULL),"
                + " (DATE '2024-02-01', NULL, 2)");

        JBook book = new JBook();
        // F1 gets a date entry, which the DATE parameter below takes its value from.
        book.setEntry(0, 5, "1/20/2024");
        JDBC source = (JDBC) book.getDataSourceCollection().factory("Orders", DataSourceCollection.kJDBC);
        source.setDatabase("jdbc:h2:mem:orders");
        source.setQuery("SELECT due, sent, qty FROM orders WHERE due < ?");
        source.setParameter(0, Types.DATE, "F1");
        source.setDataHandler(Handler.kJDBCResultSet);
        source.registerDataRangeListener(book.getDataRangeCollection(0).factory("OrderRange", 0, 0));
        book.getDataSourceCollection().refresh(source);

        // The due date comes back as a whole-day serial. The timestamp adds the fraction of the
        // day, and six hours is 0.25, hence 45306.25.
        assertEquals(45306, book.getNumber(0, 0));
        assertEquals(45306.25, book.getNumber(0, 1));
        // The NULL qty leaves its cell empty, and row 1 stays empty because the second order was
        // filtered out.
        assertEquals("", book.getText(0, 2));
        assertEquals("", book.getText(1, 0));
        db.close();
    }
}
