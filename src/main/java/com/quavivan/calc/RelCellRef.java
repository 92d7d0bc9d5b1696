/*
 * A single cell reference whose row and column can each be absolute or relative to an origin
 * position. Relative parts are stored as offsets and added to the origin held by the current
 * context (EvalContext, Relocator or FormulaText). The sums are masked so they wrap inside the row
 * and column ranges. isArrayRef caches a type test and is recomputed by both constructors and
 * setType; evaluate uses it to choose between loading a reference and pushing a single cell.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.ColumnLabelWriter;
import com.f1j.spreadsheet.CopyContext;
import com.elrevia.util.CharBuffer;

public class RelCellRef extends FormulaToken {
  /*
   * Relative Cell Reference.
   */
  public int row;             //  Row index
  public short col;           //  Column index
  public boolean relRow;
  public boolean relCol;
  public boolean isArrayRef;
//------------------------------------------------------------------------------
  public RelCellRef(int row, int col, boolean relRow, boolean relCol, short type,
      int index) {
    super(type, index);
    this.row = row;
    this.col = (short) col;
    this.relRow = relRow;
    this.relCol = relCol;
    // Must stay in step with type; setType repeats this test, so type changes have to go through
    // it.
    this.isArrayRef = ((short) this.type & 0x60) == 0x40;
  }

  //----------------------------------------------------------------------------
  public RelCellRef(short type, int index) {
    super(type, index);
    this.isArrayRef = ((short) this.type & 0x60) == 0x40;
  }


//------------------------------------------------------------------------------
public FormulaToken copy(CopyContext cc) {
  // The new token recomputes isArrayRef from the type in its constructor.
  return new RelCellRef(this.row, this.col, this.relRow, this.relCol,
                         (short) this.type, this.index);
}

//------------------------------------------------------------------------------
  public boolean sameAs(FormulaToken token) {

    if (!super.sameAs(token)) {
      return false;
    }
    else {
      RelCellRef ref = (RelCellRef)token;
      // Both coordinates and both relative flags must match.
      if (this.row != ref.row || this.col != ref.col || this.relRow != ref.relRow ||
          this.relCol != ref.relCol) {
        return false;
      }
      else {
        return true;
      }
    }
  }

//----------------------------------------------------------------------------
public FormulaToken evaluate(EvalContext state) throws InterruptedException {
  // Array class hands the raw offsets and flags to loadRef. Otherwise a cell operand is pushed
  // with row (row + state.col) & 0x3fffffff and column (col + state.row) & 0x7fff. For example, a
  // row offset of -1 from origin row 10 gives row 9, while a column offset of -1 from origin
  // column 0 wraps to 32767.
  if (this.isArrayRef) {
      state.loadRef(this.row, this.relRow, this.col, this.relCol);
    }
    else {
      (state.top = state.top.next).setCell(state.sheet,
          (this.relRow) ? this.row + state.col & 0x3fffffff : this.row,
          (this.relCol) ? this.col + state.row & 0x7fff : this.col);
    }
  return next;
}

//----------------------------------------------------------------------------
  public void accept(CalcEngine engine) { engine.adjustRefs(this); }
  int getCol1() { return col; }
  int getRow1() { return row; }

//----------------------------------------------------------------------------
  public short getPtgClass() {
    // Class 0x20 when both parts are relative, 0x30 when exactly one is, and 0x10 when neither is.
    if (relRow & relCol) {
      return 0x20;
    }
    else if (relRow | relCol){
      return 0x30;
    }
    else {
      return 0x10;
    }
  }
//------------------------------------------------------------------------------

  public int hashCode() {
    // The relative flags are left out of the hash, although sameAs compares them.
    return (super.hashCode() * 31 + this.row) * 31 + this.col;
  }

  boolean isCol1Relative() { return this.relCol; }
  boolean isRow1Relative() { return this.relRow; }
  void setCol1(int col) { this.col = (short)col; }
  void setRow1(int row) { this.row = row; }

//----------------------------------------------------------------------------
public void setType(short type) {

  super.setType(type);
  this.isArrayRef = ((short) this.type & 0x60) == 0x40;
}
//----------------------------------------------------------------------------
public void set(int row, int col, boolean relRow, boolean relCol) {

  this.row = row;
  this.col = (short) col;
  this.relRow = relRow;
  this.relCol = relCol;
}

//----------------------------------------------------------------------------
  public void skip(Relocator iterator) {
    // Resolves against the iterator's origin with the same masks as evaluate, then visits that
    // cell on the iterator's sheet.
    int column = (this.relCol)
        ? this.col + iterator.col & 0x7fff : this.col;
    int row = (this.relRow)
        ? this.row + iterator.row & 0x3fffffff : this.row;
    iterator.visitSheetCell(iterator.sheet, row, column);
  }

//----------------------------------------------------------------------------
  public void render(FormulaText text) {

    // The origin comes from the text context's flags for the row and depth for the column, as
    // CellRef.render sets them.
    int row = (this.relRow)
        ? this.row + ((FormulaText) text).flags & 0x3fffffff : this.row;
    int column = (this.relCol)
        ? this.col + ((FormulaText) text).depth & 0x7fff : this.col;
    // A '$' goes before the column label when the column is absolute, and before the row number
    // when the row is absolute. Rows print one-based, so stored row 4 appears as 5.
    boolean dollarCol = (this.relRow) ? false : true;
    boolean dollarRow = (this.relCol) ? false : true;
    CharBuffer cb = text.buffers[++text.bufferIndex];
    if (dollarRow) {
      cb.append3('$');
    }
    ColumnLabelWriter.writeLabel(column, cb);
    if (dollarCol) {
      cb.append3('$');
    }
    cb.appendInt(row + 1);
  }


//----------------------------------------------------------------------------
  public void write(BiffWriter writer) {
    short type = (short) this.type;
    // The type byte gets 0x8 added unless bit 2 of the writer's refFlags is set.
    writer.writeUnsignedByte(((writer.refFlags & 2) != 0) ? type : type + 0x8);
    writer.setRef(this.row, this.col, this.relRow, this.relCol, -1, (short)42);
  }
//------------------------------------------------------------------------------
}
