package com.f1j.jdbc;

/**
 * Holds the target cell type and the number format for one result column.
 */
class ColumnSpec {
    // type codes: 0 text, 1 number, 2 date, 3 time, 4 date and time,
    // 5 logical, 7 unsupported, 8 read as bytes
    int type;
    /**
     * Format index, as set in populateGrid: 7 currency, 14 date, 18 time, 22 date and time, 0 for
     * the rest.
     */
    short format;

    public ColumnSpec() {
    }

    public void set(int type, short format) {
        this.type = type;
        this.format = format;
    }
}
