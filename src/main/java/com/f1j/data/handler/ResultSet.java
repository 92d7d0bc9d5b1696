package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.RangeSink;
import com.elrevia.util.DateTimeParts;
import com.elrevia.util.F1Exception;
import com.elrevia.util.TextBuffer;

import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * Class implementation for adapting a JDBC result set to an object capable of parsing a data range.
 */
public class ResultSet extends Handler {

	/**
	 * This class is used to keep track of a column's data kind.
	 */
	class ColumnKind {
		/** The type of data in the column */
		int kind;
	}

	/**
	 * Emits all column labels in one name block, then one row per record with one cell per column.
	 */
	public void refresh(java.sql.ResultSet rs, RangeSink sink, DataRange[] ranges) throws Exception {

		boolean anyColumnsAreUnsupported= false;
		ColumnKind[] columnKinds	= null;
		int intColumnType = 0;
		int intColumnCount = 0;
		String stringColumnName = "";

		// makes a JDB Meta information object from JDB Result set
		ResultSetMetaData meta = rs.getMetaData();
		// get the column count
		intColumnCount = meta.getColumnCount();

		columnKinds = new ColumnKind[intColumnCount];
		sink.setRanges(ranges);
		sink.startRange();
		sink.startColumnName();

		// process field names
		for (int i = 1; i <= intColumnCount; i++) {
			int kind = 0;

			// get column type
			intColumnType = meta.getColumnType(i);

			// Maps SQL types to kinds: 0 string, 1 number, 2 date, 3 time, 4 date and time, 5
			// boolean, 7 unsupported, 8 long string read as bytes.
			switch (intColumnType) {
				case Types.BIT:
					kind = 5; // boolean
					break;
				case Types.TINYINT:
				case Types.SMALLINT:
				case Types.INTEGER:
				case Types.BIGINT:
				case Types.FLOAT:
				case Types.REAL: 
				case Types.DOUBLE:
				case Types.NUMERIC:
				case Types.DECIMAL:
					kind = 1; // number
					break;
				case Types.DATE:
					kind = 2; // date
					break;
				case Types.TIME:
					kind = 3; // time
					break;
				case Types.TIMESTAMP:
					kind = 4; // date and time
					break;
				case Types.CHAR:
				case Types.VARCHAR:
					kind = 0; // string
					break;
				case Types.LONGVARCHAR:	
					kind = 8; // long string, read as bytes
					break;
				default:
					// not supported
					kind = 7;
					break;
			}

			// populate the columnKinds array with the column type info
			stringColumnName = meta.getColumnLabel(i);
			sink.setColumnName(stringColumnName);
			columnKinds[i - 1] = new ColumnKind();
			columnKinds[i-1].kind = kind;
		}

		// send names to handler
		sink.endColumnName();

		// process the result set
		while (rs.next()) {
			sink.startRow();

			// write the data to the handler
			for (int i = 1; i <= intColumnCount; i++) {

				// Every column gets start/end cell events, even when no value is set, so cell
				// positions stay aligned with columns.
				sink.startCell();
				switch (columnKinds[i - 1].kind) {
				case 0:
					sink.setCell(rs.getString(i));
					break;
				case 1:
					{
						// getDouble returns 0 for SQL NULL; a null number leaves the cell empty, as a null date does
						double number = rs.getDouble(i);
						if (!rs.wasNull()) {
							sink.setCell(number);
						}
					}
					break;
				case 2:
				case 3:
				case 4:
					{
						DateTimeParts date = new DateTimeParts();
						Calendar calendar = null;
						// if there is a date value, read it into the DatePortions
						Timestamp javaDate = rs.getTimestamp(i);
						if (javaDate != null) {
							// get calendar instance for java date
							calendar = Calendar.getInstance();
							calendar.setTime(javaDate);
							// Calendar months are 0-based, so 1 is added.
							date.setDate((calendar.get(Calendar.MONTH)+1), calendar.get(Calendar.DATE), calendar.get(Calendar.YEAR));
							// Nanoseconds divided by 1,000,000 give milliseconds; 250,000,000 ns
							// becomes 250.
							date.setTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), javaDate.getNanos() / 1000000);
							boolean isValid = date.computeSerial();
							if (!isValid && columnKinds[i - 1].kind == 4) {
								// check for time only value
								boolean isFormatOnly = (calendar.get((Calendar.MONTH)) == 0 && calendar.get(Calendar.DAY_OF_WEEK) == 0 && calendar.get(Calendar.YEAR) == 0);
								isValid = date.applyTimeToSerial(isFormatOnly);
							}
							if (isValid) {
								// An invalid date leaves the cell empty rather than failing.
								sink.setCell(date.serial);
							}
						}				
					}
					break;
				case 5: 
					sink.setCell(rs.getBoolean(i));
					break;
				case 8:
					{
						// get the value
						byte[] bytes = rs.getBytes(i);
						if (bytes != null) {
							TextBuffer buffer = new TextBuffer();
							buffer.appendBytes(bytes, 0, bytes.length);
							sink.setCell(buffer.toString());
						}
					}
					break;
				default:
					// Unsupported columns are still given empty cells. The error is raised only
					// after the whole result set is delivered.
					anyColumnsAreUnsupported = true;
					break;
				}		
				sink.endCell();
			}

			sink.endRow();

		}

		// end parsing
		sink.endRange();
		
		// Ranges are cleared before the unsupported-column error so the sink is left detached.
		sink.clearRanges();
		
		if (anyColumnsAreUnsupported == true) {
			throw new F1Exception((short) 48);
		}

	}
	
}
