/*
 * Formula token that carries an inline constant grid. Evaluating pushes a copy of the grid onto
 * the stack. Rendering writes the grid in braces using the renderer's column and row separators.
 * Writing emits a token byte and padding to the main writer and sends the grid contents to a
 * secondary writer attached to it.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.CellGrid;
import com.elrevia.util.CharBuffer;
import com.elrevia.util.TextBuffer;
import com.elrevia.util.FormatSample;

public class ArrayToken extends FormulaToken
{
    public CellGrid elements;

    /**
     * With duplicate set, the token gets its own CellGrid filled by copyFrom; otherwise it keeps
     * the caller's grid object, so outside edits show through.
     */
    public ArrayToken(CellGrid array, boolean duplicate, short tokenType, int flags)
    {
        super(tokenType, flags);
        elements = array;
        if (duplicate)
        {
            elements = new CellGrid();
            elements.copyFrom(array);
        }
    }

    /**
     * Duplicate this token, but don't make a copy of the array.
     */
    public FormulaToken copy(CopyContext ctx)
    {
        return new ArrayToken(elements, false, (short)type, index);
    }

    /**
     * @return {@code true} iff the base tokens match and both arrays hold the
     *         same cells.
     */
    public boolean sameAs(FormulaToken other)
    {
        if (!super.sameAs(other))
        {
            return false;
        }
        else
        {
            ArrayToken otherArray = (ArrayToken)other;
            return elements.sameCells(otherArray.elements);
        }
    }

    public FormulaToken evaluate(EvalContext calculation)
    {
        calculation.top = calculation.top.next;
        // The pushed slot gets its own grid filled by copyFrom rather than a reference to
        // elements.
        calculation.top.createGrid(0, 0).copyFrom(elements);
        return next;
    }

    public int hashCode()
    {
        // Only the grid's dimensions are hashed; the cell contents are compared in sameAs.
        return (super.hashCode() * 31 + elements.getRows()) * 31 + elements.getCols();
    }

    public void render(FormulaText racker)
    {
        int row = 0;
        int col = 0;
        FormatSample sample;
        boolean useQuotes;
        // Moves bufferIndex forward one and writes there, so later tokens and FormulaText.render
        // see this buffer as the current one.
        TextBuffer text = racker.buffers[++racker.bufferIndex];

        text.setChar('{');

        // Walks the cells row by row: a 2x2 grid of 1, 2, 3, 4 with the default separators renders
        // as {1,2;3,4}. Cell (0,0) is read before any size check.
        while (true)
        {
            sample = elements.getCell(row, col);
            useQuotes = sample.type == 2;
            if (useQuotes)
            {
                text.append3('"');
            }
            sample.appendTo(text, racker.engine.recalcLock, racker.settings);
            if (useQuotes)
            {
                text.append3('"');
            }
            col++;
            if (col < elements.getCols())
            {
                text.append3(racker.columnSeparator);
                continue;
            }
            row++;
            if (row >= elements.getRows())
            {
                text.append3('}');
                return;
            }
            text.append3(racker.rowSeparator);
            col = 0;
        }
    }

    public void write(BiffWriter writer)
    {
        short token = (short)type;
        writer.writeUnsignedByte(token == 32 ? 96 : (int)token);
        writer.writePadding(7);

        // Array contents go to a separate writer, created on first use with a 128-byte buffer and
        // the same arrayContext and layout.
        if (writer.parent == null)
        {
            writer.parent = new BiffWriter(new byte[128]);
            ((BiffWriter)writer.parent).arrayContext = writer.arrayContext;
            ((BiffWriter)writer.parent).biff8 = writer.biff8;
            ((BiffWriter)writer.parent).wideRefs = writer.wideRefs;
        }

        writer.parent.writeArray(elements);
    }
}
