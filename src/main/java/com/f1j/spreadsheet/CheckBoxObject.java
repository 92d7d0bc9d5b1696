package com.f1j.spreadsheet;

import com.grid.mvc.Adapter;
import com.elrevia.paint.Bounds;
import com.quavivan.ui.CheckableControl;
import com.quavivan.ui.Control;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;

import java.io.IOException;

/**
 * Check box drawing object.
 */
public class CheckBoxObject extends CheckBoxCell
{
  public CheckBoxObject(SheetImpl sheet)
  { super(sheet); }


  GRObject copyTo(SheetImpl dstSheet, CopyInfo copyInfo) throws F1Exception
  {
    GRObject obj = new CheckBoxObject(dstSheet);
    obj.copyFrom(this, copyInfo);
    return obj;
  }


  /**
   * Creates a lightweight representation of the object representation of a checkbox
   *
   * @param g the adapter that creates the control
   */
  Control createControl(Adapter g)
  {
    CheckableControl control = g.createCheckBox();
    control.setLabel(label);
    control.setSelected(checked);
    return control;
  }


  void drawShape(SheetPainter dp, ControlBinding binding, int clientWidth, int clientHeight, Bounds cell)
  {
    // The checked state is passed as 1 or 0.
    dp.getAdapter().printCheckBox(dp.painter, clientWidth, clientHeight, label, checked ? 1 : 0);
  }


  public short getType()
  { return 102; }

  /**
   * Reads the check box record with its label and checked state.
   */
  int readHeader(RecordSource external) throws IOException
  {
    // In this case nothing is read and 0 is returned.
    if (isExportingBinary((SheetContext) external) && external.parsing)
    {
      return 0;
    }

    // Format-only contexts use readRecordFields instead of the layout below.
    if (isFormatOnly((SheetContext) external))
    {
      return readRecordFields(external);
    }


    int length = super.readHeader(external);

    // After the base header come 32 skipped bytes, the name record, the label and a checked word,
    // where any nonzero value means checked.
    external.skip(32);

    readNamedRecord(external);

    // Two blocks are skipped before the label
    skipBlock(external);

    skipBlock(external);

    label = readString(external);
    checked = external.readUnsignedShort() != 0;

    return length;
  }
}
