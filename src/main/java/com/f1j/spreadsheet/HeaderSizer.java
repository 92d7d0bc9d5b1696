package com.f1j.spreadsheet;

import com.elrevia.paint.TextPainter;
import com.elrevia.util.Obj;

/**
 * Calculates measurement of one rank of header, either the row header at left, or the column header at top.
 */
public class HeaderSizer extends Obj
{
  private Sheet sheet;
  private SheetOptions context;
  private PropertyHolder metrics;
  /** X resolution in pixels per inch. */
  private int xResolution;
  /** Y resolution in pixels per inch. */
  int yResolution;
  int zoomFactor;
  private boolean rowAxis;


  HeaderSizer()
  {
  }

  HeaderSizer(Sheet _sheet, SheetOptions _context, PropertyHolder _metrics, boolean _rowAxis, TextPainter display)
  {
    Book book = _sheet.getBook();
    // Both axes use the screen resolution; only columns get a nonzero zoomFactor.
    int xPI = Obj.SCREEN_XPI;
    int yPI = Obj.SCREEN_YPI;
    int zmFactor = 0;

    if (!_rowAxis)
    {
      // Columns are scaled by the width of the character '0' in the default font.
      display.applyFont(book.getDefaultFont(), book.getGroup(), _context.zoom);

      // zoomFactor is the pixel width of '0' at the context zoom; rows leave it at 0.
      zmFactor = display.width('0');
      display.invalidate();
    }

    init(_sheet,_context,_metrics,xPI,yPI,zmFactor,_rowAxis);
  }


  public int convert(int size, boolean horizontal)
  {
    if (horizontal)
    {
      // Both directions use xResolution. With xResolution 96 and zoomFactor 256, this branch
      // multiplies size by 15 and the other divides it by 15. Adding 0.5 rounds positive results
      // to the nearest integer.
      return (int) ((zoomFactor / 256.0 / (xResolution / 1440.0)) * size + 0.5);
    }
    return (int) ((xResolution / 1440.0) / (zoomFactor / 256.0) * size + 0.5);
  }

  /**
   * For row or column header of a sheet, return its size in pixels.
   * The size depends on the sheet's "headers visible" property.
   */
  int headerSize()
  {
    // The row axis carries the column headings (the strip at the top) and the column axis the row
    // headings; a hidden header takes no space. A printed page's metrics are its page setup.
    if (metrics != context ? (rowAxis ? metrics.isVisible() : metrics.isActive())
        : (rowAxis ? context.isShowColHeading() : context.isShowRowHeading()))
    {
      // Adding 720 rounds twips to the nearest pixel: 300 twips at 96 pixels per inch gives 20.
      if (rowAxis)
      {
        // Header value is in twips and depends on the vertical resolution only
        return (sheet.getHeaderHeight() * yResolution + 720) / 1440;
      }
      else
      {
        // Header value is in twips or characters, depending on Book's ColWidthInTwips
        boolean twips = sheet.getBook().isColWidthInTwips();
        // With a '0' 7 pixels wide, a width of 1024 gives (1024 * 7 + 128) / 256 = 28.
        return twips
          ? ((sheet.getHeaderWidth() * xResolution + 720) / 1440)
          // Header value is in characters and depends on the zoom factor
          : ((sheet.getHeaderWidth() * zoomFactor + 128) / 256);
      }
    }
    return 0;
  }


  RowInfo getInfo(int index)
  {
    return rowAxis ? sheet.getRowInfo(index) : sheet.getColInfo(index);
  }


  int edgeIndex(int i, boolean first)
  {
    RowInfo rowInfo = rowAxis ? sheet.getRowInfo(i) : sheet.getColInfo(i);
    return first ? (rowInfo.rowNumber + 1) : (rowInfo.index - 1);
  }


  /**
   * Get size of one row or column, in pixels.
   * Column sizes are doubled while the sheet shows formulas.
   *
   * @param row    Row or column number.
   * @return Row or column size, in pixels. Returns zero if the row or column is hidden.
   */
  int sizeInPixels(int row)
  {
    if (rowAxis)
    {
      RowInfo rowInfo = sheet.getRowInfo(row);
      // A hidden row counts as height 0 before rounding, so its size is exactly 0.
      return (((rowInfo.hidden) ? 0 : rowInfo.height) * yResolution + 720) / 1440;
    }
    else
    {

      RowInfo colItem = sheet.getColInfo(row);

      int sz;

      boolean twips = sheet.getBook().isColWidthInTwips();
      sz = (twips)
        ? ((((colItem.hidden) ? 0 : colItem.height) * xResolution + 720) / 1440)
        : ((((colItem.hidden) ? 0 : colItem.height) * zoomFactor + 128) / 256);

      // Doubling happens after rounding, so a column in formula view always has an even pixel size.
      if (context.showFormulas)
      {
        sz *= 2;
      }
      return sz;
    }
  }


  void init(Sheet _sheet, SheetOptions _context, PropertyHolder _metrics,
    int _xResolution, int _yResolution, int zmFactor, boolean _rowAxis)
  {
    sheet = _sheet;
    context = _context;
    metrics = _metrics;
    xResolution = _xResolution;
    yResolution = _yResolution;
    zoomFactor = zmFactor;
    rowAxis = _rowAxis;
  }
}
