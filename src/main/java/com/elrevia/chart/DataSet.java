/*
 * PrintFormat that records in printFormatSet that a print format was assigned. paintEmpty draws
 * nothing.
 */
package com.elrevia.chart;

import com.elrevia.paint.PrintFormat;
import com.elrevia.util.BorderFormat;

public class DataSet extends PrintFormat
{
  public void setPrintFormat(BorderFormat paramBorderFormat)
  {
    super.setPrintFormat(paramBorderFormat);
    this.printFormatSet = true;
  }

  public void paintEmpty()
  {
  }
}
