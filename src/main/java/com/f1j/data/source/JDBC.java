package com.f1j.data.source;

import com.f1j.data.adapter.RangeSink;
import com.f1j.data.handler.Handler;
import com.f1j.jdbc.JDBCImpl;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.SheetImpl;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Vector;

/**
 * A data source queried through JDBC. The query is sent as given; each '?' in it is a parameter
 * whose value is read from the sheet cell that the parameter's reference names, as the
 * parameter's java.sql.Types code says. The connection parameters are
 * "driver;database URL;user;password".
 */
public class JDBC extends BaseDataSource implements Source, Query, ParameterizedQuery {
	/**
	 * The table types listed by getCategoryItems, by category index.
	 */
	private static final String[] tableTypes = { "TABLE", "VIEW", "SYSTEM TABLE", "ALIAS", "SYNONYM" };

	/**
	 * A query parameter: its java.sql.Types code and the reference of the cell giving its value.
	 */
	class Parameter extends Obj {
		int type = -1;
		String value;
	}

	private BookImpl book;
	private String driverName;
	private String database;
	private String userName;
	private String password;
	/**
	 * The query starts out empty rather than null.
	 */
	private String query = "";
	private ObjArrayList parameters = new ObjArrayList();

	public JDBC(String name, BookImpl book) {
		super(name);
		this.book = book;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getConnectionParameters() {
		// Unset fields are written as the text "null". Passing the string back to
		// setConnectionParameters then sets those fields to "null" rather than leaving them unset.
		return driverName + ";" + database + ";" + userName + ";" + password;
	}

	/**
	 * Fields left out at the end stay unset.
	 */
	public void setConnectionParameters(String parameterString) {
		// A null string leaves all four fields as they were.
		if (parameterString != null) {
			// The limit of -1 keeps trailing empty fields, so "d;u;;" sets user and password to ""
			// rather than null. Only fields missing altogether become null.
			String[] fields = parameterString.split(";", -1);
			driverName = fields[0];
			database = fields.length > 1 ? fields[1] : null;
			userName = fields.length > 2 ? fields[2] : null;
			password = fields.length > 3 ? fields[3] : null;
		}
	}

	public int getParametersCount() {
		return parameters.size;
	}

	/**
	 * An unset parameter has type -1 (text) and no value.
	 */
	public int getParameterType(int index) {
		Parameter parameter = getParameter(index);
		return parameter == null ? -1 : parameter.type;
	}

	public String getParameterValue(int index) {
		Parameter parameter = getParameter(index);
		return parameter == null ? null : parameter.value;
	}

	public void setParameter(int index, int type, String value) {
		// Setting index 5 on an empty list grows it to 6 slots. Slots 0 to 4 hold no Parameter
		// until set, and read as type -1 with no value.
		if (index >= parameters.size) {
			parameters.resize(index + 1, false);
		}
		Parameter parameter = getParameter(index);
		if (parameter == null) {
			parameter = new Parameter();
			parameters.items[index] = parameter;
		}
		parameter.type = type;
		parameter.value = value;
	}

	private Parameter getParameter(int index) {
		// An index past the end reads as an unset parameter instead of failing.
		return index < parameters.size ? (Parameter) parameters.items[index] : null;
	}

	/**
	 * True when a connection can be made with the current settings.
	 */
	public boolean isValid() {
		try {
			// The connection is opened and dropped at once. Any failure, including a driver class
			// that cannot be loaded, gives false.
			connect().close();
			return true;
		}
		catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Names of the database's tables of the type that the category index selects.
	 */
	public Vector getCategoryItems(int category) throws Exception {
		Vector items = new Vector();
		Connection connection = connect();
		try {
			// A category outside 0 to 4 throws ArrayIndexOutOfBoundsException inside the try, so
			// the connection is still closed.
			java.sql.ResultSet tables = connection.getMetaData().getTables(null, null, "%", new String[] { tableTypes[category] });
			while (tables.next()) {
				items.addElement(tables.getString("TABLE_NAME"));
			}
			tables.close();
		}
		finally {
			connection.close();
		}
		return items;
	}

	/**
	 * Names of the columns of the named table.
	 */
	public Vector getItemDetails(String tableName) throws Exception {
		Vector items = new Vector();
		Connection connection = connect();
		try {
			// getColumns takes the table name as a LIKE pattern, so '_' or '%' in it can match
			// other tables as well.
			java.sql.ResultSet columns = connection.getMetaData().getColumns(null, null, tableName, "%");
			while (columns.next()) {
				items.addElement(columns.getString("COLUMN_NAME"));
			}
			columns.close();
		}
		finally {
			connection.close();
		}
		return items;
	}

	/**
	 * Runs the query with its parameters bound and hands the result set to the handler.
	 */
	public void refresh(Handler handler, RangeSink rangeSink) throws Exception {
		Connection connection = connect();
		try {
			// Result set, statement and connection are closed in reverse order, each even when the
			// step inside it throws.
			PreparedStatement statement = connection.prepareStatement(query);
			try {
				bindParameters(statement);
				java.sql.ResultSet resultSet = statement.executeQuery();
				try {
					handler.refresh(resultSet, rangeSink, getDataRanges());
				}
				finally {
					resultSet.close();
				}
			}
			finally {
				statement.close();
			}
		}
		finally {
			connection.close();
		}
	}

	/**
	 * Each parameter's reference is read on the sheet of the first registered range, or on the
	 * book's first sheet, unless it names its sheet. Parameters past the query's markers, left
	 * from an earlier query, are not bound.
	 */
	private void bindParameters(PreparedStatement statement) throws F1Exception, SQLException {
		SheetImpl sheet = (SheetImpl) (getDataRanges().length > 0 ? getDataRanges()[0].getSheet() : book.getSheet(0));
		// Markers beyond the stored parameters are left unbound.
		int count = Math.min(parameters.size, statement.getParameterMetaData().getParameterCount());
		for (int i = 0; i < count; i++) {
			RangeList cells = book.getRegion(getParameterValue(i), sheet.getSheetNumber(), 0, 0,
					book.getGroup().getFormatInfo(0x20000000));
			// the list holds rows in the *Col fields
			CellRange cell = cells.endUpdate(0);
			// JDBC parameter indexes start at 1. Only the top-left cell of the referenced region
			// supplies the value.
			new JDBCImpl(cells.sheet).bindParameter(statement, i + 1, cell.firstCol, cell.firstRow, getParameterType(i));
		}
	}

	private Connection connect() throws ClassNotFoundException, SQLException {
		if (driverName != null && driverName.length() > 0) {
			// Loading the class lets the driver register itself with DriverManager. With no driver
			// name, only drivers already registered can serve the URL.
			Class.forName(driverName);
		}
		return DriverManager.getConnection(database, userName, password);
	}
}
