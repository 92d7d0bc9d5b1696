package com.f1j.jdbc;

/**
 * Settings for one query and how its results are placed on the sheet.
 */
public interface JDBCQueryObj {
 
     /**
     * return the colNamesInRow
     */
    int getColNamesInRow();

    /**
     * return the query String
     */
    String getQueryStr();

    /**
     * return the starting column
     */
    int getStartCol();
    
    /**
     * return the starting row
     */
    int getStartRow();

    /**
     * return true if it this option is set
     */
    boolean isAutoColFormats();
    /** 
     * return true if it this option is set 
     */
    boolean isAutoColNames();
    
    /** 
     * return true if it this option is set 
     */
    boolean isAutoColWidths();
    /** 
     * return true if it this option is set 
     */
    boolean isAutoMaxRC();
    
    /**
     * Set to true if the JDBC object should generate the
     * cell formats from the database
     */
    void setAutoColFormats(boolean b);
    
    /**
     * Set to true to enable the JDBC data retrieval
     * to automatically generate the Column Names from the Data
     */
    void setAutoColNames(boolean b);
   
    /**
     * Set to true to enable the JDBC data retrieval
     * to automatically set the Column widths
     */
    void setAutoColWidths(boolean b);
   
    /**
     * Set to true to enable the JDBC data retrieval
     * to automatically set the MaxRow and MaxColumn 
     */
    void setAutoMaxRC(boolean b);
    /**
     * Set which row to put the column names. -1 means put in the column description.
     * Note Setting this to non-negative means the column names will not be reflected in 
     * column descriptions.
     *
     */
    void setColNamesInRow(int row);

    /**
     * Set the query string
     */
    void setQueryStr(String s);

    /**
     * StartCol
     */
    void setStartCol(int col);
    
    /**
     * Start Row
     */
    void setStartRow(int row);

   
     
}
