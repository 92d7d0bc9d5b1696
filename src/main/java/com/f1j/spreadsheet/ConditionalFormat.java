package com.f1j.spreadsheet;

import com.elrevia.paint.CellBorder;
import com.elrevia.paint.GridMetrics;
import com.elrevia.paint.Font2;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.ListEntry;
import com.elrevia.util.Obj;
import com.elrevia.util.FormatSample;

/** ConditionalFormat object encapsulates the data required to set up conditional (cell format)
 * conditions for a range of cells.<p>
 *
 */

public class ConditionalFormat extends Obj
{
    public static final short eTypeNone = 0;
    public static final short eTypeCell = 1;
    public static final short eTypeFormula = 2;
    public static final short eOperatorNone = 0;
    public static final short eOperatorBetween = 1;
    public static final short eOperatorNotBetween = 2;
    public static final short eOperatorEqual = 3;
    public static final short eOperatorNotEqual = 4;
    public static final short eOperatorGreaterThan = 5;
    public static final short eOperatorLessThan = 6;
    public static final short eOperatorGreaterThanOrEqual = 7;
    public static final short eOperatorLessThanOrEqual = 8;

    short type;
    short operator;
    public SheetView m_formula1;
    public SheetView m_formula2;
    boolean fontSet;
    boolean fontStyleSet;
    boolean fontItalic;
    boolean fontBold;
    boolean strikeoutSet;
    boolean fontStrikeout;
    boolean underlineSet;
    short fontUnderline;
    boolean fontColorSet;
    int fontColorIndex;
    boolean borderSet;
    CellBorder border;
    boolean patternSet;
    byte pattern;
    byte patternFGIndex;
    byte patternBGIndex;

    transient SheetImpl sheet;
    transient FormatSample cachedValue;
    transient FormatSample cachedValue2;

    /** Constructs a Format Condition
     */

    public ConditionalFormat(Sheet sheet)
    {
        border = new CellBorder();
        this.sheet = (SheetImpl)sheet;
        // New conditions start as a cell comparison (type 1) with the between operator (1).
        type = 1;
        operator = 1;
    }

    ConditionalFormat(SheetImpl sheet)
    {
        border = new CellBorder();
        this.sheet = sheet;
        type = 1;
        operator = 1;
    }

    void applyToFormat(CellFormat2 format)
    {
        if(fontSet)
        {
            // The font is cloned before any change, so the font object the format held before is
            // not modified.
            format.font = (Font2)format.font.clone(BookImpl.sharedCopyContext);
            if(fontStyleSet)
            {
                format.font.bold = fontBold;
                format.font.italic = fontItalic;
            }
            if(strikeoutSet)
                format.font.strikeout = fontStrikeout;
            if(underlineSet)
                format.font.underline = fontUnderline != 0;
            if(fontColorSet)
                format.font.color = fontColorIndex;
        }
        if(borderSet)
            format.lineStyles = border;
        if(patternSet)
        {
            format.patternIndex = (byte) pattern;
            format.foreColor = (byte) patternFGIndex;
            format.backColor = (byte) patternBGIndex;
        }
    }

    /** clone a format condition.
        * @param ci to hold the information for the clone
     *  @return a copy of the object.
     */

    public Obj clone(CopyInfo ci)
    {
        // When copying into a new book, the copy is tied to the target sheet; otherwise it keeps
        // the source sheet.
        boolean newbook = ((CopyContext)ci).isSameBook();
        ConditionalFormat conditionalformat = new ConditionalFormat(newbook ? ((CopyContext)ci).fromSheet : sheet);
        conditionalformat.copy(this, ci);
        return conditionalformat;
    }

    /** copy a format condition object.
        * @param source format condition to copy.
        * @param ci to hold the information for the copy
     */

    public void copy(Obj source, CopyInfo ci)
    {
        ConditionalFormat conditionalformat = (ConditionalFormat)source;
        CopyContext copyinfo = (CopyContext)ci;
        type = conditionalformat.type;
        operator = conditionalformat.operator;
        // Formulas are copied through the CopyContext rather than shared, so the copy gets its
        // own token objects.
        m_formula1 = conditionalformat.m_formula1 == null ? null : conditionalformat.m_formula1.copyFor(copyinfo);
        m_formula2 = conditionalformat.m_formula2 == null ? null : conditionalformat.m_formula2.copyFor(copyinfo);
        fontSet = conditionalformat.fontSet;
        fontStyleSet = conditionalformat.fontStyleSet;
        fontItalic = conditionalformat.fontItalic;
        fontBold = conditionalformat.fontBold;
        strikeoutSet = conditionalformat.strikeoutSet;
        fontStrikeout = conditionalformat.fontStrikeout;
        underlineSet = conditionalformat.underlineSet;
        fontUnderline = conditionalformat.fontUnderline;
        fontColorSet = conditionalformat.fontColorSet;
        fontColorIndex = conditionalformat.fontColorIndex;
        borderSet = conditionalformat.borderSet;
        // The border is copied into this object's own CellBorder, not shared with the source.
        border.copyFrom(conditionalformat.border);
        patternSet = conditionalformat.patternSet;
        pattern = conditionalformat.pattern;
        patternFGIndex = conditionalformat.patternFGIndex;
        patternBGIndex = conditionalformat.patternBGIndex;
    }

    boolean sameAs(ConditionalFormat format)
    {
        // Formulas are compared by reference, so two conditions with equal but separate token
        // objects are not the same.
        if(type == format.type && operator == format.operator && m_formula1 == format.m_formula1 && m_formula2 == format.m_formula2 && fontSet == format.fontSet && fontStyleSet == format.fontStyleSet && fontItalic == format.fontItalic && fontBold == format.fontBold && strikeoutSet == format.strikeoutSet && fontStrikeout == format.fontStrikeout && underlineSet == format.underlineSet && fontUnderline == format.fontUnderline && fontColorSet == format.fontColorSet && fontColorIndex == format.fontColorIndex && borderSet == format.borderSet && border.sameAs(format.border) && patternSet == format.patternSet && pattern == format.pattern && patternFGIndex == format.patternFGIndex && patternBGIndex == format.patternBGIndex)
            return true;
        else
            return false;
    }

    /** returns the cell format information for the format condition..
     *  @return the cell format information.
     */

    public CellFormat getCellFormat()
    {
        GridMetrics palette = sheet.book.getPalette();
        CellFormat cellformat = new CellFormat(sheet.book);
        try
        {
            // Flags 2, 3, 4, 5, 6, 13, 14 and 15 are always set, so every attribute is reported,
            // including ones this condition never set.
            cellformat.markDefined((short)2, true);
            cellformat.markDefined((short)3, true);
            cellformat.markDefined((short)5, true);
            cellformat.markDefined((short)4, true);
            cellformat.markDefined((short)6, true);
            cellformat.markDefined((short)13, true);
            cellformat.markDefined((short)14, true);
            cellformat.markDefined((short)15, true);
            if(fontStyleSet)
            {
                cellformat.setFontItalic(fontItalic);
                cellformat.setFontBold(fontBold);
            }
            if(strikeoutSet)
                cellformat.setFontStrikeout(fontStrikeout);
            if(underlineSet)
                cellformat.setFontUnderline(fontUnderline != 0);
            if(fontColorSet)
                cellformat.setFontColorIndex(fontColorIndex);
            if(borderSet)
            {
                cellformat.setTopBorder((short)border.topStyle);
                // Each assignment stores the palette index in the cellformat field, and the result
                // is then passed to getColor.
                cellformat.setTopBorderColor(palette.getColor(cellformat.topBorderColorIndex = border.topColor));
                cellformat.setLeftBorder((short)border.leftStyle);
                cellformat.setLeftBorderColor(palette.getColor(cellformat.leftBorderColorIndex = border.leftColor));
                cellformat.setBottomBorder((short)border.bottomStyle);
                cellformat.setBottomBorderColor(palette.getColor(cellformat.bottomBorderColorIndex = border.bottomColor));
                cellformat.setRightBorder((short)border.rightStyle);
                cellformat.setRightBorderColor(palette.getColor(cellformat.rightBorderColorIndex = border.rightColor));
            }
            if(patternSet)
            {
                cellformat.setPattern(pattern);
                cellformat.setPatternFGIndex(patternFGIndex);
                cellformat.setPatternBGIndex(patternBGIndex);
            }
            cellformat.indexes2Values();
        }
        catch(Throwable t)
        {
            // On any failure, the partly filled format is returned instead of throwing.
            return cellformat;
        }

        return cellformat;
    }

    /** returns the first formula for the format condition..
     * @param row of the cell where the formula is to be set.
     * @param col of the cell where the formula is to be set.
     *  @return the cell formula, or null if not set.
     */

    public String getFormula1(int row, int col)
    {
        if(m_formula1 != null)
            return sheet.book.calcEngine().unparse(m_formula1, sheet.book, sheet, row, col, sheet.book.getGroup().getFormatInfo(0x20000000)).toString();
        else
            return null;
    }

    /** returns the second formula for the format condition..
     * @param row of the cell where the formula is to be set.
     * @param col of the cell where the formula is to be set.
     *  @return the cell formula, or null if not set.
     */

    public String getFormula2(int row, int col)
    {
        if(m_formula2 != null)
            return sheet.book.calcEngine().unparse(m_formula2, sheet.book, sheet, row, col, sheet.book.getGroup().getFormatInfo(0x20000000)).toString();
        else
            return null;
    }

    /** returns the operator type only valid for comparison formats.
      *  @return the format condition type.
     */

    public short getOperator()
    {
        return operator;
    }

    /** returns the type of the format. Cell or formula.
      *  @return the format condition type.
     */

    public short getType()
    {
        return type;
    }

    /** return true if the object is empty.
     *  @return true if the format condition is empty.
     */

    public boolean isEmpty()
    {
        // && binds tighter than ||, so the result is true when both formulas are null or when no
        // font, border or pattern is set.
        return m_formula1 == null && m_formula2 == null || (fontSet | borderSet | patternSet) == false;
    }

    /** determine whether a conditional format is triggered
     *  @param cell the cell to be tested
     *	@param row row in which the cell is found
     *	@param col column in which the cell is found
     *  @return whether the condition is met
     */
    boolean matches(Cell cell, int row, int col)
    {
        boolean result=false;
        CalcEngine cei=sheet.book.cache.getCalcEngine();
        if(cei!=null)
        {
            if(cachedValue==null)
            {
                // The value holders are taken from the engine once and reused for every later
                // match, so this is not safe for concurrent calls.
                cachedValue=(FormatSample)cei.getValue();
            }
            if(m_formula1!=null)
            {
                ((Operand)cachedValue).assign(cei.evaluate(m_formula1,sheet,row,col,true));
            }

            switch(type)
            {
                case 1: //FORMAT_CONDITION_CELL:
                {
                    // A null cell never matches in a cell-type condition.
                    if(cell!=null)
                        {
                        int cmp=cell.compare(cachedValue);
                        switch(operator)
                        {
                        case 1: // FORMAT_OPERATOR_BETWEEN:
                        case 2: // FORMAT_OPERATOR_NOT_BETWEEN:
                            {
                                if(cachedValue2==null)
                                    {
                                    cachedValue2=(FormatSample)cei.getValue();
                                }
                                if(m_formula2!=null)
                                    {
                                    ((Operand)cachedValue2).assign(cei.evaluate(m_formula2,sheet,row,col,true));
                                }
                                int cmp2=cell.compare(cachedValue2);
                                // Either order of bounds is accepted. For example, with bounds 10
                                // and 1, a cell value of 5 gives cmp>0 and cmp2<0, so it counts as
                                // between.
                                result=(cmp>=0 && cmp2<=0 ) || (cmp2>=0 && cmp<=0);
                                if(operator==eOperatorNotBetween)
                                {
                                    result=!result;
                                }
                            }
                            break;

                        case 3: // FORMAT_OPERATOR_EQUAL:
                            result=(cmp==0);
                            break;

                        case 4: // FORMAT_OPERATOR_NOT_EQUAL:
                            result=(cmp!=0);
                            break;

                        case 5: // FORMAT_OPERATOR_GREATER_THAN:
                            result=(cmp>0);
                            break;

                        case 6: // FORMAT_OPERATOR_LESS_THAN:
                            result=(cmp<0);
                            break;

                        case 7: // FORMAT_OPERATOR_GREATER_THAN_OR_EQUAL:
                            result=(cmp>=0);
                            break;

                        case 8: // FORMAT_OPERATOR_LESS_THAN_OR_EQUAL:
                            result=(cmp<=0);
                            break;
                        }
                    }
                }
                break;

                case 2: //FORMAT_CONDITION_FORMULA
                {
                    // A formula-type condition ignores the cell and uses only the truth of the
                    // first formula's value.
                    result=cachedValue.isTrue(sheet.book.getGroup());
                }
                break;

                case 0: //FORMAT_CONDITION_NONE:
                    default:
                    break;
            }
        }
        return result;
    }

    /** set the cell format information for the format condition. Only the attributes
     * marked as set in the supplied cellFormat object are taken over.
     * @param cellformat the format of the condition.
     * @exception F1Exception
     */

    public void setCellFormat(CellFormat cellformat)
        throws F1Exception
    {
        // values2Indexes runs first, so the index getters below return current values.
        cellformat.values2Indexes();
        if(cellformat.isFontUsed())
        {
            // These are assignments inside the if; fontStyleSet records whether either bold (flag
            // 2) or italic (flag 3) was set.
            if(fontStyleSet = cellformat.isDefined((short)2) | cellformat.isDefined((short)3))
            {
                // A style counts as on only when its flag is set as well, so an unflagged style
                // becomes false.
                fontItalic = cellformat.isFontItalic() && cellformat.isDefined((short)3);
                fontBold = cellformat.isFontBold() && cellformat.isDefined((short)2);
            }
            if(strikeoutSet = cellformat.isDefined((short)5))
                fontStrikeout = cellformat.isFontStrikeout();
            if(underlineSet = cellformat.isDefined((short)4))
                fontUnderline = (short)(cellformat.isFontUnderline() ? 1 : 0);
            if(fontColorSet = cellformat.isDefined((short)6))
                fontColorIndex = cellformat.getFontColorIndex();
            fontSet = fontStyleSet | strikeoutSet | underlineSet | fontColorSet;
        }
        if(cellformat.bordersChanged)
            if(borderSet = cellformat.leftBorderDefined & cellformat.leftBorderColorDefined & cellformat.topBorderDefined & cellformat.topBorderColorDefined & cellformat.rightBorderDefined & cellformat.rightBorderColorDefined & cellformat.bottomBorderDefined & cellformat.bottomBorderColorDefined)
                border.set(cellformat.leftBorder, cellformat.topBorder, cellformat.rightBorder, cellformat.bottomBorder, cellformat.leftBorderColorIndex, cellformat.topBorderColorIndex, cellformat.rightBorderColorIndex, cellformat.bottomBorderColorIndex);
        // patternSet is always reset, so a format with no pattern flags clears an earlier pattern.
        // Font fields are left alone when the format has no font info.
        patternSet = false;
        if(cellformat.isPatternUsed())
        {
            if(cellformat.isDefined((short)13))
            {
                pattern = (byte)cellformat.getPattern();
                patternSet = true;
            }
            if(cellformat.isDefined((short)14))
            {
                patternFGIndex = (byte)cellformat.getPatternFGIndex();
                patternSet = true;
            }
            if(cellformat.isDefined((short)15))
            {
                patternBGIndex = (byte)cellformat.getPatternBGIndex();
                patternSet = true;
            }
        }
    }

    /** sets the first formula for the format condition..
     * @param formula A standard spreadsheet formula, or null to clear it.
     * @param row of the cell where the formula is to be set.
     * @param col of the cell where the formula is to be set.
     * @exception F1Exception, this will wrap parse errors
     */
    public void setFormula1(String formula, int row, int col)
        throws F1Exception
    {
        // The book lock is held during parsing and is always released, even when parsing throws.
        sheet.book.getLock();
        try
        {
            // Passing null clears the formula; a parse failure leaves the old formula unchanged.
            m_formula1 = formula == null ? null : sheet.book.cache.getCalcEngine().parse(formula, sheet.book, sheet, row, col, 1, sheet.book.getGroup().getFormatInfo(0x20000000));
        }
        finally
        {
            sheet.book.releaseLock();
        }
    }

    /** sets the second formula for the format condition..
     * @param formula A standard spreadsheet formula, or null to clear it.
     * @param row of the cell where the formula is to be set.
     * @param col of the cell where the formula is to be set.
     * @exception F1Exception, this will wrap parse errors
     */

    public void setFormula2(String formula, int row, int col)
        throws F1Exception
    {
        sheet.book.getLock();
        try
        {
            // Passing null clears the formula; a parse failure leaves the old formula unchanged.
            m_formula2 = formula == null ? null : sheet.book.cache.getCalcEngine().parse(formula, sheet.book, sheet, row, col, 1, sheet.book.getGroup().getFormatInfo(0x20000000));
        }
        finally
        {
            sheet.book.releaseLock();
        }
    }

    public void setFormulasAsUsed()
    {
        if(m_formula1 != null)
            ((ListEntry) m_formula1).updateMoved();
        if(m_formula2 != null)
            ((ListEntry) m_formula2).updateMoved();
    }

    /** sets the operator type only valid for comparison formats.
     *  @param type the format condition operator.
     */
    public void setOperator(short type)
    {
        // The value is not checked; codes outside 1 to 8 make matches return false for cell
        // conditions.
        operator = type;
    }

    /** sets the type of the format. Cell or formula.
     *  @param type the format condition type.
     */
    public void setType(short type)
    {
        // The value is not checked; any type other than 1 or 2 makes matches always return false.
        this.type = type;
    }

    /** returns a string representation of this object.
     *  @return a string representation of this object.
     */
    public String toString()
    {
        return super.toString();
    }
}
