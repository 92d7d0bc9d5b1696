/*
 * Evaluates a statistic over two ranges with equal cell counts. evaluate checks both arguments,
 * accumulatePairs walks both grids in step and feeds each all-number pair to addPair, and
 * setResult turns the totals into the answer. Subclasses keep the running totals through reset,
 * addPair and setResult, and they share pairCount and firstCell. Errors in this file are written
 * to firstCell.
 */
package com.quavivan.calc;

import com.elrevia.util.CellGrid;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Obj;

abstract class PairStatistic extends Obj
{
  int pairCount;
  Operand firstCell;
  Operand secondCell;
  CellGrid firstRange;
  CellGrid secondRange;
  int firstRowCount;
  int secondRowCount;
  int firstCols;
  int secondCols;
  abstract void addPair(double first, double second);

  public void evaluate(EvalContext ec, Operand[] args, int arg)
  {
    firstCell = args[arg];
    secondCell = args[(arg + 1)];
    // Each argument must be a number, reference or array and must carry a grid, or error 3 is set.
    if (((firstCell.type != 1) && (!firstCell.isRef()) && (!firstCell.isArray())) || ((secondCell.type != 1) && (!secondCell.isRef()) && (!secondCell.isArray())) || !firstCell.hasGrid() || !secondCell.hasGrid()) {
      firstCell.setError((short)3);
      return;
    }

    firstRange = firstCell.grid;
    secondRange = secondCell.grid;

    firstRowCount = firstRange.getRows();
    secondRowCount = secondRange.getRows();

    firstCols = firstRange.getCols();
    secondCols = secondRange.getCols();

    // Only the cell counts must match, not the shapes, so a 2×3 range can pair with a 3×2 one.
    if (firstRowCount * firstCols != secondRowCount * secondCols)
    {
      firstCell.setError((short)7);
      return;
    }

    accumulatePairs();
    // Having no pair of two numbers gives error 2, unless firstCell already has type 4.
    if ((firstCell.type != 4) && (pairCount <= 0))
    {
      firstCell.setError((short)2);
    }
  }

  // walks both ranges cell by cell in step, using only pairs where both cells are numbers
  public void accumulatePairs()
  {
    FormatSample[] firstRow;
    FormatSample[] secondRow;
    FormatSample cell1;
    FormatSample cell2;
    int firstRowIndex;
    int secondRowIndex;
    int firstColIndex;
    int secondColIndex;

    pairCount = 0;

    firstRowIndex = -1;
    firstRow = null;
    // Starting each column index at its width makes the first increment wrap to column 0 and load
    // row 0.
    firstColIndex = firstCols;

    secondRowIndex = -1;
    secondRow = null;
    secondColIndex = secondCols;

    for (reset(); ; )
    {
      if (++firstColIndex >= firstCols)
      {
        firstColIndex = 0;
        if (++firstRowIndex >= firstRowCount)
          break;
        firstRow = firstRange.getRow(firstRowIndex);
      }


      if (++secondColIndex >= secondCols)
      {
        secondColIndex = 0;
        if (++secondRowIndex >= secondRowCount)
          break;
        secondRow = secondRange.getRow(secondRowIndex);
      }


      // Both walks go row by row, so cells pair by their position in that order: for 2×3 against
      // 3×2, cell (0,2) pairs with (1,0). A pair where either cell is not type 1 is skipped and
      // not counted.
      cell1 = firstRow[firstColIndex];
      if (cell1.type != 1)
        continue;
      cell2 = secondRow[secondColIndex];
      if (cell2.type != 1) {
        continue;
      }
      addPair(cell1.number, cell2.number);
      pairCount += 1;
    }

    setResult(firstCell);
  }

  abstract void setResult(Operand result);

  abstract void reset();
}
