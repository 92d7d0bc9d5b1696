package com.elrevia.chart;

import com.elrevia.paint.GridMetrics;
import com.elrevia.paint.Font2;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;
import com.elrevia.util.CellStyle;
import com.elrevia.util.RefCounted;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.FormatSample;
import com.elrevia.util.BorderFormat;

/**
 * ChartLayout with fixed answers: two series, zero rows, no values, no title and only the
 * "General" format. Setters and lifecycle calls do nothing.
 */
public class ChartInitializer extends Obj
  implements ChartLayout
{
  private Group group;
  private GridMetrics theme;
  private Font2 canvas;
  private CellStyle defaultFont;

  public ChartInitializer()
  {
    this.group = new Group();
    // The lock covers creating the theme, font and format. The finally block releases it even if a
    // constructor throws.
    this.group.getLock();
    try
    {
      this.theme = new GridMetrics();
      int i = this.group.getLocaleIndex();
      // The font name comes from the locale defaults for the group's locale index, with size 200
      // and both style flags false.
      this.canvas = new Font2(LocaleUtil.defaults.getFontName(i), 200, false, false);
      this.defaultFont = DefaultChartDocument.createFormat("General", this.group);
    }
    finally
    {
      this.group.releaseLock();
    }
  }

  public void setDataRange(String paramString1, String paramString2)
    throws F1Exception
  {
  }

  public void setSeriesCount(int paramInt) throws F1Exception
  {
  }

  public void setEnabled(boolean paramBoolean)
  {
  }

  public FormatSample getValue(short paramShort, int paramInt)
  {
    return null;
  }

  public FormatSample getCategory(int paramInt)
  {
    return DefaultChartDocument.createSample(paramInt);
  }

  /**
   * Fills every slot up to the list's count with a sample built from the second argument and
   * ignores the first. An empty list is left unchanged.
   */
  public void getValues(int paramInt1, int paramInt2, RefCounted paramRefCounted)
  {
    int i = paramRefCounted.count;
    for (int j = 0; j < i; j++)
    {
      FormatSample localFormatSample = DefaultChartDocument.createSample(paramInt2);
      paramRefCounted.items[j] = localFormatSample;
    }
  }

  /**
   * Always 8, whatever the index.
   */
  public int getValueType(int paramInt)
  {
    return 8;
  }

  public Font2 getPalette()
  {
    return this.canvas;
  }

  public CellStyle getDataFormat()
  {
    return this.defaultFont;
  }

  /**
   * Returns the argument unchanged, as do resolvePalette and the data-format methods below.
   */
  public Font2 applyPalette(Font2 paramFont2)
    throws F1Exception
  {
    return paramFont2;
  }

  public Group getGroup()
  {
    return this.group;
  }

  public GridMetrics getAnnotations()
  {
    return this.theme;
  }

  public int getSeriesCount()
  {
    return 2;
  }

  public FormatSample getSeriesName(int paramInt)
  {
    return DefaultChartDocument.createSample(paramInt);
  }

  public FormatSample getTitle()
  {
    return null;
  }

  public int getRowCount(boolean paramBoolean)
  {
    return 0;
  }

  public String getSeriesFormula(int paramInt, boolean paramBoolean) throws F1Exception
  {
    return null;
  }

  public String getCategoryFormula(int paramInt, boolean paramBoolean)
    throws F1Exception
  {
    return null;
  }

  public CellStyle applyDataFormat(CellStyle paramCellStyle)
    throws F1Exception
  {
    return paramCellStyle;
  }

  public String[] getFormatNames(int paramInt, BorderFormat paramBorderFormat)
  {
    return new String[] { "General" };
  }

  /**
   * Always false.
   */
  public boolean isReady()
  {
    return false;
  }

  public Font2 resolvePalette(Font2 paramFont2)
  {
    return paramFont2;
  }

  public CellStyle resolveDataFormat(CellStyle paramCellStyle)
  {
    return paramCellStyle;
  }

  public void rebuild()
    throws F1Exception
  {
  }

  public void attach(ChartSource paramChartSource, int paramInt, boolean paramBoolean)
    throws F1Exception
  {
  }

  public void setUpdating(boolean paramBoolean)
    throws F1Exception
  {
  }

  public void clearData()
  {
  }
}
