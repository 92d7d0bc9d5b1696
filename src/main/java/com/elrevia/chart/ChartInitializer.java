/*
 * Provides a ChartLayout that carries its own resources: a Group, GridMetrics, a default Font2 for
 * the group's locale and a "General" cell style, all made under the group's lock. Other queries
 * get fixed answers: two series, size 8, zero points and counts, and null labels and names. Its
 * resolve methods pass their argument back, series items come from DefaultChartDocument's shared
 * items, and adding or removing a format throws F1Exception code 37.
 */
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

public class ChartInitializer extends Obj
  implements ChartLayout
{
  private Group group;
  private GridMetrics theme;
  private Font2 canvas;
  private CellStyle defaultFont;

  public ChartInitializer()
  {
    // getLock is taken before the try, so the finally unlocks only a lock that was actually
    // acquired, even when a later step throws.
    this.group = new Group();
    this.group.getLock();
    try
    {
      this.theme = new GridMetrics();
      int i = this.group.getLcid();
      // The font name comes from the group's locale id, at size 200, with both boolean options
      // false.
      this.canvas = new Font2(LocaleUtil.factory.getDefaultFontName(i), 200, false, false);
      this.defaultFont = DefaultChartDocument.createCellStyle("General", this.group);
    }
    finally
    {
      this.group.unlock();
    }
  }

  public void setLabels(String paramString1, String paramString2)
    throws F1Exception
  {
  }

  public void setCount(int paramInt) throws F1Exception
  {
  }

  public void setVisible(boolean paramBoolean)
  {
  }

  public FormatSample getAxis(short paramShort, int paramInt)
  {
    return null;
  }

  public FormatSample getSeriesAt(int paramInt)
  {
    // getSeriesAt and getSeriesValues both hand back DefaultChartDocument's shared item for the
    // index.
    return DefaultChartDocument.getSharedItem(paramInt);
  }

  /**
   * Fills slots 0 to size-1 of the target with the shared item for paramInt2. For example, a size
   * of 3 leaves three references to that item, and a size of 0 writes nothing.
   */
  public void setPoint(int paramInt1, int paramInt2, RefCounted paramRefCounted)
  {
    int i = paramRefCounted.size;
    for (int j = 0; j < i; j++)
    {
      FormatSample localFormatSample = DefaultChartDocument.getSharedItem(paramInt2);
      paramRefCounted.items[j] = localFormatSample;
    }
  }

  public int getSeriesSize(int paramInt)
  {
    // Every series reports size 8, while getSeriesCount reports 2.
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
   * The resolve methods, both throwing and non-throwing, return their argument unchanged.
   */
  public Font2 resolveFill(Font2 paramFont2)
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

  public FormatSample getSeriesValues(int paramInt)
  {
    return DefaultChartDocument.getSharedItem(paramInt);
  }

  public FormatSample getDefaults()
  {
    return null;
  }

  public int getPointCount(boolean paramBoolean)
  {
    return 0;
  }

  public String getLabel(int paramInt, boolean paramBoolean) throws F1Exception
  {
    return null;
  }

  public String getLabelText(int paramInt, boolean paramBoolean)
    throws F1Exception
  {
    return null;
  }

  public CellStyle resolveFormat(CellStyle paramCellStyle)
    throws F1Exception
  {
    return paramCellStyle;
  }

  /**
   * Always a one-element array holding "General", whatever the arguments.
   */
  public String[] getSeriesNames(int paramInt, BorderFormat paramBorderFormat)
  {
    return new String[] { "General" };
  }

  /**
   * Reports not ready, and getPointCount and getCount report 0.
   */
  public boolean isReady()
  {
    return false;
  }

  public Font2 resolveFillNoThrow(Font2 paramFont2)
  {
    return paramFont2;
  }

  public CellStyle resolveFormatNoThrow(CellStyle paramCellStyle)
  {
    return paramCellStyle;
  }

  public void rebuild()
    throws F1Exception
  {
  }

  public void applyDocument(ChartModel2 paramChartSource, int paramInt, boolean paramBoolean)
    throws F1Exception
  {
  }

  public void setEnabled(boolean paramBoolean)
    throws F1Exception
  {
  }

  public void clearData()
  {
  }

  public int getCount(boolean paramBoolean)
  {
    return 0;
  }

  public String getName(int paramInt, boolean paramBoolean)
  {
    return null;
  }

  public String getDescription(int paramInt, boolean paramBoolean)
  {
    return null;
  }

  /**
   * No format gallery without a workbook.
   */
  public boolean isAvailable()
  {
    return false;
  }

  public void startSession(boolean paramBoolean) throws F1Exception
  {
  }

  public void endSession(boolean paramBoolean)
  {
  }

  /**
   * Format editing is refused with code 37, while save and the session calls return without
   * action.
   */
  public void addFormat(String paramString1, String paramString2) throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public void removeFormat(int paramInt) throws F1Exception
  {
    throw new F1Exception((short)37);
  }

  public void save() throws F1Exception
  {
  }
}
