package com.f1j.jdbc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetOptions;
import com.elrevia.util.CellStyle;
import com.elrevia.util.DateTimeParts;
import com.elrevia.util.F1Exception;
import com.elrevia.util.FormatSample;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.TextBuffer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

public class JDBCImpl implements JDBC {
    /**
     * The sheet that parameters are read from and results are written to.
     */
     SheetImpl sheet;
     private boolean closeResultset = true;
     private ResettableCharBuffer textBuffer = new ResettableCharBuffer();
    
    /**
     *
     * @param sh the sheet
     */
    
    public JDBCImpl(Sheet sh) {
       // The sheet must be a SheetImpl or this cast throws ClassCastException.
       sheet = (SheetImpl) sh;
    }
   
     /**
     * Binds a parameter to a PreparedStatement
     *
     * @param pStatement PreparedStatement to bind the variable to.
     * @param index the parameter index
     * @param row the row of the source cell
     * @param col the column of the source cell
     * @param typeOrd the JDBC type.
     * @exception F1Exception
     * @exception SQLException
     */
    public void bindParameter(PreparedStatement pStatement, int index, int row, int col, int typeOrd) throws F1Exception, SQLException {
        FormatSample type;
        boolean unsupportedTypeError = false;
        // Each handled type returns on its own; only unsupported types and numeric types bound from
        // non-numeric cells reach the check after the switch.
        switch (typeOrd) {
           
           case Types.BIT: {
              pStatement.setBoolean(index, sheet.getLogical(row,col, false));
              return;
           }
           case Types.TINYINT: 
           case Types.SMALLINT:
           case Types.INTEGER:
           case Types.BIGINT:
           case Types.FLOAT:
           case Types.REAL:
           case Types.DOUBLE:
           case Types.NUMERIC:
           case Types.DECIMAL: {
                type = new FormatSample();
                sheet.getValue(row, col, type);
                // valueType 1 marks a numeric cell; any other cell value raises the error in the
                // check below.
                if (type.type == 1) {
                  pStatement.setDouble(index, type.getNumber());
                } else {
                  unsupportedTypeError = true;
                }
                break;
           }
           case Types.DATE: {
                DateTimeParts d = new DateTimeParts();
                // A date is a number cell holding its serial; Calendar months are zero-based.
                if (Math.abs(sheet.getType(row, col)) == 1 && d.setSerialDate(sheet.getNumber(row, col), 3)) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(d.year, d.month - 1, d.day);
                    pStatement.setDate(index, new Date(cal.getTime().getTime()));
                } else {
                   // A cell without a date is bound as SQL NULL rather than raising an error.
                   pStatement.setNull(index, typeOrd);
                }
                return;
           }
           case Types.TIMESTAMP: {
                DateTimeParts d = new DateTimeParts();
                if (Math.abs(sheet.getType(row, col)) == 1 && d.setSerialDateTime(sheet.getNumber(row, col), 3)) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(d.year, d.month - 1, d.day,
                            d.hour, d.minute, d.second);
                    cal.set(Calendar.MILLISECOND, d.millisecond);
                    pStatement.setTimestamp(index, new Timestamp(cal.getTime().getTime()));
                } else {
                   // A cell without a date binds NULL typed as DATE, not TIMESTAMP.
                   pStatement.setNull(index, Types.DATE);
                }
                return;
           }
           case Types.TIME: {
                DateTimeParts d = new DateTimeParts();
                if (Math.abs(sheet.getType(row, col)) == 1 && d.setSerialTime(sheet.getNumber(row, col), 3)) {
                    pStatement.setTime(index, new Time(
                     d.hour
                   , d.minute 
                   , d.second )
                    );
                } else {
                   pStatement.setNull(index, Types.TIME);
                }
                return;
           }
           case Types.LONGVARCHAR:
           case Types.VARCHAR:
           case Types.CHAR: {
                this.textBuffer.clear();
                sheet.getTextInto(row, col, false, textBuffer);
                // An empty cell binds NULL instead of an empty string.
                if (!textBuffer.contentEquals("")) {
                    pStatement.setString(index, textBuffer.toString());
                } else {
                   pStatement.setNull(index, typeOrd);
                }
                return;
           }
           // FALLTHROUGH for BINARY is not supported
           case Types.BINARY: {
           }
           default: {
               unsupportedTypeError = true;
           }
         }
         if (unsupportedTypeError) {
             throw new F1Exception((short) 48);
         }
    }

   public boolean isCloseResultset() {
      return closeResultset;
   }
      /**
         * Populates the spreadsheet from a ResultSet.
         *
         * @param rs the Resultset.
         * @param options the JDBCQueryObj obj.
         * @exception SQLException
         * @exception F1Exception
         */
       public void populateGrid(ResultSet rs, JDBCQueryObj options) throws F1Exception, SQLException {
          boolean unsupportedTypeError = false;
          // Updates are batched; the finally block always ends the batch, even when an exception
          // is thrown.
          sheet.lockBook();
          try {
            String strval;
            int col = 0;
            // c is the first sheet column; result column n lands in sheet column n - 1 + c.
            int startRow = options.getStartRow(); int c = options.getStartCol();

            ResultSetMetaData rsmd = rs.getMetaData();
            int colCount = rsmd.getColumnCount();

            ColumnSpec cs[] = new ColumnSpec[colCount];

            for (col = 1; col <= colCount; col++) {
                int colType = rsmd.getColumnType(col);
                int formatIndex = 0;
                int type;
                switch (colType) {
                    case Types.BIT: {
                        type = 5; // logical
                        break;
                    }
                    case Types.SMALLINT:
                    case Types.TINYINT: 
                    case Types.BIGINT:
                    case Types.DECIMAL:
                    case Types.INTEGER:
                    case Types.FLOAT:
                    case Types.REAL:
                    case Types.DOUBLE:
                    case Types.NUMERIC: {
                        type = 1; // number
                        if (rsmd.isCurrency(col)) {
                            formatIndex = 7;
                        }
                        break;
                    }
                    case Types.CHAR:
                    case Types.VARCHAR: {
                        type = 0; // text
                        break;
                    }
                    case Types.LONGVARCHAR: {
                        // Long text is read as raw bytes and turned into text per row.
                        type = 8; // read as bytes
                        break;
                    }
                    case Types.TIMESTAMP: {
                        type = 4; // date and time
                        formatIndex = 22;
                        break;
                    }
                    case Types.TIME: {
                        type = 3; // time
                        formatIndex = 18;
                        break;
                    }
                    case Types.DATE: {
                        type = 2; // date
                        formatIndex = 14;
                        break;
                    }
                    default: {
                        type = 7; // unsupported
                    }
                }
                cs[col - 1] = new ColumnSpec();
                cs[col - 1].set(type, (short) formatIndex );
                // populate the columns names
                if (options.isAutoColNames()) {
                   // -1 writes labels as column headings; any other value writes them as text in
                   // that row.
                   if (options.getColNamesInRow() == -1)
                       sheet.setColText(col - 1 + c, rsmd.getColumnLabel(col));
                   else
                       sheet.setText(options.getColNamesInRow(), col - 1 + c, rsmd.getColumnLabel(col));
                }
           }

           double numval = 0;
           int intval = 0;
           Timestamp datetimeval;
           Calendar gCal;
           byte binary[];
           int r;

           // Stops at row 1073741824 even when more rows remain, so the loop always ends at or
           // below that row.
           for (r = startRow; rs.next() && r <= 1073741824; r++) {
               sheet.getOrCreateRow(r);
               for (col = 1; col <= colCount; col++) {
                  switch (cs[col - 1].type) {
                      case 0: {
                         strval = rs.getString(col);
                         if (strval != null) {
                             // Text longer than 32767 characters aborts the fill with error 25.
                             if (strval.length() > 32767)
                                 throw new F1Exception((short) 25);
                             sheet.setText(r, col - 1 + c, strval);
                         }
                         break;
                      }
                      case 1: {
                          numval = rs.getDouble(col);
                          // SQL NULL values are skipped, so such cells keep whatever they held before.
                          if (!rs.wasNull()) {
                              // Cell type 8 keeps its text form, so the number is written as a
                              // string.
                              boolean textCell = (sheet.getFormatType(r, col - 1 + c) == 8);
                              if (textCell) {
                                  strval = String.valueOf(numval);
                                  sheet.setText(r, col - 1 + c, strval);
                              } else {
                                  sheet.setNumber(r, col - 1 + c, numval);
                              }
                          }
                          break;
                      }
                      case 5: {
                          intval = rs.getBoolean(col) ? 1 : 0;
                             // Logical columns are always written, even for SQL NULL, which
                             // getBoolean reports as false.
                             sheet.setLogical(r, col - 1 + c, intval != 0);
                          break;
                      }
                      case 8: {
                          binary = rs.getBytes(col);
                          if (binary != null) {
                              // let's just convert them to  a String
                              TextBuffer tb = new TextBuffer();
                              tb.appendBytes(binary,0,binary.length);
                              String s = tb.toString();
                              sheet.setText(r, col - 1 + c, s);
                          }
                          break;
                      }
                      case 2:
                      case 3:
                      case 4: {
                          datetimeval = rs.getTimestamp(col);
                          if (datetimeval != null) {
                              gCal = Calendar.getInstance();
                              gCal.setTime(datetimeval);
                              DateTimeParts d = new DateTimeParts();
                              d.setDate(gCal.get(Calendar.MONTH) + 1, gCal.get(Calendar.DAY_OF_MONTH), gCal.get(Calendar.YEAR));
                              d.setTime(gCal.get(Calendar.HOUR_OF_DAY), gCal.get(Calendar.MINUTE),
                                gCal.get(Calendar.SECOND), datetimeval.getNanos()/1000000);
                              // When the date serial fails for a date-and-time column, the value
                              // is retried as a time only and the column format is switched to 18.
                              boolean parseError = !d.computeSerial();
                              if (parseError && (cs[col - 1].type == 4)) {
                                  parseError = !d.applyTimeToSerial((gCal.get(Calendar.MONTH) == Calendar.JANUARY) &&
                                                (gCal.get(Calendar.DAY_OF_WEEK) == 0) &&
                                                (gCal.get(Calendar.YEAR) == 0));
                                  if (!parseError) {
                                      if (options.isAutoColFormats()) cs[col - 1].format = 18;
                                  }
                              }
                              if (!parseError) {
                                  sheet.setNumber(r, col - 1 + c, d.serial );
                                  // A value with no time part at all sets the column format to 14,
                                  // date only.
                                  if ((gCal.get(Calendar.HOUR_OF_DAY) == 0) &&
                                      (gCal.get(Calendar.MINUTE) == 0) &&
                                      (gCal.get(Calendar.SECOND) == 0) &&
                                      (datetimeval.getNanos() == 0))
                                      cs[col - 1].format = 14;
                              }
                          }
                          break;
                     }
                      default: {
                          // Unsupported columns are skipped for every row; the error is thrown
                          // only after the fill, the formatting and the close.
                          unsupportedTypeError = true;
                          break;
                      }
                  }
               }
            }
           // need to set the column formats

           if (options.isAutoColFormats()) 
           applyColumnFormats(startRow, c, r, colCount, cs);
           // need to set the column widths
           if (options.isAutoColWidths()) sheet.setColWidthAuto(0, c, 1073741823, colCount - 1 + c, false);
           // set the MaxColumn/MaxRow
           if (options.isAutoMaxRC()) {
              SheetOptions so = sheet.getSheetOptions();
              // MaxRow is set from the row count and MaxColumn from the column count.
              so.setMaxRow(r - 1);
              so.setMaxColumn(colCount - 1 + c);
           }
           
           if (closeResultset) {
            rs.close();
           }
           
            if (unsupportedTypeError) {
                throw new F1Exception((short) 48);
            }

        } finally { 
           // Runs even when an exception is thrown, so the update batch is never left open.
           sheet.unlockBook();
           
        }
       
    }

    /**
     * Sets the close resultset flag,
     * If this is set to false, populateGrid() will not call close on the resultset
     *
     * @param enable the new value of the flag.
     */
    public void setCloseResultset(boolean enable) {
        closeResultset = enable;
    }
 
   
   /**
    * Formats run from startRow to endRow - 1, the last row written, one column at a time.
    */
   private void applyColumnFormats(int startRow, int startCol, int endRow, int colCount, ColumnSpec[] cs) {
      // apply each column's format style to the rows that were filled

      CellRange cr = new CellRange(0,0,0,0);

      CellStyle style  = null;

      try {  
        for (int i = startCol; i < (colCount + startCol); i++) {

          cr.setBounds(startRow, i, endRow - 1, i);

          style = ((BookImpl) sheet.getBook()).getNumberFormatAt(cs[i - startCol].format);
          
          sheet.setStyle(cr, style);
        }
      } catch (F1Exception f) {
            // formatting failures are ignored
      }
   }
}
