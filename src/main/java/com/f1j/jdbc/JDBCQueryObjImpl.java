package com.f1j.jdbc;

/**
 * The defaults turn on all automatic options, with column names shown as headings.
 */
public class JDBCQueryObjImpl implements  JDBCQueryObj {

    private String queryStr;
    private boolean autoColFormats = true;
    private boolean autoColWidths = true;
    private boolean autoColNames = true;
    private boolean autoMaxRC = true;
    private int startRow;
    private int startCol;
    /**
     * -1 puts names in the column headings rather than a sheet row.
     */
    private int colNamesInRow = -1;
    
    /**
     * Constructor for the JDBCQueryObj Object.
     *
     */
    public JDBCQueryObjImpl() {
    }

    
    /**
     * colNamesInRow -1 selects headings; the query string is stored as given, with no checks.
     */
    public JDBCQueryObjImpl(
                 String query,
                 int startRow,
                 int startCol,
                 int colNamesInRow,
                 boolean autoColNames,
                 boolean autoColWidths,
                 boolean autoColFormats,
                 boolean autoMaxRC) {
                 
                 queryStr = query;
                 this.autoColNames = autoColNames;
                 this.autoColWidths = autoColWidths;
                 this.autoColFormats = autoColFormats;
                 this.autoMaxRC = autoMaxRC;
                 this.startRow = startRow;
                 this.startCol = startCol;
                 this.colNamesInRow = colNamesInRow;
                 
                 }
    
    /**
     * return the colNamesInRow
     */
    public int  getColNamesInRow() {
       return colNamesInRow;
    }
    
    /**
     * return the query String
     */
    public  String getQueryStr() {
       return queryStr;
    }
    
    /**
     * return the starting column
     */
    public int getStartCol() {
       return startCol;
    }
    
    /**
     * return the starting row
     */
    public int  getStartRow() {
       return startRow;
    }
    
    /**
     * return true if it this option is set
     */
    public boolean isAutoColFormats(){
       return autoColFormats;
    }
    /** 
     * return true if it this option is set 
     */
    public boolean isAutoColNames() {
       return autoColNames;
    }
    
     /** 
     * return true if it this option is set 
     */
    public boolean  isAutoColWidths() {
       return autoColWidths;
    }
    /** 
     * return true if it this option is set 
     */
    public boolean  isAutoMaxRC() {
       return autoMaxRC;
    }
    
    /**
     * Set to true if the JDBC object should generate the
     * cell formats from the database
     */
    public void setAutoColFormats(boolean b){
       autoColFormats = b;
    }
    
    /**
     * Set to true to enable the JDBC data retrieval
     * to automatically generate the Column Names from the Data
     */
    public void setAutoColNames(boolean b) {
       autoColNames = b;
    }
   
    /**
     * Set to true to enable the JDBC data retrieval
     * to automatically set the Column widths
     */
    public void setAutoColWidths(boolean b) {
       autoColWidths = b;
    }
   
    /**
     * Set to true to enable the JDBC data retrieval
     * to automatically set the MaxRow and MaxColumn 
     */
    public void setAutoMaxRC(boolean b) {
       autoMaxRC = b;
    }
    /**
     * Set which row to put the column names. -1 means put in the column description.
     * Note Setting this to non-negative means the column names will not be reflected in 
     * column descriptions.
     *
     */
    public void setColNamesInRow(int row) {
       colNamesInRow = row;
    }

    /**
     * Set the query string
     */
    public void setQueryStr(String s) {
       queryStr = s;
    }

    /**
     * StartCol
     */
    public void setStartCol(int col) {
       startCol = col;
    }
    
    /**
     * Start Row
     */
    public void setStartRow(int row) {
       startRow = row;
    }

   
   
}
