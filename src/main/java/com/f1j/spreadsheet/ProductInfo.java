/*
 * Holds one fixed description of the component, for display.
 */
package com.f1j.spreadsheet;

/**
 * Text that BookModelImpl.main prints.
 */
public class ProductInfo
{
	/**
	 * The version part is taken from ColumnLabelWriter.VERSION_STRING, not written here.
	 */
	public static final String description = "Spreadsheet workbook component, version "
			+ ColumnLabelWriter.VERSION_STRING + ": a workbook model with formulas, charts, drawing objects and "
			+ "file reading and writing, shown in a Swing grid.";
}
