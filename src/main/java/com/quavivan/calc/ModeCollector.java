/*
 * Collects the numbers of one grid argument into that argument's own grid as a single row and
 * records the first error code met. result either sets that error or marks the argument as an
 * array of the values gathered.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;

class ModeCollector extends AggregateBase
{
  int count;
  int capacity;
  Operand cell;
  short errorCode;

  /**
   * When count passes capacity, the grid is first resized to a computed size, at least 4 and at
   * most 1024 beyond count. It is then set to exactly count columns, and the new value goes into
   * the last cell.
   */
  void addValue(double value)
  {
    int grow;
    if (++count > capacity)
    {
      grow = 9 * (count / 8);
      if (grow < 4)
        grow = 4;
      if (grow - count > 1024)
        grow = count + 1024;
      cell.grid.resize(1, grow);
    }

    cell.grid.resize(1, count);
    FormatSample f = cell.grid.getCell(0, count - 1);
    f.type = 1;
    f.number = value;
  }

  /**
   * Only numbers are kept. Any type other than 1 or 4 records error 3 if no error was seen yet.
   */
  void accumulateRef(EvalContext ec, Operand arg)
  {
    if (arg.type == 1)
      addValue(arg.number);
    else if (arg.type == 4)
    {
      if (errorCode == 0)
        errorCode = (short)(int)arg.number;
    }
    else if (errorCode == 0)
      errorCode = 3;
  }

  void accumulateValue(Group group, FormatSample sample)
  {
    if (sample.type == 1)
      addValue(sample.number);
    else if ((sample.type == 4) && (errorCode == 0))
      errorCode = (short)(int)sample.number;
  }

  /**
   * An argument without a grid gets error 3, unless it already has type 4.
   */
  public void evaluate(EvalContext ec, Operand[] args, int arg, int row)
  {
    cell = args[arg];
    if (cell.hasGrid())
    {
      capacity = cell.grid.getCols();
      ec.accumulateCells(this, row, arg, true);
    }
    else if (cell.type != 4)
    {
      cell.setError((short)3);
    }
  }

  void result(Operand result) {
    // The first error seen is the result; otherwise the values collected are the output, as an
    // array of one row.
    if (errorCode != 0)
      result.setError(errorCode);
    else
    {
      cell.grid.resize(1, count);
      cell.type = Operand.ARRAY;
    }
  }

  void resetState() {
    count = 0;
    errorCode = 0;
  }
}
