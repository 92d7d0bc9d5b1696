package com.f1j.spreadsheet;

import com.elrevia.paint.Font2;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.TextBuffer;
import com.elrevia.util.FormatSample;

import java.io.IOException;
import java.io.Writer;

/**
 * <code>HTMLWriter</code> access to promote making HTML documents based 
 * upon spreadsheet values and formats
 */
public class HTMLWriter 
	extends Obj
{
	/**
	 * write no optional HTML tags
	 */
	public static final int NONE = 0x00000000;

	/**
	 * format cell values with their number formats
	 */
	public static final int VALUE_FORMATS = 0x00000001;

	/**
	 * turn border on around the entire table
	 */
	public static final int BORDER_TAG = 0x00000002;

	/**
	 * write out the height (in pixels) of the rows
	 */
	public static final int HEIGHT_TAG = 0x00000004;

	/**
	 * write out the width (in pixels) of the columns
	 */
	public static final int WIDTH_TAG = 0x00000008;

	/**
	 * write out background color (in bgcolor=#RRGGBB) of
	 * the cells
	 */
	public static final int BGCOLOR_TAG = 0x00000010;

	/**
	 * write font color, size and style tags
	 */
	public static final int FONT_TAG = 0x00000020;

	/**
	 * make cells colspan into neighboring empty cells
	 */
	public static final int COLSPAN_TAG = 0x00000040;

	/**
	 * do horizontal alignment
	 */
	public static final int ALIGN_TAG = 0x00000080;

	/**
	 * do vertical alignment	
	 */
	public static final int VALIGN_TAG = 0x00000100;

	/**
	 * write out all optional HTML tags
	 */
	public static final int ALL =  0x000001ff;

	/**
	 * write out DEFAULT set of optional HTML tags
	 */
	public static final int DEFAULT = 509;	
	
	/**
	 * DEFAULT (509, 0x1FD) is ALL without BORDER_TAG (2).
	 */
	private int flags = DEFAULT;
	private CellRange range;
	private ResettableCharBuffer textBuffer;
	private TextBuffer textBuf;
	private CellFormat2 format;
	private Font2 font;
	private BookImpl book;
	private String spaceText = " ";
	private boolean hasMergedCells = false;

	/**
	 * Constructs the HTMLWriter
	 */
	public HTMLWriter(){
		range = new CellRange();
		textBuffer = new ResettableCharBuffer();
		textBuf = new TextBuffer();		
	}

	/**
	 * Gets the HTML tags features associated with this HTML writer
	 */
	public int getFlags(){
		return flags;
	}

	/**
	 * Sets the HTML tags features associated with this HTML writer
	 */
	public void setFlags(int p_flags){
		flags = p_flags;
	}

	/**
	 * Writes one sheet's rows. A whole-column range is trimmed to the last used column of its
	 * rows. A whole-row range is trimmed upward past rows that are empty in the columns. Rows with
	 * height 0 (hidden) are skipped.
	 */
	private void writeSheetRange(int sheetIdx, int startRow, int startCol, int endRow, int endCol, Writer writer) throws IOException{		

		SheetImpl sheet = book.sheets[sheetIdx];
		
		range.setBounds(startRow, startCol, endRow, endCol);
		
		boolean fullColumns = range.isFullRows();
		
		boolean fullRows = range.isFullColumns();
		
		hasMergedCells = (sheet.getMergedRangeCount() > 0);
		
		if (fullColumns){
			if (!fullRows){
				// Sets col2 to -1 so that the loop below can only widen it to the longest row.
				range.setCols(0,-1);
				for (int row = range.firstCol; (row <= range.lastCol); row++){
					CellColumn curRow = (row < ((ObjArrayList) sheet).size) ? sheet.rows[row]: null;
					if ((curRow != null) && ((curRow.size-1) > range.lastRow))
						range.setLastRow(curRow.size-1);
				} // for all rows
			}
			else
				sheet.updateRange(range);
		}
		else
			if (fullRows)
				while ((range.lastCol > range.firstCol)){
					int curRowIdx = range.lastCol;
					CellColumn curRow = (curRowIdx < ((ObjArrayList) sheet).size) ? sheet.rows[curRowIdx]: null;
					if (curRow != null){
						Cell curCell = null;
						for (int col = range.firstRow; (col <= range.lastRow) && ((curCell = ((col < curRow.size) ? curRow.cells[col]: null)) == null); col++);
						if (curCell != null)
							break;
					}
					range.lastCol--;
				}
		
		if (range.isEmpty())
			range.setBounds(0,0,-1,-1); // no used cells in sheet
			
		for (int row = range.firstCol; (row <= range.lastCol); row++){
			if (sheet.getRowHeight(row) != 0)
				writeRow(sheet, row, range.firstRow, range.lastRow, writer);  		
		}
	} 

	/**
	 * Write the specified range of cells from the given sheets of the Book
	 * as an HTML table.
	 *
	 * @param book Book to write
	 * @param startSheetNo first sheet to write
	 * @param startRow first row to write
	 * @param startCol first column to write
	 * @param endSheetNo last sheet to write
	 * @param endRow last row to write
	 * @param endCol last column to write
	 * @param writer a java.io.Writer to write the HTML tags to
	 * 
	 * @exception F1Exception raised if the range is not within the spreadsheet
	 */
	 
	public void write(
		Book book, 
		int startSheetNo, 
		int startRow, 
		int startCol, 
		int endSheetNo, 
		int endRow, 
		int endCol, 
		Writer writer
	) throws F1Exception, IOException {
		// writeBook opens the table, and the closing tag is written here.
		writeBook(book, startSheetNo, startRow, startCol, endSheetNo, endRow, endCol, writer);
		writer.write("</table>\r\n");        		                                    	
   		writer.flush(); 	
	}
	
	/**
	 * Write the whole Book to the specified Writer
	 *
	 * @param book Book to write
	 * @param writer a java.io.Writer to write the HTML tags to
	 * 
	 * @exception F1Exception raised if the range is not within the spreadsheet
	 */	 
	public void write(Book book, Writer writer) 
	  throws F1Exception, IOException{			
    
    	int count = book.getSheetCount();
    	CellRange range = new CellRange();
		for (int sheet = 0; sheet < count; sheet++){
			SheetImpl curSheet = (SheetImpl)book.getSheet(sheet);   
			if (curSheet.rows != null){		
		    	curSheet.updateRange(range);  					    	
				// Each sheet with rows goes into its own table.
				writeBook(book, sheet, 0, 0, sheet, range.lastCol, range.lastRow, writer);
				writer.write("</table>\r\n");
				writer.write("<BR>");
			}
		}	
        		                                    	
   		writer.flush(); 						   						
	}	

	/**
	 * Writes one <tr>. Hidden columns (width 0) get no cell. Text too wide for its column may span
	 * into neighbouring empty or hidden columns when COLSPAN_TAG is set. Merged ranges become
	 * Colspan and Rowspan.
	 */
	private void writeRow(SheetImpl sheet, int row, int startCol, int endCol, Writer writer) throws IOException{
		boolean addRowspan = false;
		writer.write("<tr>");
		CellColumn rowCells = (row < ((ObjArrayList) sheet).size) ? sheet.rows[row]: null;
			                                 		                                    	
		int outerCol = range.firstRow;
		// This is an approximate per-character width derived from font 0. Multiplying by 20 later
		// converts points to twips.
		int twips = (int)(book.getFontAt(0).getCharWidth()*0.035 +0.5);
		while (true){
			while ((outerCol <= endCol) && (sheet.getColWidth(outerCol) == 0))
				outerCol++;			
			if (outerCol <= endCol){
				writer.write("<td");
			}
			else
				break;
			
			Cell cell = (rowCells != null) ? ((outerCol < rowCells.size) ? rowCells.cells[outerCol] : null): null;
			
			if (cell != null){
			
		  		if ((flags & VALUE_FORMATS) != VALUE_FORMATS)
 		 			cell.formatTo((TextBuffer) textBuffer, book.getGroup());
				else	 		
 		 			cell.format.border.formatValue(book.getGroup(), cell, textBuffer);
		  	
		  		textBuf.copyFrom(textBuffer);
				if (hasMergedCells)
					addRowspan = cell.format.wrap;
			}
		
			// Estimated text width in twips; for example, 10 chars at twips 3 gives 600.
			int textWidth = textBuf.length() * twips * 20;
		   	
			int innerCol = outerCol;
			int colspan = 1;		
			int width = sheet.getColWidth(outerCol);
		
			// Widths not in twips are in 1/256 character units. For example, 2560 with twips 3
			// gives (10 * 3) * 20 = 600.
			if ((!book.colWidthInTwips) && (width >= 0) && (width <= 65280))
				width = (int)((width/256.0) * twips *20);
		
			
			Cell nextCell = (rowCells != null)? (((outerCol+1) < rowCells.size) ? rowCells.cells[outerCol+1] : null) : null;
		
			if (nextCell != null ){
				if ((flags & VALUE_FORMATS) != VALUE_FORMATS)
 		 			nextCell.formatTo((TextBuffer) textBuffer, book.getGroup());
				else
 		 			nextCell.format.border.formatValue(book.getGroup(), nextCell, textBuffer);
 		 			 	
 		 		textBuf.copyFrom(textBuffer);
			}
			
			format = sheet.formatOf(cell, row, innerCol, 0);
		
			CellRange mergedRegion = null;
			if (addRowspan){
				mergedRegion = sheet.findMergedRange(row, innerCol);
				if (mergedRegion != null){
					if (mergedRegion.contains(row, innerCol,row, innerCol)){
						if ((mergedRegion.firstCol == row) && (mergedRegion.firstRow == outerCol)){
							// span the merged columns
			
							int nextWidth = 0;
							for (int c = mergedRegion.lastRow; c > outerCol; c--, colspan++){
								if (!book.colWidthInTwips){
									int tempWidth = sheet.getColWidth(c);
									nextWidth = (int)(((tempWidth/256.0) * twips + 4) * 20);
								}
								else
								{
									nextWidth = sheet.getColWidth(c - 1);
								}
								
								width += nextWidth;
							}
							innerCol = mergedRegion.lastRow;
						}
						else {
							
							innerCol = mergedRegion.lastRow+1;
							
							cell = rowCells != null ? ((innerCol < rowCells.size) ? rowCells.cells[innerCol] : null): null;
							
							if (cell != null)
								cell.formatTo(textBuf, book.getGroup());
						}
					}
				}	
			}
			else {
				// If the cell is not part of a merged range, check to see
				// if the contents of the cell spill across to adjacent cells
				while ((((flags & COLSPAN_TAG) == COLSPAN_TAG)) &&
		   			(textWidth > width) && ((textBuf.length() == 0) || (nextCell == null) || (sheet.getColWidth(innerCol+1) == 0)) && // continue only while the neighbouring cell is empty or hidden
	   				 !format.useFont && (innerCol < endCol)){                                                                                                                                                                                              
		   		
		  	     		// Don't include hidden columns in the widths
		  	     		int tempwidth = sheet.getColWidth(innerCol);
		  	     		colspan++;
		  	     		for (++innerCol; sheet.getColWidth(innerCol) == 0 && (innerCol < endCol); innerCol++);
		  	     		
						nextCell = (rowCells != null)? (((innerCol+1) < rowCells.size) ? rowCells.cells[innerCol+1] : null) : null;
						if (nextCell != null){
							nextCell.formatTo(textBuf, book.getGroup());
		  	     		}
		  	     		if (!book.colWidthInTwips){
		  	     			tempwidth = (int)(((tempwidth/256.0) * twips + 4) * 20);
		  	     		}
		  	     		width += tempwidth;
		   	  	}
		   	}
	      
			if ((((colspan > 1) && ((flags & COLSPAN_TAG) == COLSPAN_TAG))) || addRowspan){
				writer.write(" Colspan=" + colspan);
			}
			
			if (addRowspan && (mergedRegion != null) && (mergedRegion.firstCol == row) && (mergedRegion.rowCount() > 0))
				writer.write(" Rowspan=" + mergedRegion.rowCount()); 

			if ((flags & WIDTH_TAG) == WIDTH_TAG){
				// Converts twips to pixels with *6/100 (about 15 twips per pixel); for example,
				// 1500 gives 90.
				writer.write(" width=" + (width*6)/100);				
			}

			if ((flags & HEIGHT_TAG) == HEIGHT_TAG){
				writer.write(" height=" + (sheet.getRowHeight(row)*6)/100);				
			}
			
			format = sheet.formatOf(cell, row, innerCol, 0);
		
			String data = null;
			
			if ((((flags & ALIGN_TAG) == ALIGN_TAG)) || addRowspan){
				// For general and similar alignments (codes 0, 4, 5), numbers go right and other
				// non-text values go center. Text gets no align attribute.
				switch (format.alignment){
				case 0:
				case 4:
				case 5:
					if ((cell != null) && (((FormatSample) cell).type != Constants.eTypeText))
						data = (((FormatSample) cell).type == Constants.eTypeNumber) ? "right":  "center";
				break;
				case 3: data = "right"; break;
				case 2:
				case 6:
					data = "center";
				break;			
				}
 		
				if (data != null){
					writer.write(" align=");				
					writer.write(data);		 
				}
        	}	
		
			if ((((flags & VALIGN_TAG) == VALIGN_TAG))){
				data = null;
				switch (format.indent){
				case 0: data = "top"; break;
				case 1: data = "center"; break;
				case 2: data = "bottom"; break;			
				}

 		
				if (data != null){
					writer.write(" valign=");				
					writer.write(data);		 
				}
        	}	
		
		   	if ((flags & BGCOLOR_TAG) == BGCOLOR_TAG){
		   		writer.write(" bgcolor=#");
				if (format.patternIndex == 0){
					writeColor(sheet.viewInfo.backColorIndex, writer);
				}
				else
				{
					writeColor(format.foreColor, writer);
				}		
		   	}
		   	
			writer.write(">");
		
			if ((flags & FONT_TAG) == FONT_TAG){
				font = format.font;
				
				// Write <font color=... size=... point-size=...>
		   		writer.write("<font color=#");	   			   		
				writeColor(font.color, writer);
				writer.write(" size=");
				// Point size scaled by 100 is mapped to HTML font sizes 1..7 by the thresholds
				// below.
				int pointSize = font.getPointSize(100);
				
				// map the point size to an HTML font size from 1 to 7
				
				if (pointSize <= 9)
					writer.write("1");
				else
					if (pointSize <= 12)
						writer.write("2");
					else
						if (pointSize <= 16)
							writer.write("3");
						else
							if (pointSize <= 20)
								writer.write("4");
							else
								if (pointSize <= 24)
									writer.write("5");
								else
									if (pointSize <= 28)
										writer.write("6");
									else
										if (pointSize >= 29)
										   writer.write("7");

		   		writer.write(" point-size=" + pointSize + ">");
			}
		
		
			if (cell != null){
				if ((flags & FONT_TAG) == FONT_TAG){
					if (font.bold)
						writer.write("<b>");
					if (font.italic)
						writer.write("<i>");
					if (font.underline)
						writer.write("<u>");					
				}
		
		  		if ((flags & VALUE_FORMATS) != VALUE_FORMATS)
 		 			cell.formatTo((TextBuffer) textBuffer, book.getGroup());
				else	 		
 		 			cell.format.border.formatValue(book.getGroup(), cell, textBuffer);
	 		
		
			    if (textBuffer.length() > 0){				
 		 			// escape markup characters in the cell text before tags are inserted
 		 			textBuffer.setString(escapeHtml(new String(((TextBuffer) textBuffer).chars, 0, textBuffer.length())));
 		 				 	
 		 		   	int idx = textBuffer.indexOfChar(0,'\n');
 		 		   	while (idx != -1){
						// <BR> is inserted after each newline, and the search resumes past it.
						textBuffer.insertString("<BR>", idx+1);
	 		 		   	idx = textBuffer.indexOfChar(idx+1, '\n');
 		 		   	}
 	
						// look for leading blanks
 		 		   	idx = 0;
 		 		   	int startIdx = idx;
 		 		   	while ((idx < textBuffer.length()) && (textBuffer.charAt(idx) == ' ')){
 		 		   		idx++;
 		 		   		startIdx++;
					}
						
					// Leading spaces become non-breaking spaces wrapped in a spacerun span, so
					// HTML does not collapse them.
					if (startIdx > 0){
						for (int i = 0; i < startIdx; i++)
							((TextBuffer) textBuffer).chars[i] = '\u00a0';	
							
						textBuffer.insertString("</span>", idx);
						textBuffer.insertString("<span style=\"mso-spacerun: yes\">", 0);
					}

  					writer.write(((TextBuffer) textBuffer).chars, 0, textBuffer.length());
  				}
  				else
  		 			writer.write(this.spaceText);
	
				if ((flags & FONT_TAG) == FONT_TAG){
					if (font.underline)
						writer.write("</u>");
					if (font.italic)
						writer.write("</i>");
					if (font.bold)
						writer.write("</b>");
				}
			}
			else{
			    writer.write(spaceText);
			}
			if ((flags & FONT_TAG) == FONT_TAG)
				writer.write("</font>");
		
			writer.write("</td>");        		                                    	
		
			if (innerCol == endCol)
				break;
				
			outerCol = innerCol + 1;			
		}
		writer.write("</tr>\r\n");
	}
	
	private void writeColor(int colorindex, Writer writer) throws IOException {
		int col = book.getPalette().getRGB(colorindex);
		// writes out the color in the format RRGGBB
		writeHexByte((col >> 16) & 0xFF, writer);
		writeHexByte((col >> 8) & 0xFF, writer);
		writeHexByte((col & 0xFF), writer);
	}
	
	/**
	 * Writes two hex digits. A leading '0' is prepended, and the last two characters are taken
	 * when three are present; for example, 0xA gives "0A" and 0xFF gives "FF".
	 */
	private void writeHexByte(int incol, Writer writer) throws IOException {

		textBuf.setChar('0');

		textBuf.appendHex(incol);
		int  start = 0;
		
		if (textBuf.count > 2)
			start = 1;
		
		writer.write(textBuf.chars, start, 2);
 		 		
	} 	
	
	private void writeBook(Book b, int startSheetNo, int startRow, int startCol, int endSheetNo, int endRow, int endCol, Writer writer) 
		throws F1Exception, IOException {
		
		book = (BookImpl)b;
		
		// Rejects rows outside 0..1073741823, columns outside 0..32767, or reversed bounds, with
		// error code 7.
		if ((startRow < 0) || (endRow > 1073741823) || (startCol < 0) ||
		  	(endCol > 32767) || (startRow > endRow) || (startCol > endCol))
			throw new F1Exception((short) 7);

		book.validateSheetRange(startSheetNo, endSheetNo);
		book.checkRecalcIfEnabled(false);

		if ((flags & BORDER_TAG) == BORDER_TAG){            	
			writer.write("<table border=1>\r\n");
		}
		else
			writer.write("<table>\r\n");			

		while (startSheetNo <= endSheetNo){
			writeSheetRange(startSheetNo++, startRow, startCol, endRow, endCol, writer);
		}
	}

	private static String escapeHtml(String text) {
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			default: out.append(ch);
			}
		}
		return out.toString();
	}

}
