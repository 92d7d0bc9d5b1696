package com.f1j.spreadsheet;

import com.elrevia.util.F1Exception;

/**
 * DataBase class interface
 */

public interface DataBase 
{

 	/**
	 * Runs Data Extract on a sheet with database, criteria data and extract range defined.
	 */
	void extract() throws F1Exception; 	

	/**
	 * Returns number of records extracted in the last extract.
	 */
	int getCountLastRowsSelected(); 	

	/**
	 * Return criteria range.
	 * 
	 * @return string reference to a cellrange.
	 */
	String getCriteriaRange(); 	

	/**
	 * Return database range.
	 * 
	 * @return string reference to a cellrange.
	 */
	String getDatabaseRange(); 	

	/**
	 * Return extract range.
	 * 
	 * @return string reference to a cellrange.
	 */
	String getExtractRange(); 	

	/**
	 * Each range setter takes the sheet it applies to and a text cell reference. The Local
	 * variants take the same arguments as their plain counterparts.
	 */
	void setCriteria(Sheet sheet, String criteria) throws F1Exception; 
	void setCriteriaLocal(Sheet sheet, String criteria) throws F1Exception; 
	void setDatabase(Sheet sheet, String database) throws F1Exception; 	
	void setDatabaseLocal(Sheet sheet, String database) throws F1Exception; 	
	void setExtract(Sheet sheet, String extract) throws F1Exception; 	
	void setExtractLocal(Sheet sheet, String extract) throws F1Exception; 

}
