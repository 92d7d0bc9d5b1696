/*
 * Formula token for a single cell, either on one sheet or repeated across a run of sheets. The row
 * and column each carry a relative flag. evaluate, skip and render shift relative parts by an
 * offset from their context and mask them. evaluate then pushes a cell value, a cell reference or
 * a one-cell 3D reference. skip visits the cell through the relocator, and render writes the
 * column label and the row with '$' before absolute parts. The book and sheet span come from the
 * inherited NameRef.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.ColumnLabelWriter;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.SheetImpl;
import com.elrevia.util.CharBuffer;

public class CellRefToken extends SheetRefBase
{
    /**
     * The position is zero-based and col is truncated to short on every set. Each flag says
     * whether that coordinate is an offset from the current position.
     */
    public boolean colRelative;
    public boolean rowRelative;
    public boolean isValueClass;
    public short   col;
    public int     row;

    public CellRefToken(NameRef ref, int curRow, int curCol, boolean rowRel, boolean colRel, short tokenType, int flags)
    {
        super(ref, tokenType, flags);
        row = curRow;
        col = (short)curCol;
        rowRelative = rowRel;
        colRelative = colRel;
        // Set when the bits of type under mask 0x60 equal 0x40. On a single sheet it decides
        // whether the cell is evaluated or left as a reference.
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
        // Position and flags carry over unchanged and only the sheet reference is remapped; index
        // is passed back as the flags argument.
        return new CellRefToken(resolveRef(ctx), row, col, rowRelative, colRelative, (short)type, index);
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
            CellRefToken otherCell = (CellRefToken)other;
            if ((row == otherCell.row) && (col == otherCell.col) && (rowRelative == otherCell.rowRelative)
                    && (colRelative == otherCell.colRelative))
                return true;
            return false;
        }
    }

    @Override
    public FormulaToken evaluate(EvalContext calculation)
    {
        // Relative parts are added to the context position and masked, so they wrap: a relative
        // row of 0x3FFFFFFF plus 10 gives 0x40000009 & 0x3FFFFFFF = 9.
        int refRow = rowRelative ? row + calculation.col & 0x3FFFFFFF : row;

        int refCol = colRelative ? col + calculation.row & 0x7FFF : col;

        short firstSheet = ref.firstSheet;
        short lastSheet = ref.lastSheet;
        BookImpl book = ref.book.book;

        /*
         * Push a result slot onto the evaluation stack.
         */
        Operand result = calculation.top = calculation.top.next;

        // The slot is pushed before this check, so an error still leaves exactly one value on the
        // stack.
        if (book != null && firstSheet >= 0 && lastSheet >= 0)
        {
            // For a sheet span, both corners of the 3D reference are the same cell, which gives
            // one cell per sheet.
            if (firstSheet == lastSheet)
            {
                SheetImpl sheet = book.sheets[firstSheet];

                // Value-class tokens point the slot at the cell and then have it evaluate itself
                // in the context; the others leave it as a cell reference.
                if (isValueClass)
                {
                    result.setCell(sheet, refRow, refCol);
                    result.evaluate(calculation);
                }
                else
                {
                    result.setCell(sheet, refRow, refCol);
                }
            }
            else
            {
                /*
                 * We are in a 3D situation.
                 */
                result.setRef3D(book, firstSheet, refRow, refCol, lastSheet, refRow, refCol);
            }
        }
        else
        {
            /*
             * The book is missing or the sheet range is invalid.
             */
            result.setError((short)4);
        }

        // Returns the next token in the chain; the value stays on the stack.
        return next;
    }

    @Override
    public void accept(CalcEngine engine)
    {
        engine.adjustRefs(this);
    }

    @Override
    int getCol1()
    {
        return col;
    }

    @Override
    NameRef getRefObject()
    {
        return ref;
    }

    /**
     * Returns 128 when both coordinates are relative, 64 when neither is, and 192 for one of each.
     */
    public short getPtgClass()
    {
        if (rowRelative & colRelative)
        {
            return 128;
        }
        if (!(rowRelative | colRelative))
        {
            return 64;
        }
        return 192;
    }

    @Override
    int getRow1()
    {
        return row;
    }

    /**
     * @return an integer combining the base hash code with the row and the
     *         column.
     */
    public int hashCode()
    {
        return ((super.hashCode() * 31 + row) * 31 + col);
    }

    @Override
    boolean isCol1Relative()
    {
        return colRelative;
    }

    @Override
    boolean isRow1Relative()
    {
        return rowRelative;
    }

    @Override
    public void skip(Relocator relocator)
    {
        // Uses the same offset arithmetic as evaluate, but with the relocator's row and col.
        int refRow = rowRelative ? row + relocator.row & 0x3FFFFFFF : row;

        int refCol = colRelative ? col + relocator.col & 0x7FFF : col;

        short firstSheet = ref.firstSheet;
        short lastSheet = ref.lastSheet;
        BookImpl book = ref.book.book;

        // A single sheet goes to visitSheetCell. A span goes to visitRangeInBook as a one-cell
        // range with isValueClass. An unusable book or span only moves the iterator on.
        if (book != null && firstSheet >= 0 && lastSheet >= 0)
        {
            if (firstSheet == lastSheet)
            {
                relocator.visitSheetCell(book.sheets[firstSheet], refRow, refCol);
                return;
            }
            /*
             * We are in a 3D situation.
             */
            relocator.visitRangeInBook(book, firstSheet, refRow, refCol, lastSheet, refRow, refCol, isValueClass);
            return;
        }
        /*
         * The book is missing or the sheet range is invalid.
         */
        relocator.iter = ((FormulaToken)relocator.iter).next;
    }

    @Override
    void setCol1(int refCol)
    {
        col = (short)refCol;
    }

    @Override
    void setRef(NameRef refBookmark)
    {
        ref = refBookmark;
    }

    @Override
    public void setType(short newType)
    {
        super.setType(newType);
        // Recomputed because isValueClass is cached from type and would go stale after a class
        // change.
        isValueClass = (type & 0x60) == 0x40;
    }

    @Override
    void setRow1(int refRow)
    {
        row = refRow;
    }

    public void render(FormulaText racker)
    {
        super.render(racker);

        // Display offsets come from the renderer's flags field for rows and its depth field for
        // columns, masked as in evaluate.
        int refRow = rowRelative ? row + racker.flags & 0x3FFFFFFF : row;
        int refCol = colRelative ? col + racker.depth & 0x7FFF : col;

        boolean absR1 = !rowRelative;
        boolean absC1 = !colRelative;

        CharBuffer text = racker.buffers[racker.bufferIndex];

        // Placement example: with colRelative true and rowRelative false, stored row 4 renders as
        // the column label followed by $5.
        if (absC1)
        {
            text.append3('$');
        }
        ColumnLabelWriter.writeLabel(refCol, text);

        if (absR1)
        {
            text.append3('$');
        }
        // Adding 1 turns the zero-based row into its displayed number.
        text.appendInt(refRow + 1);
    }

    public void write(BiffWriter writer)
    {
        super.write(writer);
        // The writer receives the cell, both flags, a code of -3 inside an array context or -15
        // otherwise, and the token code 60.
        writer.setRef(row, col, rowRelative, colRelative, writer.arrayContext ? -3 : -15, (short)60);
    }
}
