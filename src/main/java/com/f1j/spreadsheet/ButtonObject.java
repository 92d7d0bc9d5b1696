/*
 * Button drawing object that adds label text, two alignment values and two booleans to the
 * brush/pen shape. Label changes reach live controls through setText, which queues an update, and
 * refreshNow, which pushes the text to every bound control under the lock. readHeader and
 * writeHeader map the fields to a record whose flags word holds horizontal alignment in bits 1–3,
 * vertical alignment in bits 4–6, transparent as 0x80 and word wrap as 0x200. readFormat and
 * writeFormat pass the same fields through ObjectProperties.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.Adapter;
import com.elrevia.paint.Bounds;
import com.quavivan.ui.Control;
import com.quavivan.ui.LabelControl;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;

import java.io.IOException;

public class ButtonObject extends BrushPenShape
{

  String text;

  /** Horizontal alignment of button label text */
  short horizontalAlign = 2;

  /** Vertical alignment of button label text */
  short verticalAlign = 2;

  boolean transparent;

  boolean wordWrap;


  public ButtonObject(SheetImpl _sheet)
  { super(_sheet); }


  /**
   * Registers this object with the state of the binding's view.
   */
  void attachEntry(ControlBinding binding)
  {
    ((ViewState) binding.view.view.getState()).notifyObjectAdded(this);
  }


  /**
   * A click on the button is reported to the listeners as a click on the object.
   */
  void applyControl(ControlBinding binding)
  {
    ((ViewState) binding.view.view.getState()).objectMoved(this);
  }


  GRObject copyTo(SheetImpl dstBook, CopyInfo copyInfo) throws F1Exception
  {
    GRObject obj = new ButtonObject(dstBook);
    obj.copyFrom(this, copyInfo);
    return obj;
  }


  void copyFrom(GRObject otherObject, CopyInfo copyInfo) throws F1Exception
  {
    super.copyFrom(otherObject, copyInfo);
    ButtonObject otherButton = (ButtonObject) otherObject;
    // setText is used instead of a plain assignment so the copy takes the lock and queues a
    // control refresh.
    setText(otherButton.text);

    horizontalAlign = otherButton.horizontalAlign;
    verticalAlign = otherButton.verticalAlign;
    transparent = otherButton.transparent;
    wordWrap = otherButton.wordWrap;
  }


  Control createControl(Adapter g)
  {
    // The label is set only at creation; later text changes reach the control through refreshNow.
    LabelControl control = g.createButton();
    control.setLabel(text);
    return control;
  }

  /**
   * Draws a lightweight representation of the object representation of a button
   *
   * @param clientWidth  the width of the button control
   * @param clientHeight the height of button control
   */
  void drawShape(SheetPainter dp, ControlBinding binding, int clientWidth, int clientHeight, Bounds cell)
  {
    // The superclass is not called, so the brush and pen are not painted; the adapter draws the
    // button face and text.
    dp.getAdapter().printButton(dp.painter, clientWidth, clientHeight, text);
  }


  protected void writeFormat(ObjectProperties obj)
  {
    super.writeFormat(obj);
    obj.setDescription(text);
    obj.setOutlined(transparent);
    obj.setHighlighted(wordWrap);
    // A Throwable from either alignment setter is caught and ignored, leaving the values set above
    // in place.
    try
    {
      obj.setStartStyle(horizontalAlign);
      obj.setEndStyle((int) verticalAlign);
    }
    catch (Throwable e)
    {
    }
  }


  public String getText()
  { return text; }


  public short getType()
  { return 7; }

  /**
   * Reads graphic object records for the button.
   */
  protected int readHeader(RecordSource source) throws IOException
  {
    // When exporting binary while parsing, nothing is read, not even the superclass header, and 0
    // is returned.
    if (isExportingBinary((SheetContext) source) && source.parsing)
    {
      return 0;
    }

    int length = super.readHeader(source);

    // Fixed block: text length, 2 skipped bytes, runs length, an unused short, 2 skipped bytes,
    // flags, an unused short, then 12 skipped bytes.
    int textLength = source.readUnsignedShort();
    source.skip(2);
    int runsLength = source.readUnsignedShort();
    source.readUnsignedShort();
    source.skip(2);
    int flags = source.readUnsignedShort();
    source.readUnsignedShort();

    source.skip(12);


    readNamedRecord(source);
    // The text is read only when the runs length is positive; otherwise text keeps its previous
    // value.
    if (runsLength > 0)
    {
      text = source.readText(textLength);
      source.skip(runsLength);
    }

    // Example: flags 0x294 gives horizontal 2, vertical 1, and both transparent and word wrap
    // true.
    horizontalAlign = (short) (flags >> 1 & 7);
    verticalAlign = (short) (flags >> 4 & 7);
    transparent = (flags & 0x80) != 0;
    wordWrap = (flags & 0x200) != 0;

    return length;
  }


  protected void readFormat(ObjectProperties obj)
  {
    if (acceptsFormat(obj))
    {
      // The field updates run under the lock with update(true) before and after; any Throwable is
      // caught and the lock is released in finally.
      lock();
      try
      {
        update(true);

        super.readFormat(obj);
        // Codes 1011–1015 each guard one field, so an absent item leaves that field unchanged.
        if (hasFormatItem(obj, (short) 1011))
        {
          text = obj.getDescription();
        }
        if (hasFormatItem(obj, (short) 1012))
        {
          horizontalAlign = (short)obj.getStartStyle();
        }
        if (hasFormatItem(obj, (short) 1013))
        {
          verticalAlign = (short)obj.getEndStyle();
        }
        if (hasFormatItem(obj, (short) 1014))
        {
          transparent = obj.isOutlined();
        }
        if (hasFormatItem(obj, (short) 1015))
        {
          wordWrap = obj.isHighlighted();
        }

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


  public void setText(String _text)
  {
    lock();
    try
    {
      text = _text;
      queueUpdate();
    }
    finally
    {
      unlock();
    }
  }


  protected void refreshNow()
  {
    lock();
    try
    {
      // Walks the binding list through nextEntry; each bound control is cast to LabelControl.
      for (ControlBinding register = entries; register != null; register = register.nextEntry)
      {
        ((LabelControl) register.control).setLabel(text);
      }
    }
    finally
    {
      unlock();
    }
  }

  /**
   * Write the button object.
   */
  protected boolean writeHeader(BiffWriter dst) throws IOException
  {
    // Buttons are written only in format-only contexts.
    if (!isFormatOnly((SheetContext) dst))
    {
      return false;
    }

    if (!super.writeHeader(dst))
    {
      return false;
    }

    // The length is the value writeString returns for the text, cast to short, and stays zero for
    // null text.
    short textLen = 0;
    if (text != null)
    {
      textLen = (short) dst.writeString(text);
    }

    short flags = (short) (horizontalAlign << 1 | verticalAlign << 4);

    if (transparent)
    {
      flags |= 0x80;
    }
    if (wordWrap)
    {
      flags |= 0x200;
    }

    dst.writeShort((short) textLen);
    dst.writeShort((short) 0);
    // 16 when there is text, otherwise 0; it is written as the runs length, and that many padding
    // bytes follow the string data, matching readHeader's skip.
    int skipId = 2 * (textLen != 0 ? 8 : 0);
    dst.writeShort((short) skipId);
    dst.writeShort((short) 0);
    dst.writeShort((short) 0);
    dst.writeShort((short) flags);
    dst.writeShort((short) 0);
    dst.writePadding(12);

    // Name and formula sit between the fixed block and the text, the same order readHeader reads
    // them in.
    writeNameAndFormula(dst);

    if (textLen != 0)
    {
      dst.writeString(text);
      dst.writeStringData();
      dst.writePadding(skipId);
    }

    return true;
  }
}
