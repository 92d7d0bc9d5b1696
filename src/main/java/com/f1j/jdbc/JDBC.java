/*
 * Declares how a sheet exchanges data with JDBC: filling cells from a ResultSet, binding one cell
 * to a statement parameter, and whether the ResultSet gets closed afterwards.
 */
package com.f1j.jdbc;

import com.elrevia.util.F1Exception;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface JDBC {
   public boolean isCloseResultset();
   public void populateGrid(ResultSet resultSet, JDBCQueryObj queryObj) throws F1Exception, SQLException;
   public void bindParameter(PreparedStatement pStatement, int index, int row, int col, int typeOrd) 
      throws F1Exception, SQLException;
   public void setCloseResultset(boolean closeResultset);
   
}
