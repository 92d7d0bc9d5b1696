/*
 * Builds one or more data ranges from a DOM document whose root holds row elements, each holding
 * cell elements whose first text child is the cell value. readDocumentRanges walks root, rows and
 * cells in document order and drives every DataRangeImpl through the same start, read, set and end
 * calls in lockstep. The root element supplies range defaults, each row its row settings, and each
 * cell its cell settings. Each of these levels also supplies up to three leading conditional
 * formats and a shared set of cell-format attributes. Missing attributes are skipped, and numeric
 * attributes that fail to parse are ignored, so the setting stays as it was.
 */
package com.f1j.data;

import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.ConditionalFormat;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class reads an range data xml file and builds an data range.
 */
public class RangeXmlReader {
	/**
	 * Position in this table is the operator code passed to ConditionalFormat.setOperator; for
	 * example, "=" maps to 3 and ">=" to 7.
	 */
	private static final String[] conditionOperators = { "none", "between",
			"notbetween", "=", "!=", ">", "<", ">=", "<=" };
	/**
	 * Position is the horizontal alignment code; for example, "center" maps to 2, and unknown
	 * names fall back to 0.
	 */
	private static final String[] horizontalAlignments = { "general", "left",
			"center", "right", "fill", "justify", "across" };
	private static final String[] verticalAlignments = { "top", "center",
			"bottom" };
	/**
	 * Applies one cell element's attributes to the range's current cell. It must run after
	 * startCell, because it writes into the cell name, formula, conditional formats and cell
	 * format that the range exposes for that cell.
	 */
	private void readRangeAttributes(DataRangeImpl range, Element xmlElement)
			throws F1Exception {
		String s;
		s = xmlElement.getAttribute("absolute-defined-name");
		// DOM getAttribute returns an empty string for a missing attribute, so each "not empty"
		// test means the attribute is present. Both name attributes may be present, and each is
		// passed on with its own absolute flag.
		if (!s.equals("")) {
			range.updateCellName(s, true);
		}
		s = xmlElement.getAttribute("defined-name");
		if (!s.equals("")) {
			range.updateCellName(s, false);
		}
		s = xmlElement.getAttribute("formula");
		if (!s.equals("")) {
			range.setFormula(s);
		}
		try {
			s = xmlElement.getAttribute("outline");
			if (!s.equals("")) {
				range.setColumnOutlineLevel(Integer.valueOf(s));
			}
		}
		catch (NumberFormatException exception) {
			// A non-numeric outline level is ignored, and the previous level is kept.
			;
		}
		try {
			s = xmlElement.getAttribute("width");
			if (!s.equals("")) {
				range.setColumnWidth(Integer.valueOf(s));
			}
		}
		catch (NumberFormatException exception) {
			;
		}
		// The returned count of conditionals read becomes the number of conditional-format slots
		// the cell marks as used.
		range.setCellConditionalFormatUsed(readConditionalFormats(range
				.getCellConditionalFormats(), xmlElement));
		readCellFormat(range.getCellFormat(), xmlElement);
	}
	/**
	 * reads up to three leading "conditional" child elements and returns how
	 * many were read
	 */
	private int readConditionalFormats(ConditionalFormat[] request,
			Element xmlElement) throws F1Exception {
		// The loop reads only a leading run of children. It stops at the first child that is not
		// an element named "conditional", including whitespace text, or after three entries.
		Node node;
		node = xmlElement.getFirstChild();
		int count;
		for (count = 0; ((node != null) && (node.getNodeType() == Node.ELEMENT_NODE))
				&& (node.getNodeName().equals("conditional"))
				&& (count < 3); ++count, node = node
				.getNextSibling()) {
			// The slot index advances even when the type or operator is not recognised, so that
			// slot is counted as used but left unchanged.
			String s = ((Element) node).getAttribute("type");
			if (s != null) {
				if (s.equals("cell")) {
					s = ((Element) node).getAttribute("op");
					if (s != null) {
						if (s.equals("=") || s.equals("!=") || s.equals(">")
								|| s.equals(">=") || s.equals("<")
								|| s.equals("<=")) {
							String s1 = ((Element) node).getAttribute("value");
							if (s1 != null) {
								// For example, op ">" with value "10" fills slot count with type
								// 1, operator index 5 and formula1 "10". The fallback index 1 only
								// applies to names missing from the table.
								applyConditionalFormat(
										request,
										(Element) node,
										count,
										(short) 1,
										findOptionIndex(
												conditionOperators, s,
												(short) 8,
												(short) 1),
										s1, null);
							}
						}
						// Range operators carry two bounds, read from value1 and value2 and stored
						// as formula1 and formula2.
						if (s.equals("between") || s.equals("notbetween")) {
							String s2 = ((Element) node).getAttribute("value1");
							String s3 = ((Element) node).getAttribute("value2");
							if ((s2 != null) && (s3 != null)) {
								applyConditionalFormat(
										request,
										(Element) node,
										count,
										(short) 1,
										findOptionIndex(
												conditionOperators, s,
												(short) 8,
												(short) 1),
										s2, s3);
							}
						}
					}
				}
				else if (s.equals("formula")) {
					s = ((Element) node).getAttribute("formula");
					if (s != null) {
						// Formula conditions use type 2 with operator 0, and the condition formula
						// itself goes into formula1.
						applyConditionalFormat(request, (Element) node, count,
								(short) 2,
								(short) 0, s, null);
					}
				}
			}
		}
		return count;
	}
	/**
	 * Copies formatting attributes onto a CellFormat. It is used for range defaults, rows, cells
	 * and each conditional format, so all four levels accept the same attribute names.
	 */
	private void readCellFormat(CellFormat request, Element xmlElement)
			throws F1Exception {
		String s;
		s = xmlElement.getAttribute("alignment-horizontal");
		if (!s.equals("")) {
			// The high option 6 is the last index of horizontalAlignments, so every name in the
			// table can be matched.
			request.setHorizontalAlignment(findOptionIndex(
					horizontalAlignments, s, (short) 6,
					(short) 0));
		}
		s = xmlElement.getAttribute("alignment-vertical");
		if (!s.equals("")) {
			request.setVerticalAlignment(findOptionIndex(verticalAlignments, s,
					(short) 2, (short) 0));
		}
		try {
			s = xmlElement.getAttribute("border-bottom");
			if (!s.equals("")) {
				// Border styles are parsed as shorts; text that is not a short, such as "thin", is
				// skipped.
				request.setBottomBorder(Short.valueOf(s));
			}
		}
		catch (NumberFormatException exception) {
			;
		}
		try {
			s = xmlElement.getAttribute("border-left");
			if (!s.equals("")) {
				request.setLeftBorder(Short.valueOf(s));
			}
		}
		catch (NumberFormatException exception1) {
			;
		}
		try {
			s = xmlElement.getAttribute("border-right");
			if (!s.equals("")) {
				request.setRightBorder(Short.valueOf(s));
			}
		}
		catch (NumberFormatException exception2) {
			;
		}
		try {
			s = xmlElement.getAttribute("border-top");
			if (!s.equals("")) {
				request.setTopBorder(Short.valueOf(s));
			}
		}
		catch (NumberFormatException exception3) {
			;
		}
		try {
			s = xmlElement.getAttribute("border-color-bottom");
			if (!s.equals("")) {
				// Integer.decode accepts decimal, octal and hex with a "0x" or "#" prefix.
				// Lowercasing turns "0XFF0000" into "0xff0000", which decodes to 16711680.
				request.setBottomBorderColor(Integer.decode(s.toLowerCase()));
			}
		}
		catch (NumberFormatException exception4) {
			;
		}
		try {
			s = xmlElement.getAttribute("border-color-left");
			if (!s.equals("")) {
				request.setLeftBorderColor(Integer.decode(s.toLowerCase()));
			}
		}
		catch (NumberFormatException exception5) {
			;
		}
		try {
			s = xmlElement.getAttribute("border-color-right");
			if (!s.equals("")) {
				request.setRightBorderColor(Integer.decode(s.toLowerCase()));
			}
		}
		catch (NumberFormatException exception6) {
			;
		}
		try {
			s = xmlElement.getAttribute("border-color-top");
			if (!s.equals("")) {
				request.setTopBorderColor(Integer.decode(s.toLowerCase()));
			}
		}
		catch (NumberFormatException exception7) {
			;
		}
		s = xmlElement.getAttribute("font");
		if (!s.equals("")) {
			request.setFontName(s);
		}
		s = xmlElement.getAttribute("font-bold");
		if (!s.equals("")) {
			request.setFontBold(parseBoolean(s));
		}
		try {
			s = xmlElement.getAttribute("font-color");
			if (!s.equals("")) {
				request.setFontColor(Integer.decode(s.toLowerCase()));
			}
		}
		catch (NumberFormatException exception8) {
			;
		}
		s = xmlElement.getAttribute("font-italic");
		if (!s.equals("")) {
			request.setFontItalic(parseBoolean(s));
		}
		try {
			s = xmlElement.getAttribute("font-size");
			if (!s.equals("")) {
				// The point size is set before the twips size, so when both attributes are given,
				// setFontSize is called last.
				request.setFontSizeInPoints(Double.valueOf(s));
			}
		}
		catch (NumberFormatException exception9) {
			;
		}
		try {
			s = xmlElement.getAttribute("font-size-twips");
			if (!s.equals("")) {
				request.setFontSize(Integer.valueOf(s));
			}
		}
		catch (NumberFormatException exception10) {
			;
		}
		s = xmlElement.getAttribute("font-strikeout");
		if (!s.equals("")) {
			request.setFontStrikeout(parseBoolean(s));
		}
		s = xmlElement.getAttribute("font-underline");
		if (!s.equals("")) {
			request.setFontUnderline(parseBoolean(s));
		}
		s = xmlElement.getAttribute("hidden");
		if (!s.equals("")) {
			request.setHidden(parseBoolean(s));
		}
		s = xmlElement.getAttribute("locked");
		if (!s.equals("")) {
			request.setLocked(parseBoolean(s));
		}
		try {
			s = xmlElement.getAttribute("orientation");
			if (!s.equals("")) {
				request.setOrientation(Short.valueOf(s));
			}
		}
		catch (NumberFormatException exception11) {
			;
		}
		try {
			s = xmlElement.getAttribute("pattern");
			if (!s.equals("")) {
				request.setPattern(Short.valueOf(s));
			}
		}
		catch (NumberFormatException exception12) {
			;
		}
		try {
			s = xmlElement.getAttribute("pattern-bg");
			if (!s.equals("")) {
				request.setPatternBG(Integer.decode(s.toLowerCase()));
			}
		}
		catch (NumberFormatException exception13) {
			;
		}
		try {
			s = xmlElement.getAttribute("pattern-fg");
			if (!s.equals("")) {
				request.setPatternFG(Integer.decode(s.toLowerCase()));
			}
		}
		catch (NumberFormatException exception14) {
			;
		}
		s = xmlElement.getAttribute("valueFormat");
		if (!s.equals("")) {
			request.setValueFormat(s);
		}
		s = xmlElement.getAttribute("wrap");
		if (!s.equals("")) {
			request.setWordWrap(parseBoolean(s));
		}
	}
	/**
	 * Reads the root element's attributes as defaults for the whole range, then its leading
	 * conditionals and cell format.
	 */
	private void readRangeDefaults(DataRangeImpl dataRange, Element xmlElement)
			throws F1Exception {
		String s;
		try {
			s = xmlElement.getAttribute("column-width");
			if (!s.equals("")) {
				dataRange.setDefaultColumnWidth(Integer.valueOf(s));
			}
		}
		catch (NumberFormatException exception) {
			;
		}
		try {
			s = xmlElement.getAttribute("height");
			if (!s.equals("")) {
				// A plain height is taken in points and multiplied by 20 to get twips; for
				// example, "15" gives 300.
				dataRange.setDefaultRowHeight(Integer.valueOf(s).intValue()
						* 20);
			}
		}
		catch (NumberFormatException exception1) {
			;
		}
		try {
			s = xmlElement.getAttribute("height-centimeters");
			if (!s.equals("")) {
				// 0.3937 converts centimetres to inches, and 1440 converts inches to twips. For
				// example, "1" gives 566.928, which the int cast truncates to 566.
				dataRange
						.setDefaultRowHeight((int) (Double.valueOf(s)
								.doubleValue()
								* 0.3937
								* 1440.0));
			}
		}
		catch (NumberFormatException exception2) {
			;
		}
		try {
			s = xmlElement.getAttribute("height-inches");
			if (!s.equals("")) {
				dataRange.setDefaultRowHeight((int) (Double.valueOf(s)
						.doubleValue() * 1440.0));
			}
		}
		catch (NumberFormatException exception3) {
			;
		}
		// The height attributes are applied in the order points, centimetres, inches, twips, so if
		// several are present, the twips value is the last one set.
		try {
			s = xmlElement.getAttribute("height-twips");
			if (!s.equals("")) {
				dataRange.setDefaultRowHeight(Integer.valueOf(s));
			}
		}
		catch (NumberFormatException exception4) {
			;
		}
		dataRange.setRangeConditionalFormatUsed(readConditionalFormats(
				dataRange.getRangeConditionalFormats(), xmlElement));
		readCellFormat(dataRange.getRangeFormat(), xmlElement);
	}
	/**
	 * Applies a row element's attributes to the range's current row. It must follow startRow and
	 * mirrors readRangeDefaults for heights.
	 */
	private void readRowAttributes(DataRangeImpl dataRange, Element xmlElement)
			throws F1Exception {
		String s;
		try {
			s = xmlElement.getAttribute("height");
			if (!s.equals("")) {
				dataRange.setRowHeight(Integer.valueOf(s).intValue()
						* 20);
			}
		}
		catch (NumberFormatException exception) {
			;
		}
		try {
			s = xmlElement.getAttribute("height-centimeters");
			if (!s.equals("")) {
				dataRange
						.setRowHeight((int) (Double.valueOf(s).doubleValue()
								* 0.3937 * 1440.0));
			}
		}
		catch (NumberFormatException exception1) {
			;
		}
		try {
			s = xmlElement.getAttribute("height-inches");
			if (!s.equals("")) {
				// For example, "0.5" inches becomes 720 twips.
				dataRange
						.setRowHeight((int) (Double.valueOf(s).doubleValue() * 1440.0));
			}
		}
		catch (NumberFormatException exception2) {
			;
		}
		try {
			s = xmlElement.getAttribute("height-twips");
			if (!s.equals("")) {
				dataRange.setRowHeight(Integer.valueOf(s));
			}
		}
		catch (NumberFormatException exception3) {
			;
		}
		s = xmlElement.getAttribute("defined-name");
		if (!s.equals("")) {
			dataRange.updateRowName(s);
		}
		s = xmlElement.getAttribute("hidden");
		if (!s.equals("")) {
			dataRange.setRowHidden(parseBoolean(s));
		}
		try {
			s = xmlElement.getAttribute("outline");
			if (!s.equals("")) {
				dataRange.setRowOutlineLevel(Integer.valueOf(s));
			}
		}
		catch (NumberFormatException exception4) {
			;
		}
		dataRange.setRowConditionalFormatUsed(readConditionalFormats(dataRange
				.getRowConditionalFormats(), xmlElement));
		readCellFormat(dataRange.getRowFormat(), xmlElement);
	}
	/**
	 * Only the exact lowercase string "true" yields true; "TRUE", "yes" or "1" all give false.
	 */
	private boolean parseBoolean(String s) {
		boolean rc = false;
		if (s.equals("true")) {
			rc = true;
		}
		return rc;
	}
	/**
	 * compare given string to array of strings and return index of matching
	 * element
	 */
	private short findOptionIndex(String[] optionArray, String s,
			short highOption, short defaultOption) {
		// It scans indexes 0 through highOption inclusive, so highOption must be less than the
		// array length. The comparison is case-sensitive.
		short option = 0;
		for (option = 0; option <= highOption; ++option) {
			if (s.equals(optionArray[option])) {
				return option;
			}
		}
		return defaultOption;
	}
	/**
	 * reads the data range xml file and builds the data range accordingly
	 * 
	 * @param xmlDocument
	 *            DOM document containing the data range xml
	 * @param dataRange
	 *            data range to build
	 */
	public void readDocument(Document xmlDocument, DataRangeImpl dataRange)
			throws F1Exception {
		// Wraps the single range in a list so that one traversal handles both the single and the
		// multi-range case.
		ObjArrayList dataRanges = new ObjArrayList();
		dataRanges.add((Obj) dataRange);
		readDocumentRanges(xmlDocument, dataRanges);
	}
	/**
	 * reads the data range xml file and builds every data range in the given
	 * list from it
	 */
	public void readDocumentRanges(Document xmlDocument, ObjArrayList dataRanges)
			throws F1Exception {
		int count;
		// The backing array and size are read once, so the list must not change while the document
		// is being read.
		Obj[] objects = dataRanges.items;
		int size = dataRanges.size;
		// Every range first gets startRange and the root-level defaults before any row is visited.
		for (count = 0; count < size; count++) {
			((DataRangeImpl) objects[count]).startRange();
			readRangeDefaults(((DataRangeImpl) objects[count]), xmlDocument
					.getDocumentElement());
		}
		Node node = xmlDocument.getDocumentElement().getFirstChild();
		while (node != null) {
			// Only row elements are processed; text, comments and other elements directly under
			// the root are skipped.
			if ((node.getNodeType() == Node.ELEMENT_NODE)
					&& (node.getNodeName().equals("row"))) {
				for (count = 0; count < size; count++) {
					((DataRangeImpl) objects[count]).startRow();
					readRowAttributes(((DataRangeImpl) objects[count]),
							(Element) node);
				}
				Node rowNode = node.getFirstChild();
				while (rowNode != null) {
					if ((node.getNodeType() == Node.ELEMENT_NODE)
							&& rowNode.getNodeName().equals("cell")) {
						// The cell value is the first text child only, or an empty string when the
						// cell has no text child.
						String value = "";
						NodeList cellList = ((Element) rowNode).getChildNodes();
						// Cell attributes are applied to every range before any of them receives
						// its value through setCell.
						for (count = 0; count < size; count++) {
							((DataRangeImpl) objects[count]).startCell();
							readRangeAttributes(((DataRangeImpl) objects[count]),
									(Element) rowNode);
						}
						for (int j = 0; j < cellList.getLength(); j++) {
							if (cellList.item(j).getNodeType() == Node.TEXT_NODE) {
								value = cellList.item(j).getNodeValue();
								break;
							}
						}
						// setCell runs on all ranges before endCell runs on any of them, keeping
						// the ranges in step.
						for (count = 0; count < size; count++) {
							((DataRangeImpl) objects[count]).setCell(value);
						}
						for (count = 0; count < size; count++) {
							((DataRangeImpl) objects[count]).endCell();
						}
					}
					// Advancing before the next test means non-cell children of a row are passed
					// over without any call on the ranges.
					rowNode = rowNode.getNextSibling();
				}
				for (count = 0; count < size; count++) {
					((DataRangeImpl) objects[count]).endRow();
				}
			}
			node = node.getNextSibling();
		}
		// Each range is closed only after all rows have been processed.
		for (count = 0; count < size; count++) {
			((DataRangeImpl) objects[count]).endRange();
		}
	}
	/**
	 * Fills one conditional-format slot from a conditional element, whose own formatting
	 * attributes form the highlight format.
	 */
	private void applyConditionalFormat(ConditionalFormat[] format,
			Element xmlElement, int conditionIndex, short cfType,
			short cfOperator, String formula1, String formula2)
			throws F1Exception {
		CellFormat newFormat;
		newFormat = format[conditionIndex].getCellFormat();
		// The slot's format is reset before reading, so settings from an earlier use of the slot
		// do not carry over.
		newFormat.init();
		readCellFormat(newFormat, xmlElement);
		format[conditionIndex].setType(cfType);
		format[conditionIndex].setOperator(cfOperator);
		// Both formulas are set with the offsets 0, 0. formula2 is set only for the two-bound
		// operators.
		format[conditionIndex].setFormula1(formula1, 0, 0);
		if (formula2 != null) {
			format[conditionIndex].setFormula2(formula2, 0, 0);
		}
		format[conditionIndex].setCellFormat(newFormat);
	}
}
