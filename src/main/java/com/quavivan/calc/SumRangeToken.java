/*
 * Sums its arguments in one pass over the evaluation stack instead of through its FormulaFunction;
 * it is built with entry 4 of functionTable and token type 34. evaluate adds plain numbers, single
 * cells, areas, range lists, multi-sheet areas and constant grids. Areas go through sumRange,
 * which reads a sheet's row arrays directly and records the first error in context.pendingError.
 * The total, or the error, replaces the first argument on the stack.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.Cell;
import com.f1j.spreadsheet.CellColumn;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.CopyContext;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.SheetImpl;
import com.elrevia.util.CellGrid;
import com.elrevia.util.FormatSample;
import com.elrevia.util.ObjArrayList;

public class SumRangeToken extends ParseToken {
   public SumRangeToken(int argCount, int index) {
      super(FormulaFunction.functionTable[4], argCount, (short)34, index);
   }

   public FormulaToken copy(CopyContext context) {
      return new SumRangeToken(this.argCount, this.index);
   }

   public FormulaToken evaluate(EvalContext context) {
      // Cleared first because sumRange records an error only while pendingError is 0, so the
      // checks after each area see only this call's errors.
      context.pendingError = 0;
      double sum = 0.0D;
      // Counts the operands not yet finished, the current one included, so it stays above zero
      // after an error ends the walk.
      int remaining = this.argCount;
      // The arguments fill the top argCount slots, and the first, at top.slot - argCount + 1,
      // receives the result. Example: top at slot 7 with 3 arguments starts at slot 5.
      Operand operand = context.stack[context.top.slot - remaining + 1];
      context.top = operand;

      // Walk the argument operands; the first error stops the walk.
      argLoop:
      while(true) {
         switch (operand.type) {
            case 1:
               sum += operand.number;
               break;
            // For a single cell, a missing sheet gives error 4. A number is added and an error
            // value stops the walk. Type 3 is added only under lotusEvaluation, and an empty cell
            // or any other type adds nothing.
            case 5:
               SheetImpl sheet = operand.sheet;
               if (sheet == null) {
                  context.pendingError = 4;
                  break argLoop;
               }

               FormatSample value = sheet.getCell(operand.getRow1(), operand.getCol1());
               if (value != null) {
                  if (value.type == 1) {
                     sum += value.number;
                  } else if (value.type == 4) {
                     context.pendingError = value.getErrorCode();
                     break argLoop;
                  } else if (context.sheet.lotusEvaluation && value.type == 3) {
                     sum += value.number;
                  }
               }
               break;
            // An area lets sumRange finish the whole rectangle, then stops the walk if sumRange
            // recorded an error.
            case 6:
               sheet = operand.sheet;
               if (sheet == null) {
                  context.pendingError = 4;
                  break argLoop;
               }

               sum += this.sumRange(context, sheet, operand.getRow1(), operand.getCol1(), operand.getRow2(), operand.getCol2());
               if (context.pendingError != 0) {
                  break argLoop;
               }
               break;
            // Every range in the list is summed before the error check, so an error in an early
            // range does not stop the later ranges.
            case 7:
               RangeList rangeList = operand.rangeList;

               for(int rangeIndex = 0; rangeIndex < rangeList.size(); ++rangeIndex) {
                  CellRange range = rangeList.endUpdate(rangeIndex);
                  sum += this.sumRange(context, rangeList.sheet, range.firstCol, range.firstRow, range.lastCol, range.lastRow);
               }

               if (context.pendingError != 0) {
                  break argLoop;
               }
               break;
            // Sums the same rectangle on each sheet from sheetFirst through sheetLast, inclusive.
            case 8:
               for(int sheetIndex = operand.sheetFirst; sheetIndex <= operand.sheetLast; ++sheetIndex) {
                  sum += this.sumRange(context, operand.book.sheets[sheetIndex], operand.getRow1(), operand.getCol1(), operand.getRow2(), operand.getCol2());
               }

               if (context.pendingError != 0) {
                  break argLoop;
               }
               break;
            // In a constant grid, numbers are added, the first error value stops the walk, and
            // other types are ignored.
            case 9:
               CellGrid grid = operand.grid;
               int rowCount = grid.getRows();
               int colCount = grid.getCols();

               for(int row = 0; row < rowCount; ++row) {
                  FormatSample[] rowValues = grid.getRow(row);

                  for(int col = 0; col < colCount; ++col) {
                     FormatSample element = rowValues[col];
                     if (element.type == 1) {
                        sum += element.number;
                     } else if (element.type == 4) {
                        context.pendingError = element.getErrorCode();
                        break argLoop;
                     }
                  }
               }
               break;
            // Any other operand must convert through toNumber; if that fails, an error operand
            // passes its own code and any other type gives 3.
            default:
               if (operand.toNumber(context)) {
                  sum += operand.number;
                  break;
               }

               context.pendingError = operand.type == 4 ? operand.getErrorCode() : 3;
               break argLoop;
         }

         if (--remaining == 0) {
            break;
         }

         operand = operand.next;
      }

      // An early break leaves remaining above zero. Example: three arguments failing on the second
      // leave 2, which counts the failing operand; that count goes to skipErrors after the error
      // is written to top.
      if (remaining > 0) {
         context.top.setError(context.pendingError);
         context.skipErrors(remaining);
         return this.next;
      } else {
         // On success, the first argument's slot becomes a number holding the total.
         operand = context.top;
         operand.type = 1;
         operand.number = sum;
         return this.next;
      }
   }

   /**
    * Scans firstRow..lastRow, clipped to the sheet's size, with columns clipped to each row's
    * length; empty rows and cells are skipped. The first error value sets pendingError, later ones
    * are ignored, and the summing goes on.
    */
   private final double sumRange(EvalContext context, SheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol) {
      double sum = 0.0D;
      // Clipping keeps a whole-column range from walking past the rows the sheet holds.
      if (lastRow > ((ObjArrayList) sheet).size - 1) {
         lastRow = ((ObjArrayList) sheet).size - 1;
      }

      CellColumn[] rows = sheet.rows;
      int row = firstRow;
      // Several columns are walked from the right, starting at the row's last cell when it comes
      // before lastCol. Example: a row of 3 cells with lastCol 10 starts at column 2.
      if (lastCol > firstCol) {
         while(row <= lastRow) {
            CellColumn cellRow = rows[row++];
            if (cellRow != null) {
               int col = cellRow.size - 1;
               if (col > lastCol) {
                  col = lastCol;
               }

               Cell[] cells = cellRow.cells;

               while(col >= firstCol) {
                  FormatSample value = cells[col--];
                  if (value != null) {
                     if (value.type == 1) {
                        sum += value.number;
                     } else if (value.type != 4 || context.pendingError != 0) {
                        if (context.sheet.lotusEvaluation && value.type == 3) {
                           sum += value.number;
                        }
                     } else {
                        context.pendingError = value.getErrorCode();
                     }
                  }
               }
            }
         }
      } else {
         // For a single column, a row shorter than firstCol has no cell there and adds nothing.
         while(row <= lastRow) {
            CellColumn cellRow = rows[row++];
            if (cellRow != null && firstCol <= cellRow.size - 1) {
               FormatSample value = cellRow.cells[firstCol];
               if (value != null) {
                  if (value.type == 1) {
                     sum += value.number;
                  } else if (value.type != 4 || context.pendingError != 0) {
                     if (context.sheet.lotusEvaluation && value.type == 3) {
                        sum += value.number;
                     }
                  } else {
                     context.pendingError = value.getErrorCode();
                  }
               }
            }
         }
      }

      return sum;
   }

   /**
    * Writes the type byte, then the argument count byte, then the function code as the constant 4
    * rather than a value read from function.
    */
   public void write(BiffWriter writer) {
      writer.writeUnsignedByte((short)this.type);
      writer.writeByte(this.argCount);
      writer.writeWord(4);
   }
}
