/*
 * Holds a cell or area position as a formula token: first and last row, and first and last column.
 * It hands that position on to the relocation, evaluation and rendering passes. skip, evaluate and
 * render each copy the first row and column into the context object they receive, so later
 * relative references in the same chain resolve against that origin. skip and evaluate then move
 * on to the next token, and copy builds a fresh token with the same four coordinates.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.CopyContext;

public class CellRef extends FormulaToken {
  /*!
      Cell Reference token.
  */

  public int rowIndex;        //  Row index
  public short colIndex;      //  Column index
  public int lastRow;         //  for Area, last row
  public short sheetIndex;    //  for Area, last column
//-----------------------------------------------------------------------------
  public CellRef() {
    // Type code 1 and index 0; the coordinates are filled in afterwards by the setters or by copy.
    super((short)1, 0);
  }
//-----------------------------------------------------------------------------
  public void accept(CalcEngine engine) { engine.adjustRefs(this); }
//-----------------------------------------------------------------------------
  public void skip(Relocator iterator) {
    iterator.row = rowIndex;
    iterator.col = colIndex;
    // Advances the iterator by hand to the following token, because this token visits no cell
    // itself.
    iterator.iter = ((FormulaToken) iterator.iter).next;
  }
//-----------------------------------------------------------------------------
  public boolean isVolatile(CopyContext context) { return true; }
//-----------------------------------------------------------------------------
  public boolean sameAs(FormulaToken token) {

    // Equality is identity only: two CellRef tokens with the same coordinates still compare
    // unequal.
    if (this == token) {
      return true;
    }
    else {
      return false;
    }
  }
//-----------------------------------------------------------------------------
  int getCol1() { return colIndex; }

  int getCol2() { return sheetIndex; }

  int getRow1() { return rowIndex; }

  int getRow2() { return lastRow; }

  public FormulaToken copy(CopyContext context) {
    CellRef ref = new CellRef();
    ref.rowIndex = this.rowIndex;
    ref.colIndex = this.colIndex;
    ref.lastRow = this.lastRow;
    ref.sheetIndex = this.sheetIndex;
    return ref;
  }
//-----------------------------------------------------------------------------
  void setCol1(int col) { colIndex = (short)col; }

  /**
   * Columns are narrowed to short, so values above 32767 wrap to negative numbers.
   */
  void setCol2(int col) { sheetIndex = (short)col; }

  void setRow1(int row) { rowIndex = row; }

  void setRow2(int row) { lastRow = row; }


//-----------------------------------------------------------------------------
  public FormulaToken evaluate(EvalContext state) {
    // The row goes into state.col and the column into state.row. RelCellRef.evaluate adds
    // state.col to relative rows and state.row to relative columns, so the pairing matches.
    state.col = this.rowIndex;
    state.row = this.colIndex;
    return next;
  }

//----------------------------------------------------------------------------
public void render(FormulaText text) {

    ((FormulaText) text).flags = this.rowIndex;
    ((FormulaText) text).depth = this.colIndex;
  }
//-----------------------------------------------------------------------------
  public void write(BiffWriter writer) {

    // Only a BIFF8 writer gets output, a type byte of 1 followed by a 3D reference with all four
    // relative flags set; other writers get nothing.
    if (writer.biff8) {
      writer.writeShortByte((short)1);
      writer.setRef3D(this.rowIndex, this.colIndex, this.lastRow, this.sheetIndex
          , true, true, true, true, 0, (short)0);
    }
  }
//-----------------------------------------------------------------------------
}
