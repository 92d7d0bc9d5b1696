package com.elrevia.chart;

import com.elrevia.paint.PaperSizes;
import com.elrevia.util.BorderFormat;

public class DataSet extends PaperSizes
{
  /**
   * Marks the print format as set after the superclass stores it.
   */
  public void setPrintFormat(BorderFormat paramBorderFormat)
  {
    super.setPrintFormat(paramBorderFormat);
    this.printFormatSet = true;
  }

  public void paintEmpty()
  {
  }
}
