package com.f1j.spreadsheet;

import com.elrevia.paint.Bounds;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.Font2;
import com.quavivan.ui.ImageControl;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.TextBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageObject extends BrushPenShape
{
  /** Natural width, measured in horizontal pixels. */
  private int autoWidth;

  /** Natural height, measured in vertical pixels. */
  private int autoHeight;


  /** Image kind: 2 metafile, 128 image bytes, 129 URL, 130 file name. */
  private short imageKind = 0;

  /** Image format: 1 for metafiles, 3 for the other kinds. */
  private short imageFormat = 0;


  /** Cached image data */
  private byte[] imageData;




  private ImageControl imageControl;


  private static Font2 defaultFont = new Font2("Helvetica", 10, false, false);

  /** Map mode of a metafile image. */
  private int mapMode = 8;

  /** Written as the width when there is no image control. */
  private short metaX;

  /** Written as the height when there is no image control. */
  private short metaY;


  private int storedWidth;

  private int storedHeight;

  public ImageObject(SheetImpl sheet)
  {
    super(sheet);
  }

  GRObject copyTo(SheetImpl dstBook, CopyInfo copyInfo) throws F1Exception
  {
    GRObject obj = new ImageObject(dstBook);
    obj.copyFrom(this, copyInfo);
    return obj;
  }


  void copyFrom(GRObject otherObject, CopyInfo copyInfo) throws F1Exception
  {
    super.copyFrom(otherObject, copyInfo);
    ImageObject otherImage = (ImageObject) otherObject;
    // Both objects then refer to the same data array; the copy creates its own image control at its first draw.
    imageData = otherImage.imageData;
    imageKind = otherImage.imageKind;
    imageFormat = otherImage.imageFormat;
    mapMode = otherImage.mapMode;
    imageControl = null;
  }

  /**
   * Draws the image, or a crossed-out placeholder (with the URL or file name) while no image size is known.
   * In auto-size mode the first known image size resizes the object instead of drawing.
   */
  void drawShape(SheetPainter dp, ControlBinding binding, int clientWidth, int clientHeight, Bounds cell)
  {
    // The control is created at the first draw that has data. applyImage loads the data into it
    // and resets the natural size.
    if (imageControl == null && imageData != null)
    {
      imageControl = dp.view.getAdapter().createImage();
      applyImage(imageFormat, imageKind, imageData);
    }

    int imgWidth = imageControl == null ? 0 : imageControl.getWidth(binding.control);
    // Height is queried only when the width is positive; both must be positive for the image to be
    // drawn.
    int imgHeight = imgWidth <= 0 ? 0 : imageControl.getHeight(binding.control);

    if (imgWidth > 0 && imgHeight > 0)
    {
      // In auto-size mode the first known size is stored, and the object is resized to it at its
      // current top-left corner. update(true) is requested instead of drawing in this pass.
      if (autoSize && autoWidth == 0 && autoHeight == 0)
      {
        int width = imageControl.getWidth(binding.control);
        int height = imageControl.getHeight(binding.control);
        if ((width <= 0) || (height <= 0))
        {
          dp.painter.drawImage(imageControl, 0, 0, clientWidth, clientHeight, binding.control);
          return;
        }
        else
        {
          autoWidth = width;
          autoHeight = height;
          Bounds ptRect = new Bounds();
          dp.mapSpanToRect(m_pos, ptRect);
          dp.storeSpanBounds(m_pos, ptRect.left, ptRect.top, ptRect.left + width, ptRect.top + height);
          update(true);
          return;
        }
      }
      dp.painter.drawImage(imageControl, 0, 0, clientWidth, clientHeight, binding.control);
    }
    else
    {
      // While no image size is known, a crossed-out box is drawn with the brush and pen.
      super.drawShape(dp, binding, clientWidth, clientHeight, cell);
      dp.painter.setBrushStyle(4);
      dp.painter.setPenStyle(5);
      dp.painter.drawLinesAll(0, 0, clientWidth, clientHeight);
      dp.painter.drawLine(0, 0, clientWidth, clientHeight);
      dp.painter.drawLine(0, clientHeight, clientWidth, 0);
      // URL and file-name kinds also print the stored name. The bytes are decoded with the
      // platform default charset, matching getBytes in the setters.
      if (imageKind == 129 || imageKind == 130)
      {
        if (imageData == null)
        {
          return;
        }

        dp.painter.setFont(defaultFont);
        TextBuffer tb = new TextBuffer(new String(imageData));
        dp.painter.drawText(tb, new Bounds2(0, 0, clientWidth, clientHeight), 34);
      }
    }
  }


  /**
   * This is zero while auto-size is off or before a draw has measured the image.
   */
  public int getAutoSizeHeight()
  { return autoSize ? autoHeight : 0; }


  public int getAutoSizeWidth()
  { return autoSize ? autoWidth : 0; }


  /**
   * Save the image properties.
   */
  protected void writeFormat(ObjectProperties obj)
  {
    super.writeFormat(obj);
    obj.setData(imageFormat, imageKind, imageData);
  }

  public byte[] getImage()
  {
    if (imageData == null || imageKind != 128)
    {
      return null;
    }

    // The stored array itself is returned.
    return imageData;
  }

  public String getImageFileName()
  {
    if (imageData == null || imageKind != 130)
    {
      return null;
    }

    return new String(imageData);
  }


  public String getImageURL()
  {
    if (imageData == null || imageKind != 129)
    {
      return null;
    }
    return new String(imageData);
  }


  public short getType()
  { return 8; }


  public boolean isAutoSize() throws F1Exception
  { return autoSize; }


  /**
   * False for images of format 3.
   */
  boolean supportsWrite()
  {
    if (imageFormat == 3)
    {
      return false;
    }

    return true;
  }


  /**
   * Reads graphic object records for the image.
   */
  protected int readHeader(RecordSource source) throws IOException
  {
    if (isExportingBinary((SheetContext) source) && source.parsing)
    {
      // In this case nothing is read and -1 is returned.
      return -1;
    }

    int length = super.readHeader(source);

    // The width sits at offset 0 and the height at offset 10, as in writeHeader. With fewer bytes
    // left, the stored sizes keep their previous values.
    if (source.available() >= 14)
    {
      storedWidth = source.readUnsignedShort();
      source.skip(8);
      storedHeight = source.readUnsignedShort();
      source.skip(4);
      readNamedRecord(source);
    }
    return length;
  }


  void readPicture(RecordSource source) throws IOException
  {
    // picture object properties
    imageKind = source.readShort();
    imageFormat = source.readShort();

    if ((imageFormat == 1 && imageKind == 2 && ((SheetContext) source).recordType == 12) || ((SheetContext) source).recordType == 5)
    {
      mapMode = source.readShort();
      metaX = source.readShort();
      metaY = source.readShort();
    }

    // read image bytes
    int imageCount = source.readInt();
    // A negative count is rejected before any buffer is allocated.
    if (imageCount < 0)
    {
      throw new IOException("Invalid image size: " + imageCount);
    }

    // Read in chunks so that the buffer only grows as far as data is actually present
    int chunkSize = Math.min(imageCount, 2068);
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    for (int remaining = imageCount; remaining > 0; )
    {
      int n = Math.min(remaining, chunk.length);
      source.readFully(chunk, n);
      out.write(chunk, 0, n);
      remaining -= n;
    }
    imageData = out.toByteArray();
    // applyImage loads the data only when a control already exists; otherwise loading waits for
    // the first draw.
    applyImage(imageFormat, imageKind, imageData);
  }


  public void setAutoSize(boolean autoSize) throws F1Exception
  {
    lock();
    try
    {
      // Only a change resets the natural size, so the next draw measures the image again.
      if (this.autoSize != autoSize)
      {
        autoHeight = 0;
        autoWidth = 0;
        this.autoSize = autoSize;

        update(true);
      }
    }
    finally
    {
      unlock();
    }
  }


  protected void readFormat(ObjectProperties obj)
  {
    if (acceptsFormat(obj))
    {
      lock();
      try
      {
        update(true);
        super.readFormat(obj);
        if (hasFormatItem(obj, (short) 1023))
        {

          // Item 1023 carries the format in its rows and the kind in its columns.
          applyImage((short) obj.getRows(), (short) obj.getCols(), obj.getBytes());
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


  /**
   * Stores the image data and loads it into the image control, dropping the control if that fails.
   */
  private void applyImage(short format, short kind, byte[] bytes)
  {
    // Reset the natural size
    autoHeight = 0;
    autoWidth = 0;

    imageFormat = format;
    imageKind = kind;
    imageData = bytes;

    // With no control yet, loading waits for the next draw; with no data, the control is dropped.
    if (imageControl == null || imageData == null)
    {
      imageControl = null;
    }
    else
    {
      // Kind 128 needs format 3, kind 2 loads as a metafile, and kinds 129 and 130 load as a URL
      // and a file name. A failure or any other kind drops the control, so the placeholder is
      // drawn and the next draw creates the control again.
      switch (imageKind)
      {
        case 128:
          if (imageFormat == 3)
          {
            imageControl.setImage(imageData);
          }
          else
          {
            imageControl = null;
          }
          break;

        case 2:
          if (imageControl.setImageMetafile(imageData))
          {
            imageControl.setMapMode(mapMode);
          }
          else
          {
            imageControl = null;
          }
          break;

        case 129:
          if (!imageControl.setImageURL(new String(imageData)))
          {
            imageControl = null;
          }
          break;

        case 130:
          if (!imageControl.setImageFile(new String(imageData)))
          {
            imageControl = null;
          }
          break;

        default:
          imageControl = null;
      }
    }
  }


  /**
   * Set image directly from raw image bytes.
   */
  public void setImage(byte[] _data)
  {
    lock();
    try
    {
      applyImage((short) 3, (short) 128, _data);
      update();
    }
    finally
    {
      unlock();
    }
  }


  public void setImageFileName(String name)
  {
    lock();
    try
    {
      // The name is stored as bytes in the platform default charset; a null name throws
      // NullPointerException.
      applyImage((short) 3, (short) 130, name.getBytes());
      update();
    }
    finally
    {
      unlock();
    }
  }


  public void setImageMetafile(byte[] imageData, int mapMode) throws F1Exception
  {
    lock();
    try
    {
      this.mapMode = (short) mapMode;
      applyImage((short) 1, (short) 2, imageData);
      update();
    }
    finally
    {
      unlock();
    }
  }


  public void setImageURL(String url)
  {
    lock();
    try
    {
      applyImage((short) 3, (short) 129, url.getBytes());
      update();
    }
    finally
    {
      unlock();
    }
  }


  protected boolean writeHeader(BiffWriter dst) throws IOException
  {
    // Skip the object if the context is not supposed to write it.
    if (isFormatOnly((SheetContext) dst))
    {
      if (!isImportMode((SheetContext) dst))
      {
        return false;
      }
    }
    else
    {
      // Outside format-only contexts only metafiles are written.
      if (imageFormat != 1)
      {
        return false;
      }
    }

    if (!super.writeHeader(dst))
    {
      return false;
    }

    dst.writeShort((short) storedWidth); // 0
    dst.writePadding(8); // 2
    dst.writeShort((short) storedHeight); // 10
    dst.writePadding(4); // 12
    writeNameAndFormula(dst);
    dst.writePadding(4);

    // The object header record is closed before picture record 127 begins.
    dst.flushRecord();

    dst.startRecord((short) 127);
    dst.writeShort(imageKind);
    dst.writeShort(imageFormat);

    // Map mode and size are written for metafiles in record type 12, and for every image in record
    // type 5.
    if ((imageFormat == 1 && imageKind == 2 && ((SheetContext) dst).recordType == 12) || ((SheetContext) dst).recordType == 5)
    {
      // Use the control's values when available.
      if (imageControl != null)
      {
        dst.writeShort((short) imageControl.getMapMode());
        dst.writeShort((short) imageControl.getWidth(null));
        dst.writeShort((short) imageControl.getHeight(null));
      }
      else
      {
        dst.writeShort((short) mapMode);
        dst.writeShort(metaX);
        dst.writeShort(metaY);
      }
    }

    if (imageData != null)
    {
      // A length prefix comes before the data. For 5000 bytes, 2068 go in record 127, followed by
      // 2068 and 864 in two records of type 60.
      dst.writeInt(imageData.length);
      // Data longer than 2068 bytes continues in further records of type 60.
      for (int offset = 0; ; )
      {
        int chunkSize = Math.min(2068, imageData.length - offset);
        dst.writeBytes(imageData, offset, chunkSize);
        offset += chunkSize;
        if (offset >= imageData.length)
        {
          break;
        }
        dst.flushRecord();
        dst.startRecord((short) 60);
      }
    }
    else
    {
      // When there is no data, a zero length is written.
      dst.writeInt(0);
    }
    return true;
  }
}
