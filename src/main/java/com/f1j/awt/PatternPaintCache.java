/*
 * Builds and caches the Paint and BasicStroke objects used to fill and outline cells: solid
 * colors, two-color gradients, 8x8 hatch tiles built from a bit table, and image or text textures.
 * getPaint and getStroke each keep a fixed-size array ordered most recently used first; a hit
 * moves the entry to the front, and a miss either fills a new slot or reuses the last one. Texture
 * tile sizes are scaled by the dpi divided by 96. This class is the ImageObserver for every tile
 * it draws, so imageUpdate redraws tile buffers and repaints their components until each image
 * finishes loading.
 */
package com.f1j.awt;

import com.elrevia.paint.CellValue;
import com.f1j.paint.images.GIFData;
import com.elrevia.util.Obj;
import com.elrevia.util.StringImageDecoder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.net.URL;
import java.util.Vector;

/**
 * Not synchronized: the caches and the pending image list are mutated on every lookup, so one
 * instance expects calls from a single thread.
 */
public class PatternPaintCache extends Obj implements ImageObserver {
   /**
    * Dash lengths for a 1-pixel line, as on/off pairs; scaleDashArray multiplies them by the
    * stroke width, so a width of 3 turns {5, 2} into {15, 6}.
    */
   static float[] dashPattern2 = new float[]{2.0F};
   static float[] dashPattern5x2 = new float[]{5.0F, 2.0F};
   static float[] dashPattern5x2x3x2 = new float[]{5.0F, 2.0F, 3.0F, 2.0F};
   static float[] dashPattern9x2 = new float[]{9.0F, 2.0F};
   static float[] dashPattern9x2x3x2 = new float[]{9.0F, 2.0F, 3.0F, 2.0F};
   static float[] dashPattern9x2x3x2x3x2 = new float[]{9.0F, 2.0F, 3.0F, 2.0F, 3.0F, 2.0F};
   static float[] dashPattern5x2x3x2x3x2 = new float[]{5.0F, 2.0F, 3.0F, 2.0F, 3.0F, 2.0F};
   /**
    * Slots 0 to strokeCount-1 are in use, most recently used first; the capacity of 16 caps how
    * many distinct style and width pairs stay cached.
    */
   StrokeEntry[] strokeCache = new StrokeEntry[16];
   int strokeCount;
   /**
    * Same ordering as strokeCache, with room for 48 paints; slots at paintCount and above are
    * still null.
    */
   PatternPaintCache.PaintCacheEntry[] paintCache = new PatternPaintCache.PaintCacheEntry[48];
   int paintCount;
   /**
    * Lazily created with one slot per textureNames entry, indexed the same way; only successful
    * loads are stored, so a failed name is retried on the next request.
    */
   private java.awt.Image[] textureImages;
   /**
    * ImageEntry records for tiles whose source image may still be arriving; set back to null once
    * the last one finishes.
    */
   private Vector pendingImages;
   /**
    * Texture names, in the order of the style codes that pick them: style B value 65 selects index
    * 0, so 66 selects RecycledPaper.
    */
   static final String[] textureNames = new String[]{
      "NewsPrint",
      "RecycledPaper",
      "Parchment",
      "Stationary",
      "GreenMarble",
      "WhiteMarble",
      "BrownMarble",
      "Granite",
      "BlueTissuePaper",
      "PinkTissuePaper",
      "PurpleMesh",
      "Bouquet",
      "Papyrus",
      "Canvas",
      "Denim",
      "WovenMat",
      "WaterDroplets",
      "PaperBag",
      "FishFossil",
      "Sand",
      "Cork",
      "Walnut",
      "Oak",
      "MediumWood"
   };
   // 8x8 one-bit hatch patterns, eight row bytes per pattern
   static byte[] hatchBits = new byte[]{
      -86,
      85,
      -86,
      85,
      -86,
      85,
      -86,
      85,
      -69,
      -18,
      -69,
      -18,
      -69,
      -18,
      -69,
      -18,
      34,
      -120,
      34,
      -120,
      34,
      -120,
      34,
      -120,
      0,
      -1,
      -1,
      0,
      0,
      -1,
      -1,
      0,
      102,
      102,
      102,
      102,
      102,
      102,
      102,
      102,
      56,
      28,
      14,
      7,
      -125,
      -63,
      -32,
      112,
      7,
      14,
      28,
      56,
      112,
      -32,
      -63,
      -125,
      102,
      102,
      -103,
      -103,
      102,
      102,
      -103,
      -103,
      -103,
      -1,
      102,
      -1,
      -103,
      -1,
      102,
      -1,
      0,
      -1,
      0,
      0,
      0,
      -1,
      0,
      0,
      68,
      68,
      68,
      68,
      68,
      68,
      68,
      68,
      17,
      -120,
      68,
      34,
      17,
      -120,
      68,
      34,
      34,
      68,
      -120,
      17,
      34,
      68,
      -120,
      17,
      -120,
      -120,
      -120,
      -1,
      -120,
      -120,
      -120,
      -1,
      68,
      -86,
      17,
      -86,
      68,
      -86,
      17,
      -86,
      0,
      34,
      0,
      -120,
      0,
      34,
      0,
      -120,
      0,
      -128,
      0,
      8,
      0,
      -128,
      0,
      8,
      0,
      0,
      0,
      -128,
      0,
      0,
      0,
      8,
      21,
      -86,
      85,
      -86,
      81,
      -86,
      85,
      -86,
      -86,
      -35,
      -86,
      119,
      -86,
      -35,
      -86,
      119,
      -1,
      -18,
      -1,
      -69,
      -1,
      -18,
      -1,
      -69,
      -1,
      -3,
      -1,
      -33,
      -1,
      -3,
      -1,
      -33,
      -2,
      -1,
      -1,
      -1,
      -17,
      -1,
      -1,
      -1,
      -16,
      15,
      15,
      15,
      15,
      -16,
      -16,
      -16,
      -128,
      -1,
      -128,
      -128,
      -128,
      -128,
      -128,
      -128,
      0,
      -86,
      0,
      32,
      0,
      32,
      0,
      32,
      16,
      -1,
      1,
      1,
      1,
      -1,
      16,
      16,
      64,
      -128,
      1,
      3,
      -124,
      72,
      48,
      32,
      -86,
      -86,
      -86,
      -86,
      -86,
      -86,
      -86,
      -86,
      0,
      -1,
      0,
      -1,
      0,
      -1,
      0,
      -1,
      8,
      -128,
      -128,
      -128,
      -128,
      8,
      8,
      8,
      0,
      0,
      0,
      -16,
      0,
      0,
      0,
      15,
      -103,
      -52,
      102,
      51,
      -103,
      -52,
      102,
      51,
      102,
      -52,
      -103,
      51,
      102,
      -52,
      -103,
      51,
      17,
      0,
      0,
      0,
      0,
      -120,
      68,
      34,
      0,
      0,
      0,
      17,
      34,
      68,
      -120,
      0,
      0,
      16,
      56,
      124,
      -2,
      124,
      56,
      16,
      68,
      -126,
      1,
      -126,
      68,
      40,
      16,
      40,
      0,
      -120,
      0,
      2,
      0,
      -120,
      0,
      32,
      -40,
      27,
      3,
      48,
      -79,
      -115,
      12,
      -64,
      16,
      2,
      64,
      8,
      -128,
      4,
      32,
      1,
      72,
      -124,
      3,
      48,
      72,
      -124,
      3,
      48,
      32,
      64,
      32,
      0,
      4,
      2,
      4,
      0,
      24,
      0,
      3,
      -92,
      24,
      0,
      3,
      -92,
      12,
      3,
      -128,
      64,
      64,
      -64,
      33,
      18,
      -126,
      68,
      42,
      17,
      -118,
      68,
      -88,
      17,
      30,
      85,
      -86,
      85,
      -86,
      30,
      30,
      30,
      62,
      -35,
      98,
      -29,
      -29,
      -35,
      38,
      62
   };

   /**
    * Packs the color into 0xRRGGBB with no alpha byte, which is the form setRGB needs for the
    * TYPE_INT_RGB hatch image.
    */
   int packRgb(Color color) {
      return color.getRed() << 16 | color.getGreen() << 8 | color.getBlue();
   }

   /**
    * Blank formats give null and error formats give the solid style A color, and neither is
    * cached. Any other format is looked up in paintCache with matches, so the key covers the
    * format plus only the bounds or dpi that the paint depends on. On a miss, the paint is built
    * according to the kind of the format. For formula and text formats, style A's solid color is
    * the fallback when no texture can be made.
    */
   public Paint getPaint(Adapter adapter, java.awt.Component component, CellValue format, int x, int y, int width, int height, int dpiX, int dpiY) {
      if (format.isBlank()) {
         return null;
      } else if (format.isError()) {
         return adapter.getColor(format.getStyleA());
      } else {
         for (int index = 0; index < this.paintCount; index++) {
            if (this.paintCache[index].matches(format, x, y, width, height, dpiX, dpiY)) {
               // Move-to-front: on a hit at index 3, entries 0 to 2 shift to 1 to 3 and the hit
               // lands at 0, so the least recently used entry always sits at the end.
               if (index != 0) {
                  PatternPaintCache.PaintCacheEntry hit = this.paintCache[index];

                  for (int shift = index; shift > 0; shift--) {
                     this.paintCache[shift] = this.paintCache[shift - 1];
                  }

                  this.paintCache[0] = hit;
               }

               return this.paintCache[0].paint;
            }
         }

         PatternPaintCache.PaintCacheEntry entry;
         // If the array is full, the last entry, which is the least recently used, is overwritten
         // in place instead of allocating a new one.
         if (this.paintCount < this.paintCache.length) {
            entry = new PatternPaintCache.PaintCacheEntry();
            this.paintCount++;
         } else {
            entry = this.paintCache[this.paintCount - 1];
         }

         entry.store(format, x, y, width, height, dpiX, dpiY);

         // Runs over the new count, so when a slot was added its still-null cell at the end is
         // first filled by the shift, and then the fresh entry is placed at the front.
         for (int shift = this.paintCount - 1; shift > 0; shift--) {
            this.paintCache[shift] = this.paintCache[shift - 1];
         }

         this.paintCache[0] = entry;
         if (format.isRef()) {
            this.paintCache[0].paint = this.createHatchPaint(adapter, format, dpiX, dpiY);
         } else if (format.isNumber()) {
            this.paintCache[0].paint = this.createGradientPaint(adapter, format, x, y, width, height);
         } else if (format.isFormula()) {
            Paint texture = this.createTextureOrText(format, component, dpiX, dpiY);
            // When neither the texture image nor the text tile can be built, the cell still gets a
            // solid fill in its style A color.
            this.paintCache[0].paint = texture == null ? adapter.getColor(format.getStyleA()) : texture;
         } else if (format.isText()) {
            Paint named = this.createNamedPaint(format.getText(), component, dpiX, dpiY);
            this.paintCache[0].paint = named == null ? adapter.getColor(format.getStyleA()) : named;
         }

         return this.paintCache[0].paint;
      }
   }

   /**
    * Cached with the same move-to-front scheme as getPaint, keyed on style and the clamped width.
    * Style 1 is a plain solid line. Styles 2 to 9 are dashed with butt caps and miter joins, a
    * miter limit of 10, and dash phase 0.
    */
   public BasicStroke getStroke(int style, int width) {
      // A width of zero or less is treated as 1 before the lookup, so widths 0 and 1 share one
      // cache entry.
      if (width <= 0) {
         width = 1;
      }

      for (int index = 0; index < this.strokeCount; index++) {
         if (style == this.strokeCache[index].style && width == this.strokeCache[index].width) {
            if (index != 0) {
               StrokeEntry hit = this.strokeCache[index];

               for (int shift = index; shift > 0; shift--) {
                  this.strokeCache[shift] = this.strokeCache[shift - 1];
               }

               this.strokeCache[0] = hit;
            }

            return this.strokeCache[0].stroke;
         }
      }

      StrokeEntry strokeEntry;
      if (this.strokeCount < this.strokeCache.length) {
         strokeEntry = new StrokeEntry();
         this.strokeCount++;
      } else {
         // Reuses the least recently used slot. Its style and width are overwritten below before
         // it is moved to the front.
         strokeEntry = this.strokeCache[this.strokeCount - 1];
      }

      for (int shift = this.strokeCount - 1; shift > 0; shift--) {
         this.strokeCache[shift] = this.strokeCache[shift - 1];
      }

      this.strokeCache[0] = strokeEntry;
      this.strokeCache[0].style = style;
      this.strokeCache[0].width = width;
      // The case picks a dash array; the width is passed both as the line width and as the factor
      // that scales the dashes.
      switch (style) {
         case 1:
            this.strokeCache[0].stroke = new BasicStroke(width);
            break;
         case 2:
            this.strokeCache[0].stroke = new BasicStroke(width, 0, 0, 10.0F, this.scaleDashArray(dashPattern2, width), 0.0F);
            break;
         case 3:
            this.strokeCache[0].stroke = new BasicStroke(width, 0, 0, 10.0F, this.scaleDashArray(dashPattern2, width), 0.0F);
            break;
         case 4:
            this.strokeCache[0].stroke = new BasicStroke(width, 0, 0, 10.0F, this.scaleDashArray(dashPattern5x2, width), 0.0F);
            break;
         case 5:
            this.strokeCache[0].stroke = new BasicStroke(width, 0, 0, 10.0F, this.scaleDashArray(dashPattern5x2x3x2, width), 0.0F);
            break;
         case 6:
            this.strokeCache[0].stroke = new BasicStroke(width, 0, 0, 10.0F, this.scaleDashArray(dashPattern9x2, width), 0.0F);
            break;
         case 7:
            this.strokeCache[0].stroke = new BasicStroke(width, 0, 0, 10.0F, this.scaleDashArray(dashPattern9x2x3x2, width), 0.0F);
            break;
         case 8:
            this.strokeCache[0].stroke = new BasicStroke(width, 0, 0, 10.0F, this.scaleDashArray(dashPattern9x2x3x2x3x2, width), 0.0F);
            break;
         case 9:
            this.strokeCache[0].stroke = new BasicStroke(width, 0, 0, 10.0F, this.scaleDashArray(dashPattern5x2x3x2x3x2, width), 0.0F);
      }

      return this.strokeCache[0].stroke;
   }

   /**
    * Gradient endpoints are derived from the cell rectangle, so the paint depends on position as
    * well as size; this is why matches compares bounds for number formats. Style B picks the
    * direction, and any code other than 51 to 54 yields null.
    */
   GradientPaint createGradientPaint(Adapter adapter, CellValue format, int x, int y, int width, int height) {
      Color startColor = adapter.getColor(format.getStyleA());
      Color endColor = adapter.getColor(format.getStyleC());
      switch (format.getStyleB()) {
         case 51:
            // Example: x=10, width=40 gives a vertical line at x=30, running from start color at
            // the top edge to end color at the bottom edge.
            return new GradientPaint((float)(x + width / 2), (float)y, startColor, (float)(x + width / 2), (float)(y + height), endColor);
         case 52:
            // Horizontal, from the left edge to the right edge at mid-height.
            return new GradientPaint((float)x, (float)(y + height / 2), startColor, (float)(x + width), (float)(y + height / 2), endColor);
         case 53:
            // Diagonal from the top-left corner to the bottom-right corner; case 54 runs from the
            // bottom-left up to the top-right instead.
            return new GradientPaint((float)x, (float)y, startColor, (float)(x + width), (float)(y + height), endColor);
         case 54:
            return new GradientPaint((float)x, (float)(y + height), startColor, (float)(x + width), (float)y, endColor);
         default:
            return null;
      }
   }

   private java.awt.Image loadTextureImage(CellValue format) {
      // Style B must be 65 to 88 to land inside the 24 names; a value outside that range throws
      // ArrayIndexOutOfBoundsException here or on the textureNames lookup.
      int index = format.getStyleB() - 65;
      if (this.textureImages != null && this.textureImages[index] != null) {
         return this.textureImages[index];
      } else {
         // The texture is built from a class named after the texture in the images package, loaded
         // through loadImageFromClass.
         java.awt.Image image = this.loadImageFromClass("com.f1j.paint.images." + textureNames[index]);
         if (image != null) {
            if (this.textureImages == null) {
               this.textureImages = new java.awt.Image[24];
            }

            this.textureImages[index] = image;
         }

         return image;
      }
   }

   /**
    * Loads the class without initializing it, checks that it is a GIFData before creating an
    * instance, and returns null for any other class. Creation needs an accessible no-argument
    * constructor; a missing class or failed construction throws to the caller.
    */
   private static GIFData newGifData(String className) throws Exception {
      Class<?> type = Class.forName(className, false, PatternPaintCache.class.getClassLoader());
      if (!GIFData.class.isAssignableFrom(type)) {
         return null;
      }

      return (GIFData)type.newInstance();
   }

   /**
    * Every failure path, including a missing class, an exception during creation or decoding, and
    * empty GIF data, ends in null, so callers only need a null check.
    */
   private java.awt.Image loadImageFromClass(String className) {
      if (className != null && className.length() >= 1) {
         try {
            GIFData data = newGifData(className);
            if (data == null) {
               return null;
            }

            String gifData = data.getGifData();
            if (gifData != null && gifData.length() > 0) {
               return StringImageDecoder.decodeImage(gifData);
            }
         } catch (Throwable e) {
            return null;
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Style A supplies the background color and style C the foreground color for the set bits.
    * Style B selects the pattern: 2 selects the first eight bytes of hatchBits, 3 the next eight,
    * and so on.
    */
   TexturePaint createHatchPaint(Adapter adapter, CellValue format, int dpiX, int dpiY) {
      int background = this.packRgb(adapter.getColor(format.getStyleA()));
      int foreground = this.packRgb(adapter.getColor(format.getStyleC()));
      // Type 1 is TYPE_INT_RGB, so the tile is opaque and ignores alpha.
      BufferedImage image = new BufferedImage(8, 8, 1);
      int offset = (format.getStyleB() - 2) * 8;

      for (int row = 0; row < 8; row++) {
         // The byte is sign-extended to an int, but only bits 0 to 7 are tested, so negative table
         // values work the same as positive ones.
         int bits = hatchBits[offset + row];
         int column = 7;

         for (int bit = 0; bit < 8; bit++) {
            // Bit 7 is drawn at column 0 and bit 0 at column 7, so the most significant bit is the
            // leftmost pixel; a row value of 1 sets only the rightmost pixel to the foreground
            // color.
            image.setRGB(column--, row, (bits & 1 << bit) == 0 ? background : foreground);
         }
      }

      // The 8-pixel tile is scaled by dpi/96 and rounded: 96 dpi keeps 8, 120 gives 10, and 144
      // gives 12.
      Rectangle anchor = new Rectangle(0, 0, (int)(8.0 * dpiX / 96.0 + 0.5), (int)(8.0 * dpiX / 96.0 + 0.5));
      return new TexturePaint(image, anchor);
   }

   /**
    * Width 1 returns the given array itself, not a copy; any other width makes a new array, each
    * entry multiplied by the width.
    */
   float[] scaleDashArray(float[] dashes, int width) {
      if (width == 1) {
         return dashes;
      } else {
         float[] scaled = new float[dashes.length];

         for (int index = 0; index < dashes.length; index++) {
            scaled[index] = dashes[index] * width;
         }

         return scaled;
      }
   }

   /**
    * When the bundled texture class cannot be loaded, the texture name itself is drawn as a text
    * tile.
    */
   private Paint createTextureOrText(CellValue format, java.awt.Component component, int dpiX, int dpiY) {
      java.awt.Image image = this.loadTextureImage(format);
      return image == null
         ? this.createTextPaint(textureNames[format.getStyleB() - 65], dpiX, dpiY)
         : this.createImagePaint(image, component, dpiX, dpiY);
   }

   /**
    * PixelGrabber with -1 width and height covers the whole image, and grabPixels blocks until the
    * grab completes, so the image's size is known before the tile buffer is allocated. A failed or
    * aborted grab, or any exception, gives null.
    */
   private TexturePaint createImagePaint(java.awt.Image image, java.awt.Component component, int dpiX, int dpiY) {
      try {
         if (image == null) {
            return null;
         } else {
            PixelGrabber grabber = new PixelGrabber(image, 0, 0, -1, -1, true);
            if (!grabber.grabPixels()) {
               return null;
            } else {
               Rectangle anchor = new Rectangle(0, 0, grabber.getWidth(), grabber.getHeight());
               // The image is copied into an opaque buffer of its own pixel size; only the anchor
               // is scaled, so a 40x20 image at 120 dpi tiles at 50x25.
               BufferedImage buffer = new BufferedImage(anchor.width, anchor.height, 1);
               if (this.pendingImages == null) {
                  this.pendingImages = new Vector();
               }

               // keep the buffer so imageUpdate can redraw it while the image is still loading
               this.pendingImages.addElement(new PatternPaintCache.ImageEntry(image, buffer, component));
               // Passing this as observer makes later loading progress come back through
               // imageUpdate, which redraws this same buffer using the entry added just above.
               buffer.getGraphics().drawImage(image, 0, 0, this);
               anchor.width = (int)(anchor.width * dpiX / 96.0 + 0.5);
               anchor.height = (int)(anchor.height * dpiY / 96.0 + 0.5);
               return new TexturePaint(buffer, anchor);
            }
         }
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * A 1x1 scratch image exists only to get default font metrics before the real size is known.
    * The tile is the text width plus one line height of margin on each side, and two line heights
    * tall. With a 16-pixel line and 60-pixel text, the tile is 92x32; the text starts at x=16 with
    * its baseline at 8 plus the ascent, which centers the line vertically. The text is light gray
    * on white.
    */
   private TexturePaint createTextPaint(String text, int dpiX, int dpiY) {
      if (text != null && text.length() >= 1) {
         try {
            BufferedImage scratch = new BufferedImage(1, 1, 1);
            FontMetrics fontMetrics = scratch.getGraphics().getFontMetrics();
            int lineHeight = fontMetrics.getHeight();
            Rectangle anchor = new Rectangle(0, 0, lineHeight * 2 + fontMetrics.stringWidth(text), lineHeight * 2);
            BufferedImage image = new BufferedImage(anchor.width, anchor.height, 1);
            Graphics graphics = image.getGraphics();
            graphics.setColor(Color.white);
            graphics.fillRect(0, 0, anchor.width, anchor.height);
            graphics.setColor(Color.lightGray);
            graphics.drawString(text, lineHeight, lineHeight / 2 + fontMetrics.getAscent());
            anchor.width = (int)(anchor.width * dpiX / 96.0 + 0.5);
            anchor.height = (int)(anchor.height * dpiY / 96.0 + 0.5);
            return new TexturePaint(image, anchor);
         } catch (Throwable e) {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Same class lookup as loadImageFromClass, but the decoded image goes straight into
    * createImagePaint and is not stored in textureImages.
    */
   private TexturePaint createGifPaint(String className, java.awt.Component component, int dpiX, int dpiY) {
      if (className != null && className.length() >= 1) {
         try {
            GIFData data = newGifData(className);
            if (data == null) {
               return null;
            }

            String gifData = data.getGifData();
            if (gifData != null && gifData.length() > 0) {
               return this.createImagePaint(StringImageDecoder.decodeImage(gifData), component, dpiX, dpiY);
            }
         } catch (Throwable e) {
            return null;
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Tries each way of reading the name in turn, and the first non-null paint wins. The order is:
    * a URL, then a file name through the default Toolkit, then a GIFData class name, then the name
    * drawn as text. Since the text fallback only fails on an exception, an ordinary name almost
    * always yields some paint.
    */
   private TexturePaint createNamedPaint(String name, java.awt.Component component, int dpiX, int dpiY) {
      if (name != null && name.length() >= 1) {
         TexturePaint paint = this.createUrlPaint(name, component, dpiX, dpiY);
         if (paint == null) {
            paint = name != null && name.length() >= 1
               ? this.createImagePaint(Toolkit.getDefaultToolkit().getImage(name), component, dpiX, dpiY)
               : null;
         }

         if (paint == null) {
            paint = this.createGifPaint(name, component, dpiX, dpiY);
         }

         if (paint == null) {
            paint = this.createTextPaint(name, dpiX, dpiY);
         }

         return paint;
      } else {
         return null;
      }
   }

   /**
    * A malformed URL throws from the URL constructor and is caught, so a plain file name or class
    * name simply falls through to the next attempt.
    */
   private TexturePaint createUrlPaint(String location, java.awt.Component component, int dpiX, int dpiY) {
      if (location != null && location.length() >= 1) {
         try {
            java.awt.Image image = Toolkit.getDefaultToolkit().getImage(new URL(location));
            return this.createImagePaint(image, component, dpiX, dpiY);
         } catch (Throwable e) {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Finds the pending entry whose image is the one being reported, comparing by reference. A
    * frame or full image redraws that entry's buffer and repaints its component so the new pixels
    * show. Returning false once ALLBITS or ABORT is seen tells the image producer to stop sending
    * updates for this observer.
    */
   @Override
   public boolean imageUpdate(java.awt.Image image, int infoflags, int x, int y, int width, int height) {
      PatternPaintCache.ImageEntry entry = null;
      if (this.pendingImages != null) {
         for (int index = 0; index < this.pendingImages.size(); index++) {
            if (((PatternPaintCache.ImageEntry)this.pendingImages.elementAt(index)).image == image) {
               entry = (PatternPaintCache.ImageEntry)this.pendingImages.elementAt(index);
               break;
            }
         }
      }

      // FRAMEBITS or ALLBITS: redraw the buffer and repaint its component
      if (entry != null && (infoflags & 48) != 0) {
         entry.buffer.getGraphics().drawImage(image, 0, 0, this);
         entry.target.repaint();
      }

      // loading is finished once ALLBITS or ABORT arrives
      boolean stillLoading = (infoflags & 160) == 0;
      if (entry != null) {
         if (!stillLoading) {
            // Clearing the fields before removal drops the references to the image, buffer and
            // component, even if something else still holds the entry.
            entry.image = null;
            entry.buffer = null;
            entry.target = null;
            this.pendingImages.removeElement(entry);
            // Resetting to null lets createImagePaint create a fresh list the next time, and keeps
            // the null check at the top of imageUpdate meaningful.
            if (this.pendingImages.size() < 1) {
               this.pendingImages = null;
            }
         }
      }

      return stillLoading;
   }

   /**
    * One cached paint plus the key it was built for. The key fields other than format only count
    * for the format kinds that matches checks.
    */
   class PaintCacheEntry {
      public Paint paint;
      public CellValue format;
      public int x;
      public int y;
      public int width;
      public int height;
      public int dpiX;
      public int dpiY;

      /**
       * Formats that compare as different never match. For a match, number formats also need
       * identical bounds, because their gradients use absolute coordinates. Ref, formula and text
       * formats need identical dpi, because their tiles are dpi-scaled. Any other kind matches on
       * the format alone.
       */
      public boolean matches(CellValue value, int x, int y, int width, int height, int dpiX, int dpiY) {
         if (!value.sameAs(this.format)) {
            return false;
         }
         if (value.isNumber()) {
            return x == this.x && y == this.y && width == this.width && height == this.height;
         }
         if (value.isRef()) {
            return dpiX == this.dpiX && dpiY == this.dpiY;
         }
         if (value.isFormula()) {
            return dpiX == this.dpiX && dpiY == this.dpiY;
         }
         if (value.isText()) {
            return dpiX == this.dpiX && dpiY == this.dpiY;
         }
         return true;
      }

      /**
       * The entry keeps its own CellValue, allocated the first time and refilled through copyFrom
       * when the slot is reused, so the key does not share the caller's object.
       */
      public void store(CellValue value, int x, int y, int width, int height, int dpiX, int dpiY) {
         if (this.format == null) {
            this.format = new CellValue();
         }
         this.format.copyFrom(value);
         this.x = x;
         this.y = y;
         this.width = width;
         this.height = height;
         this.dpiX = dpiX;
         this.dpiY = dpiY;
      }
   }

   /**
    * A stroke cache key of style and clamped width, together with the BasicStroke built for it.
    */
   class StrokeEntry {
      public int style;
      public int width;
      public BasicStroke stroke;
   }

   /**
    * Links a loading image to the buffer it is being drawn into and the component to repaint, so
    * imageUpdate can find both from the image alone.
    */
   class ImageEntry {
      public java.awt.Image image;
      public BufferedImage buffer;
      public java.awt.Component target;

      ImageEntry(java.awt.Image image, BufferedImage buffer, java.awt.Component target) {
         this.image = image;
         this.buffer = buffer;
         this.target = target;
      }
   }
}
