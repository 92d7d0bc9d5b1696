/*
 * Straight line drawing object that adds a name and formula record to the brush/pen shape and
 * reports its pen-width margin as bounds. Its header is the superclass header followed by the name
 * record, and readFormat wraps the superclass format with updates under the lock.
 */
package com.f1j.spreadsheet;

import com.elrevia.paint.Bounds;
import com.elrevia.paint.Canvas;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;

import java.io.IOException;

public class LineShape extends BrushPenShape
{

  /**
   * Allocated on first use and reused, so each boundsAt call overwrites the Bounds returned by the
   * previous call.
   */
  private Bounds bounds2;


  public LineShape(SheetImpl _sheet)
  {
    super(_sheet);
  }


  GRObject copyTo(SheetImpl dstBook, CopyInfo copyInfo)
    throws F1Exception
  {
    GRObject obj = new LineShape(dstBook);
    obj.copyFrom(this, copyInfo);
    return obj;
  }


  /**
   * Convenience routine to set up drawing area for line or line-like shape
   */
  void resetBounds(Canvas g, Bounds dst)
  {
    // Each margin is half the scaled pen width, rounded; for example, a scaled width of 3 gives
    // (int)(1.5 + 0.5) = 2.
    int w = getPen().getWidth();
    int x2 = (int) (g.scaleX(w)/2.0 + 0.5);
    int y2 = (int) (g.scaleY(w)/2.0 + 0.5);
    dst.left = x2;
    dst.top = y2;
    dst.right = x2;
    dst.bottom = y2;
  }


  Bounds boundsAt(Canvas g, int x, int y)
  {
    if (bounds2 == null)
    {
      bounds2 = new Bounds();
    }
    resetBounds(g, bounds2);
    // Returns null when every margin is zero, as with a zero-width pen.
    if ((bounds2.left != 0) || (bounds2.top != 0) || bounds2.right != 0 || bounds2.bottom != 0)
    {
      return bounds2;
    }
    return null;
  }


  protected void writeFormat(ObjectProperties obj)
  {
    super.writeFormat(obj);
  }


  public short getType()
  { return 2; }


  int readHeader(RecordSource source) throws IOException
  {
    int length = super.readHeader(source);
    // The name record follows the brush/pen header, matching writeNameAndFormula's position in
    // writeHeader.
    readNamedRecord(source);
    return length;
  }


  protected void readFormat(ObjectProperties obj)
  {
    if (acceptsFormat(obj))
    {
      lock();
      try
      {
        // update(true) runs both before and after the superclass format; any Throwable is ignored
        // and the lock is released in finally.
        update(true);
        super.readFormat(obj);
        update(true);
      }
      catch (Throwable e)
      {
      }
      finally
      {
        unlock();
      }
    }
  }


  protected boolean writeHeader(BiffWriter dst) throws IOException
  {
    if (!super.writeHeader(dst))
    {
      return false;
    }
    writeNameAndFormula(dst);
    return true;
  }
}
