/*
 * Formula token for a rectangular cell area, either on one sheet or spanning a run of sheets. Each
 * corner has its own row and column relative flags. evaluate, skip and render all shift relative
 * coordinates by an offset from their context and mask them. evaluate then pushes an evaluated
 * range, an area or a 3D reference onto the stack. skip hands the area to a relocator, and render
 * writes two corners joined by ':' with '$' before each absolute part. The book and sheet span
 * come from the inherited NameRef, so copy and setRef decide which workbook the area points into.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.ColumnLabelWriter;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.SheetImpl;
import com.elrevia.util.CharBuffer;

public class AreaRefToken extends SheetRefBase
{
    /**
     * Corner 1 and corner 2 of the area, stored zero-based (render adds 1 to rows). Columns are
     * cast to short on every set.
     */
    public boolean colRelative1;
    public boolean colRelative2;
    public boolean rowRelative1;
    public boolean rowRelative2;
    public boolean isValueClass;
    public short   col1;
    public short   col2;
    public int     row1;
    public int     row2;

    public AreaRefToken(NameRef ref, int curRow1, int curCol1, int curRow2, int curCol2, boolean rowRel1,
                        boolean colRel1, boolean rowRel2, boolean colRel2, short tokenType, int flags)
    {
        super(ref, tokenType, flags);
        row1 = curRow1;
        col1 = (short)curCol1;
        row2 = curRow2;
        col2 = (short)curCol2;
        rowRelative1 = rowRel1;
        colRelative1 = colRel1;
        rowRelative2 = rowRel2;
        colRelative2 = colRel2;
        // Set when the bits of type under mask 0x60 equal 0x40. For a single sheet, evaluate uses
        // it to choose between reading the range's values and pushing the area itself.
        isValueClass = (type & 0x60) == 0x40;
    }

    /**
     * Duplicate this token with the sheet reference resolved for the given
     * copy context.
     * 
     * @see SheetRefBase
     */
    public FormulaToken copy(CopyContext ctx)
    {
        // Corners and flags carry over unchanged and only the sheet reference is remapped; index
        // is passed back as the flags argument.
        return new AreaRefToken(resolveRef(ctx), row1, col1, row2, col2, rowRelative1, colRelative1, rowRelative2,
                                colRelative2, (short)type, index);
    }

    /**
     * @return {@code true} iff the tokens have the same values and both
     *         relative flags.
     */
    public boolean sameAs(FormulaToken other)
    {
        if (!super.sameAs(other))
        {
            return false;
        }
        else
        {
            AreaRefToken otherArea = (AreaRefToken)other;
            if ((row1 == otherArea.row1) && (col1 == otherArea.col1) && (row2 == otherArea.row2)
                    && (col2 == otherArea.col2) && (rowRelative1 == otherArea.rowRelative1)
                    && (colRelative1 == otherArea.colRelative1) && (rowRelative2 == otherArea.rowRelative2)
                    && (colRelative2 == otherArea.colRelative2))
                return true;
            return false;
        }
    }

    public FormulaToken evaluate(EvalContext calculation)
    {
        // Relative parts are added to the context position and masked, so they wrap instead of
        // overflowing. A relative column of 0x7FFF plus 5 gives 0x8004 & 0x7FFF = 4, and 32767
        // plus 1 gives 0.
        int refRow1 = rowRelative1 ? row1 + calculation.col & 0x3FFFFFFF : row1;
        int refCol1 = colRelative1 ? col1 + calculation.row & 0x7FFF : col1;
        int refRow2 = rowRelative2 ? row2 + calculation.col & 0x3FFFFFFF : row2;
        int refCol2 = colRelative2 ? col2 + calculation.row & 0x7FFF : col2;

        // Negative sheet indexes, like a null book, are routed to the error branch below.
        short firstSheet = ref.firstSheet;
        short lastSheet = ref.lastSheet;
        BookImpl book = ref.book.book;

        /*
         * Push a result slot onto the evaluation stack.
         */
        Operand result = calculation.top = calculation.top.next;

        // The result slot is claimed before this check, so every path, the error included, leaves
        // exactly one new value on the stack.
        if (book != null && firstSheet >= 0 && lastSheet >= 0)
        {
            if (firstSheet == lastSheet)
            {
                SheetImpl sheet = book.sheets[firstSheet];

                // Value-class tokens read the cells through evalSheetRange; the others leave the
                // area itself as the result. A sheet span always becomes a 3D reference, whatever
                // the class.
                if (isValueClass)
                {
                    calculation.evalSheetRange(sheet, refRow1, refCol1, refRow2, refCol2, result);
                }
                else
                {
                    result.setRange(sheet, refRow1, refCol1, refRow2, refCol2);
                }
            }
            else
            {
                /*
                 * We are in a 3D situation.
                 */
                result.setRef3D(book, firstSheet, refRow1, refCol1, lastSheet, refRow2, refCol2);
            }
        }
        else
        {
            /*
             * The book is missing or the sheet range is invalid.
             */
            result.setError((short)4);
        }

        // Returns the next token in the chain rather than a value; the value stays on the stack.
        return next;
    }

    public void accept(CalcEngine engine)
    {
        engine.adjustRefs(this);
    }

    int getCol1()
    {
        return col1;
    }

    int getCol2()
    {
        return col2;
    }

    NameRef getRefObject()
    {
        return ref;
    }

    /**
     * Returns 128 when all four coordinates are relative, 64 when none is, and 192 for any mix,
     * such as an absolute first corner with a relative second.
     */
    public short getPtgClass()
    {
        if (rowRelative1 & colRelative1 & rowRelative2 & colRelative2)
        {
            return 128;
        }
        if (!(rowRelative1 | colRelative1 | rowRelative2 | colRelative2))
        {
            return 64;
        }
        return 192;
    }

    int getRow1()
    {
        return row1;
    }

    int getRow2()
    {
        return row2;
    }

    /**
     * @return an integer combining the base hash code with both corners of
     *         the area.
     */
    public int hashCode()
    {
        // The relative flags are not mixed in, so tokens that differ only in them share a hash;
        // sameAs still tells them apart.
        return (((super.hashCode() * 31 + row1) * 31 + col1) * 31 + row2) * 31 + col2;
    }

    boolean isCol1Relative()
    {
        return colRelative1;
    }

    boolean isCol2Relative()
    {
        return colRelative2;
    }

    boolean isRow1Relative()
    {
        return rowRelative1;
    }

    boolean isRow2Relative()
    {
        return rowRelative2;
    }

    /**
     * Uses the same offset arithmetic as evaluate, but with the relocator's row and col, and
     * passes the whole sheet span and isValueClass to visitRangeInBook.
     */
    public void skip(Relocator relocator)
    {
        int refRow1 = rowRelative1 ? row1 + relocator.row & 0x3FFFFFFF : row1;
        int refCol1 = colRelative1 ? col1 + relocator.col & 0x7FFF : col1;
        int refRow2 = rowRelative2 ? row2 + relocator.row & 0x3FFFFFFF : row2;
        int refCol2 = colRelative2 ? col2 + relocator.col & 0x7FFF : col2;

        short firstSheet = ref.firstSheet;
        short lastSheet = ref.lastSheet;
        BookImpl book = ref.book.book;

        // If the book or sheet span is unusable, nothing is visited and the relocator's iterator
        // is moved on to this token's successor.
        if (book != null && firstSheet >= 0 && lastSheet >= 0)
        {
            relocator.visitRangeInBook(book, firstSheet, refRow1, refCol1, lastSheet, refRow2, refCol2, isValueClass);
        }
        else
        {
            /*
             * The book is missing or the sheet range is invalid.
             */
            relocator.iter = ((FormulaToken)relocator.iter).next;
        }
    }

    /**
     * These setters store raw values without applying any relative offset; setCol1 truncates to
     * short just as the constructor does.
     */
    void setCol1(int refCol1)
    {
        col1 = (short)refCol1;
    }

    void setCol2(int refCol2)
    {
        col2 = (short)refCol2;
    }

    void setRef(NameRef refBookmark)
    {
        ref = refBookmark;
    }

    public void setType(short newType)
    {
        super.setType(newType);
        // Recomputed because isValueClass is cached from type and would go stale after a class
        // change.
        isValueClass = (type & 0x60) == 0x40;
    }

    void setRow1(int refRow1)
    {
        row1 = refRow1;
    }

    void setRow2(int refRow2)
    {
        row2 = refRow2;
    }

    public void render(FormulaText racker)
    {
        super.render(racker);

        // Display offsets come from the renderer's flags field for rows and its depth field for
        // columns, masked as in evaluate.
        int refRow1 = rowRelative1 ? row1 + racker.flags & 0x3FFFFFFF : row1;
        int refCol1 = colRelative1 ? col1 + racker.depth & 0x7FFF : col1;
        int refRow2 = rowRelative2 ? row2 + racker.flags & 0x3FFFFFFF : row2;
        int refCol2 = colRelative2 ? col2 + racker.depth & 0x7FFF : col2;

        CharBuffer text = racker.buffers[racker.bufferIndex];

        // Each absolute part is preceded by '$'. For example, an absolute column with a relative
        // row marks only the column label.
        boolean absR1 = !rowRelative1;
        if (!colRelative1)
        {
            text.append3('$');
        }
        ColumnLabelWriter.writeLabel(refCol1, text);

        if (absR1)
        {
            text.append3('$');
        }
        // Rows are stored zero-based, so stored row 0 is shown as 1.
        text.appendInt(refRow1 + 1);

        text.append3(':');

        boolean absR2 = !rowRelative2;
        if (!colRelative2)
        {
            text.append3('$');
        }
        ColumnLabelWriter.writeLabel(refCol2, text);

        if (absR2)
        {
            text.append3('$');
        }
        text.appendInt(refRow2 + 1);
    }

    public void write(BiffWriter writer)
    {
        super.write(writer);
        // The writer receives both corners, all four flags, a code of -3 inside an array context
        // or -15 otherwise, and the token code 61.
        writer.setRef3D(row1, col1, row2, col2, rowRelative1, colRelative1, rowRelative2, colRelative2,
            writer.arrayContext ? -3 : -15, (short)61);
    }
}
