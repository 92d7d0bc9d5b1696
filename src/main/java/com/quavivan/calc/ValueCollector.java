/*
 * Copies the numbers produced from one argument into that argument's grid as a single row. result
 * marks the argument as an array of count values and leaves the result parameter unchanged.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;

class ValueCollector extends NumericAggregate
{
  int count;
  int capacity;
  Operand cell;

  void accumulate(double value)
  {
    // The grid is resized to count + grow, where grow is 9·(count/8) but at least 4. If the grid
    // still has fewer columns than count, the value is dropped and count is stepped back.
    if (++count > capacity)
    {
      int grow = 9 * (count / 8);
      if (grow < 4)
        grow = 4;
      if (grow - count > 1024)
        grow = count + 1024;
      cell.grid.resize(1, count + grow);
      capacity = cell.grid.getCols();
      if (count > capacity)
      {
        -- count;
        return;
      }
    }


    cell.grid.resize(1, count);
    FormatSample f = cell.grid.getCell(0, count - 1);
    f.type = 1;
    f.number = value;
  }

  public void collectOperand(EvalContext ec, Operand grid, int row, int col) {
    cell = grid;
    // Empty, text and type 3 values are converted in place, and the outcome of toNumber is not
    // checked.
    if ((cell.type == 0) || (cell.type == 2) || (cell.type == 3))
    {
      cell.toNumber(ec);
    }
    if (cell.hasGrid())
    {
      capacity = cell.grid.getCols();
      // evaluate passes arg as row and row as col, so this call gets them back as (row, arg), the
      // same order the other aggregates use.
      ec.accumulateNumeric(this, col, row);
    }
    else if (cell.type != 4)
    {
      cell.setError((short)3);
    }
  }

  public void evaluate(EvalContext ec, Operand[] args, int arg, int row)
  {
    cell = args[arg];
    collectOperand(ec, cell, arg, row);
  }

  // The operand now holds the values collected, as an array of one row.
  void result(Operand result) {
    cell.grid.resize(1, count);
    cell.type = Operand.ARRAY;
  }

  void resetState() {
    count = 0;
  }
}
