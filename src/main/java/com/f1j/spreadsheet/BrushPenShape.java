/*
 * Abstract drawing object that adds a fill brush, an outline pen, an eight-bit style value and two
 * flag bits to GRObject. Each of copyFrom, readHeader, writeHeader, readFormat and writeFormat
 * calls the superclass first and then handles these fields, so subclasses that call super get them
 * for free. drawShape fills and outlines the whole client area with the brush and pen.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.InputHandler;
import com.elrevia.paint.Bounds;
import com.elrevia.paint.CellValue;
import com.elrevia.paint.ColorState;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;

import java.io.IOException;

abstract class BrushPenShape extends GRObject
{
  CellValue brush;
  ColorState pen;
  /**
   * Packed into bits 2–9 of the flags word that readHeader and writeHeader exchange.
   */
  short shapeStyle;
  boolean flagBit1;
  boolean flagBit2;


  BrushPenShape(SheetImpl sheetImpl)
  {
    super(sheetImpl);
    brush = new CellValue();
    pen = new ColorState();
  }



  /**
   * Copies brush and pen content into this object's own instances rather than sharing them; the
   * source must be a BrushPenShape or the cast throws ClassCastException.
   */
  void copyFrom(GRObject sourceObject, CopyInfo copyInfo) throws F1Exception
  {
    super.copyFrom(sourceObject, copyInfo);
    BrushPenShape sourceShape = (BrushPenShape) sourceObject;
    getBrush().copyFrom(sourceShape.getBrush());
    getPen().copyFrom(sourceShape.getPen());
    shapeStyle = sourceShape.shapeStyle;
    flagBit1 = sourceShape.flagBit1;
    flagBit2 = sourceShape.flagBit2;
  }

  /** {@inheritDoc} */
  void drawShape(SheetPainter dp, ControlBinding binding, int clientWidth, int clientHeight, Bounds cell)
  {
    dp.painter.setBrush(getBrush());
    dp.painter.setPen(pen);
    dp.painter.drawLinesAll(0, 0, clientWidth, clientHeight);
  }


  public CellValue getBrush()
  { return brush; }

  protected void writeFormat(ObjectProperties obj)
  {
    super.writeFormat(obj);
    obj.readPattern(brush);
    obj.readLine(pen);
  }


  public ColorState getPen()
  { return pen; }


  boolean hitTestCell(ViewState viewState, int x, int y, int width, int height, boolean withParts, InputHandler handler)
  {
    // Part 8 is recorded before any test, so it stays set even when the method returns false.
    hitPart = 8;

    if (withParts && hitTestParts(viewState, x, y, width, height, handler))
    {
      return true;
    }


    // The final answer rests on the superclass overlap test, which is told whether the brush is
    // blank.
    if (!super.overlaps(width, height, x, y, getBrush().isBlank()))
    {
      return false;
    }

    return true;
  }


  int readHeader(RecordSource source) throws IOException
  {
    int rc = super.readHeader(source);

    // Outside import mode, an object of type 0 stops after the common header; writeHeader makes
    // the same check, so reader and writer stay in step.
    if (!isImportMode((SheetContext) source) && getType() == 0)
    {
      return rc;
    }

    readBrush(source, getBrush());
    readPen(source, getPen());

    // The flags word is skipped only when exporting binary while parsing.
    if (!isExportingBinary((SheetContext) source) || !source.parsing)
    {
      int flags = source.readUnsignedShort();
      // Example: flags 0x15 gives shapeStyle (0x14 >> 2) = 5, flagBit1 true and flagBit2 false.
      shapeStyle = (short) ((flags & 0x03fc) >> 2);
      flagBit1 = (flags & 1) != 0;
      flagBit2 = (flags & 2) != 0;
    }

    return rc;
  }


  protected void readFormat(ObjectProperties obj)
  {
    // Pattern and line are applied only when the properties mark them as used, so an unset pattern
    // leaves the brush unchanged.
    if (acceptsFormat(obj))
    {
      super.readFormat(obj);
      if (obj.isPatternUsed())
      {
        obj.writePattern(brush);
      }
      if (obj.isLineUsed())
      {
        obj.writeLine(pen);
      }
    }
  }


  protected boolean writeHeader(BiffWriter dst) throws IOException
  {
    if (!super.writeHeader(dst))
    {
      return false;
    }

    if (!isImportMode((SheetContext) dst) && getType() == 0)
    {
      return true;
    }

    writeBrush(dst, getBrush());
    writePen(dst, getPen());

    // Example: shapeStyle 5 with only flagBit1 set gives 20 | 1 = 0x15, which readHeader decodes
    // back.
    int flags = shapeStyle << 2;

    if (flagBit1) flags |= 1;
    if (flagBit2) flags |= 2;
    dst.writeShort((short) flags);

    return true;
  }
}
