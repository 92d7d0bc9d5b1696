/*
 * Acts as the applet host for InfoBusBook and checks both directions of data flow over an InfoBus.
 * Each test builds applets whose parameters come from a map-backed stub, calls init and start, and
 * usually joins a Member on the same bus name, either to find items the book publishes or to
 * answer the book's own requests. Items go out from ranges named by
 * outputDataItemName/outputDataFormula parameters and come in through
 * inputDataItemName/inputDataFormula parameters or setInputDataItem. The tests call
 * EventQueue.invokeAndWait with an empty task before asserting, so work already queued on the
 * event thread has run first; every test calls stop at the end.
 */
package com.f1j.infobus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.awt.EventQueue;
import java.applet.AppletStub;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.infobus.ArrayAccess;
import javax.infobus.DataItemAddedEvent;
import javax.infobus.DataItemChangeListener;
import javax.infobus.DataItemChangeManager;
import javax.infobus.DataItemDeletedEvent;
import javax.infobus.DataItemRevokedEvent;
import javax.infobus.DataItemValueChangedEvent;
import javax.infobus.ImmediateAccess;
import javax.infobus.InfoBus;
import javax.infobus.InfoBusDataConsumer;
import javax.infobus.InfoBusDataProducer;
import javax.infobus.InfoBusItemAvailableEvent;
import javax.infobus.InfoBusItemRequestedEvent;
import javax.infobus.InfoBusItemRevokedEvent;
import javax.infobus.InfoBusMember;
import javax.infobus.InfoBusMemberSupport;
import javax.infobus.RowsetCursorMovedEvent;
import javax.infobus.ScrollableRowsetAccess;

import org.junit.jupiter.api.Test;

/**
 * Does the applet host's part: makes the applet, gives it its parameters, calls init and start,
 * and joins it to a bus with a second member.
 */
class InfoBusBookTest {

    /** The second member: it offers the item "Prices" and hears of changes of the items it holds. */
    static class Member implements InfoBusMember, InfoBusDataProducer, InfoBusDataConsumer, DataItemChangeListener {
        /**
         * Holds the bus this member belongs to; joinInfoBus on it is what puts the member on a
         * named bus.
         */
        InfoBusMemberSupport support = new InfoBusMemberSupport(this);
        /**
         * Counted by dataItemValueChanged; the tests only check that it grew.
         */
        int changes;
        /**
         * Each revoked item name is appended with a trailing space, so one revocation of "Stock"
         * leaves "Stock ".
         */
        String revoked = "";

        public InfoBus getInfoBus() { return support.getInfoBus(); }
        public void setInfoBus(InfoBus bus) throws PropertyVetoException { support.setInfoBus(bus); }
        public void addInfoBusPropertyListener(PropertyChangeListener l) { support.addInfoBusPropertyListener(l); }
        public void removeInfoBusPropertyListener(PropertyChangeListener l) { support.removeInfoBusPropertyListener(l); }
        public void addInfoBusVetoableListener(VetoableChangeListener l) { support.addInfoBusVetoableListener(l); }
        public void removeInfoBusVetoableListener(VetoableChangeListener l) { support.removeInfoBusVetoableListener(l); }
        public void propertyChange(PropertyChangeEvent event) { }
        public void dataItemAvailable(InfoBusItemAvailableEvent event) { }
        public void dataItemRevoked(InfoBusItemRevokedEvent event) { revoked += event.getDataItemName() + " "; }
        public void dataItemValueChanged(DataItemValueChangedEvent event) { changes++; }
        public void dataItemAdded(DataItemAddedEvent event) { }
        public void dataItemDeleted(DataItemDeletedEvent event) { }
        public void dataItemRevoked(DataItemRevokedEvent event) { }
        public void rowsetCursorMoved(RowsetCursorMovedEvent event) { }

        /**
         * Answers only requests for "Prices", with a 1 x 2 array; requests for any other name are
         * left unanswered.
         */
        public void dataItemRequested(InfoBusItemRequestedEvent event) {
            if (event.getDataItemName().equals("Prices")) {
                event.setDataItem(new ArrayAccess() {
                    public int[] getDimensions() { return new int[] {1, 2}; }
                    public Object getItemByCoordinates(int[] at) {
                        // Only the second coordinate matters: {0, 0} gives 1.5 and {0, 1} gives
                        // 2.5, so a range D1:E1 receives 1.5 in D1 and 2.5 in E1.
                        final Double value = Double.valueOf(at[1] == 0 ? 1.5 : 2.5);
                        return new ImmediateAccess() {
                            public Object getValueAsObject() { return value; }
                            public String getValueAsString() { return value.toString(); }
                        };
                    }
                });
            }
        }
    }

    /** A rowset of two columns, "Item" and "Count", and two rows, that keeps what is written to it. */
    static class Rows implements ScrollableRowsetAccess, DataItemChangeManager {
        /**
         * Row data as Item, Count; the test later reads values[1][1] to see what the book wrote
         * back.
         */
        Object[][] values = { { "bolts", Double.valueOf(3) }, { "nuts", Double.valueOf(4) } };
        /**
         * One-based cursor: 0 means before the first row, and getColumnItem and setColumnValue
         * index values[row - 1].
         */
        int row;

        public int getColumnCount() { return 2; }
        /**
         * Columns are one-based: column 1 is "Item", any other number is "Count".
         */
        public String getColumnName(int column) { return column == 1 ? "Item" : "Count"; }
        public boolean absolute(int at) { row = at; return row <= values.length; }
        /**
         * Starting from 0, this moves to rows 1 and 2 (true) and then to 3 (false).
         */
        public boolean next() { return ++row <= values.length; }
        public Object getColumnItem(int column) {
            // At row 2 and column 2 this reads values[1][1], the 4.0 counted for "nuts".
            final Object value = values[row - 1][column - 1];
            return new ImmediateAccess() {
                public Object getValueAsObject() { return value; }
                public String getValueAsString() { return String.valueOf(value); }
            };
        }
        /**
         * Stores into the current row, which is how a commit from the book ends up in values.
         */
        public void setColumnValue(int column, Object value) { values[row - 1][column - 1] = value; }
        /**
         * Listener registration is ignored, so this rowset never reports changes of its own.
         */
        public void addDataItemChangeListener(DataItemChangeListener listener) { }
        public void removeDataItemChangeListener(DataItemChangeListener listener) { }
    }

    /** An applet whose stub answers the given parameters, as name, value, name, value, ... */
    static InfoBusBook applet(String... nameValues) {
        // Arguments pair up as name, value; an odd count throws ArrayIndexOutOfBoundsException at
        // nameValues[i + 1].
        final Map<String, String> parameters = new HashMap<String, String>();
        for (int i = 0; i < nameValues.length; i += 2)
            parameters.put(nameValues[i], nameValues[i + 1]);
        InfoBusBook applet = new InfoBusBook();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            // Parameters that were not given come back as null from the map.
            public String getParameter(String name) { return parameters.get(name); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        return applet;
    }

    @Test
    void bookPublishesARangeAndTakesInAnOfferedItem() throws Exception {
        // Publishes A1:B2 as "Totals" on bus "sales"; A1 is set to 5 before init, so coordinate
        // {0, 0} must read "5".
        InfoBusBook applet = applet("infoBusName", "sales", "outputDataItemName1", "Totals", "outputDataFormula1", "A1:B2");
        applet.getJBook().setNumber(0, 0, 5);
        applet.init();
        applet.start();

        Member member = new Member();
        member.support.joinInfoBus("sales");
        // Registers as consumer and producer only after joining, since getInfoBus returns the bus
        // joined through support.
        member.getInfoBus().addDataConsumer(member);
        member.getInfoBus().addDataProducer(member);

        ArrayAccess totals = (ArrayAccess) member.getInfoBus().findDataItem("Totals", null, member);
        // A1:B2 spans two rows and two columns, hence dimensions {2, 2}.
        assertArrayEquals(new int[] {2, 2}, totals.getDimensions());
        assertEquals("5", ((ImmediateAccess) totals.getItemByCoordinates(new int[] {0, 0})).getValueAsString());
        ((DataItemChangeManager) totals).addDataItemChangeListener(member);
        applet.getJBook().setNumber(1, 1, 8);
        EventQueue.invokeAndWait(() -> { });
        assertTrue(member.changes > 0);

        // The book requests "Prices", the member answers with its 1 x 2 array, and E1 (row 0,
        // column 4) receives 2.5.
        applet.setInputDataItem("Prices", "D1:E1");
        assertEquals(2.5, applet.getJBook().getNumber(0, 4));
        applet.stop();
    }

    @Test
    void aRecalculatedValueReachesTheConsumingBook() throws Exception {
        InfoBusBook producer = applet("infoBusName", "recalc", "outputDataItemName1", "Totals", "outputDataFormula1", "A1:B3");
        // B1 = 40, B2 = 15 and B3 = B1+B2 with automatic recalculation off, so B3 changes only
        // when recalc is called.
        producer.getJBook().setNumber(0, 1, 40);
        producer.getJBook().setNumber(1, 1, 15);
        producer.getJBook().setFormula(2, 1, "B1+B2");
        producer.getJBook().setAutoRecalc(false);
        // Takes "Totals" into the same range A1:B3 of a second book on bus "recalc".
        InfoBusBook consumer = applet("infoBusName", "recalc", "inputDataItemName1", "Totals", "inputDataFormula1", "A1:B3");
        producer.init();
        producer.start();
        consumer.init();
        consumer.start();
        // Changing B2 to 25 alone leaves B3 as it was; after recalc B3 is 40 + 25 = 65, and that
        // value must reach the consumer's B3 (row 2, column 1).
        producer.getJBook().setNumber(1, 1, 25);
        EventQueue.invokeAndWait(() -> { });
        producer.getJBook().recalc();
        EventQueue.invokeAndWait(() -> { });
        assertEquals(65.0, consumer.getJBook().getNumber(2, 1));
        consumer.stop();
        producer.stop();
    }

    @Test
    void stopRevokesEachPublishedItemUnderItsName() throws Exception {
        InfoBusBook applet = applet("infoBusName", "stock", "outputDataItemName1", "Stock", "outputDataFormula1", "A1:B2");
        applet.init();
        applet.start();
        Member member = new Member();
        member.support.joinInfoBus("stock");
        // Joined only as consumer, which is enough for the bus to pass on the revocation made by
        // stop.
        member.getInfoBus().addDataConsumer(member);
        applet.stop();
        assertEquals("Stock ", member.revoked);
    }

    @Test
    void everyOneOfSixPublishedNamesReachesTheBus() throws Exception {
        // Six output names and no output formulas; the assertion expects item "A6" to carry the 6
        // set in cell A6 (row 5, column 0).
        InfoBusBook applet = applet("infoBusName", "six", "outputDataItemName1", "A1", "outputDataItemName2", "A2",
                "outputDataItemName3", "A3", "outputDataItemName4", "A4", "outputDataItemName5", "A5", "outputDataItemName6", "A6");
        applet.getJBook().setNumber(5, 0, 6);
        applet.init();
        applet.start();
        Member member = new Member();
        member.support.joinInfoBus("six");
        ArrayAccess sixth = (ArrayAccess) member.getInfoBus().findDataItem("A6", null, member);
        assertEquals("6", ((ImmediateAccess) sixth.getItemByCoordinates(new int[] {0, 0})).getValueAsString());
        applet.stop();
    }

    @Test
    void aValueTypedIntoAShownRowReachesTheRowset() throws Exception {
        InfoBusBook applet = applet("infoBusName", "rows");
        applet.init();
        applet.start();
        final Rows rows = new Rows();
        // Answers the request for "Stock" with the Rows rowset instead of the default "Prices"
        // array.
        Member member = new Member() {
            public void dataItemRequested(InfoBusItemRequestedEvent event) {
                if (event.getDataItemName().equals("Stock")) event.setDataItem(rows);
            }
        };
        member.support.joinInfoBus("rows");
        member.getInfoBus().addDataProducer(member);
        applet.setCommitMode(InfoBusBook.kCommitAfterChanges);
        // The assertion expects the "nuts" count 4.0 at B3 (row 2, column 1), one row below the
        // second rowset row, so A1:B3 holds one row above the two data rows.
        applet.setInputDataItem("Stock", "A1:B3");
        assertEquals(4.0, applet.getJBook().getNumber(2, 1));
        // Typing 9 into B3 must be written back to the rowset's second row, Count column; the
        // assertion compares against a Double 9.0.
        applet.getJBook().setEntry(2, 1, "9");
        EventQueue.invokeAndWait(() -> { });
        assertEquals(9.0, rows.values[1][1]);
        applet.stop();
    }

    @Test
    void everyTakenInItemFollowsItsRange() throws Exception {
        InfoBusBook producer = applet("infoBusName", "two", "outputDataItemName1", "Left", "outputDataFormula1", "A1:A2",
                "outputDataItemName2", "Right", "outputDataFormula2", "B1:B2");
        // Two consumers of the same two items: early starts before the producer exists, late after
        // it, and both must end up with Left in D1:D2 and Right in E1:E2.
        InfoBusBook early = applet("infoBusName", "two", "inputDataItemName1", "Left", "inputDataFormula1", "D1:D2",
                "inputDataItemName2", "Right", "inputDataFormula2", "E1:E2");
        InfoBusBook late = applet("infoBusName", "two", "inputDataItemName1", "Left", "inputDataFormula1", "D1:D2",
                "inputDataItemName2", "Right", "inputDataFormula2", "E1:E2");
        early.init();
        early.start();
        producer.init();
        producer.start();
        late.init();
        late.start();
        // A1 = 7 flows through "Left" into D1 (row 0, column 3), and B1 = 8 through "Right" into
        // E1 (row 0, column 4).
        producer.getJBook().setNumber(0, 0, 7);
        producer.getJBook().setNumber(0, 1, 8);
        EventQueue.invokeAndWait(() -> { });
        assertEquals(7.0, early.getJBook().getNumber(0, 3));
        assertEquals(8.0, early.getJBook().getNumber(0, 4));
        assertEquals(7.0, late.getJBook().getNumber(0, 3));
        assertEquals(8.0, late.getJBook().getNumber(0, 4));
        late.stop();
        early.stop();
        producer.stop();
    }
}
