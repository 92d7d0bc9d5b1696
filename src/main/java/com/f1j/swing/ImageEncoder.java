package com.f1j.swing;

import com.f1j.awt.Adapter;
import com.f1j.image.LzwGifEncoder;
import com.f1j.image.PixelImage;
import com.f1j.image.PngEncoder;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.ChartElement;
import com.elrevia.paint.Polygon2;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.GRObjectPos;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetOptions;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;
import com.f1j.xml.dom.XmlNode;
import com.f1j.xml.dom.XmlDocument;
import com.f1j.xml.dom.XmlElement;
import com.f1j.xml.XsltEngineHolder;
import com.f1j.xml.xslt.XsltProcessor;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds the image from the most recent render and the palette settings used to encode it; each
 * render replaces the image, so encoding always reflects the last render.
 */
public abstract class ImageEncoder
  extends Obj
{
  /**
   * Null means image-map collection is off; when non-null, drawObject installs it as the canvas
   * clip region so drawing records regions into it.
   */
  private ChartElement imageMap;
  /**
   * Null until a render succeeds, or when offscreen image creation returned null;
   * buildIndexedImage then returns null and the writers fail.
   */
  private Image image;
  /**
   * Upper bound on entries in the optimized palette; resetPaletteState sets it to -1, and only
   * useOptimizedPalette and setOptimizedPalette give it a positive value again.
   */
  private int paletteSize = 256;
  private int[] palette;
  /**
   * buildIndexedImage checks the modes in this order: allColors, standardPalette, a caller
   * palette, grayScale, and otherwise the optimized palette.
   */
  private boolean allColors = false;
  private boolean standardPalette = false;
  private boolean grayScale = false;
  /**
   * Independent of the other mode flags and never cleared by resetPaletteState; when on, exact
   * matches with standard16Table get their own palette slots.
   */
  private boolean standard16Colors = true;
  /**
   * Dots per inch, captured once at construction and used to convert twips (1440 per inch) to
   * pixels.
   */
  private int screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
  /**
   * findColorIndex binary-searches this table, which needs ascending order, so buildIndexedImage
   * sorts it in place first; being static, the sorted order then persists for every instance.
   */
  private static int[] standard16Table = { -16777216, -16776961, -16711936, -16711681, -65536, -65281, -256, -1, -16777088, -16744448, -16744320, -8388608, -8388480, -8355840, -8355712, -4144960 };
  
  /**
   * Fixed palette for standard-palette mode; createIndexedImageFromPixels sorts it in place before
   * use.
   */
  private static int[] extendedPalette = { -1, -52, -103, -154, -205, -256, -13057, -13108, -13159, -13210, -13261, -13312, -26113, -26164, -26215, -26266, -26317, -26368, -32640, -39169, -39220, -39271, -39322, -39373, -39424, -52225, -52276, -52327, -52378, -52429, -52480, -65281, -65332, -65383, -65434, -65485, -65536, -3342337, -3342388, -3342439, -3342490, -3342541, -3342592, -3355393, -3355444, -3355495, -3355546, -3355597, -3355648, -3368449, -3368500, -3368551, -3368602, -3368653, -3368704, -3381505, -3381556, -3381607, -3381658, -3381709, -3381760, -3394561, -3394612, -3394663, -3394714, -3394765, -3394816, -3407617, -3407668, -3407719, -3407770, -3407821, -3407872, -4144960, -6684673, -6684724, -6684775, -6684826, -6684877, -6684928, -6697729, -6697780, -6697831, -6697882, -6697933, -6697984, -6710785, -6710836, -6710887, -6710938, -6710989, -6711040, -6723841, -6723892, -6723943, -6723994, -6724045, -6724096, -6736897, -6736948, -6736999, -6737050, -6737101, -6737152, -6749953, -6750004, -6750055, -6750106, -6750157, -6750208, -6908266, -8355712, -8355840, -8388480, -8388608, -10027009, -10027060, -10027111, -10027162, -10027213, -10027264, -10040065, -10040116, -10040167, -10040218, -10040269, -10040320, -10053121, -10053172, -10053223, -10053274, -10053325, -10053376, -10066177, -10066228, -10066279, -10066330, -10066381, -10066432, -10079233, -10079284, -10079335, -10079386, -10079437, -10079488, -10092289, -10092340, -10092391, -10092442, -10092493, -10092544, -12566464, -13369345, -13369396, -13369447, -13369498, -13369549, -13369600, -13382401, -13382452, -13382503, -13382554, -13382605, -13382656, -13395457, -13395508, -13395559, -13395610, -13395661, -13395712, -13408513, -13408564, -13408615, -13408666, -13408717, -13408768, -13421569, -13421620, -13421671, -13421722, -13421773, -13421824, -13434625, -13434676, -13434727, -13434778, -13434829, -13434880, -16711681, -16711732, -16711783, -16711834, -16711885, -16711936, -16724737, -16724788, -16724839, -16724890, -16724941, -16724992, -16737793, -16737844, -16737895, -16737946, -16737997, -16738048, -16744320, -16744448, -16750849, -16750900, -16750951, -16751002, -16751053, -16751104, -16763905, -16763956, -16764007, -16764058, -16764109, -16764160, -16776961, -16777012, -16777063, -16777088, -16777114, -16777165, -16777216 };
  /**
   * One-entry cache of the last looked-up color and its index, shared by addColorToPalette and
   * findNearestColorIndex; an index is only meaningful for the table that produced it, so callers
   * set lastIndex to -1 before switching tables.
   */
  private int lastColor = -1;
  private int lastIndex = -1;
  /**
   * Same cache for standard16Table lookups in addColorToPalette; it indexes the static table,
   * which keeps its order once sorted.
   */
  private int lastStandardColor = -1;
  private int lastStandardIndex = -1;
  private static String compressGifClassName = "com.f1j.swing.CompressGIF";
  
  /**
   * Counts the color in the sorted color table, inserting it if new.
   * Returns the new number of entries in the table.
   */
  private int addColorToPalette(int[] colors, int[] counts, int[] standardCounts, int count, int color)
  {
    // Exact standard colors are only tallied in standardCounts and never enter colors, so the
    // optimized part of the palette holds only the remaining colors.
    if (this.standard16Colors)
    {
      if ((this.lastStandardColor == color) && (this.lastStandardIndex >= 0))
      {
        standardCounts[this.lastStandardIndex] += 1;
        return count;
      }
      int i = findColorIndex(standard16Table, color);
      if (i >= 0)
      {
        this.lastStandardColor = color;
        this.lastStandardIndex = i;
        standardCounts[i] += 1;
        return count;
      }
    }
    if (count == 0)
    {
      colors[0] = color;
      counts[0] = 1;
      this.lastColor = color;
      this.lastIndex = 0;
      return 1;
    }
    // Fast path for runs of identical pixels; lastIndex stays accurate because every lookup and
    // insertion below updates it.
    if (this.lastColor == color)
    {
      counts[this.lastIndex] += 1;
      return count;
    }
    // Binary search over colors[0..count-1], which stays in ascending signed-int order, so opaque
    // ARGB values, which are negative, sort before translucent ones.
    int i = 0;
    int j = count - 1;
    int k;
    while (i <= j)
    {
      k = (i + j) / 2;
      int m = colors[k];
      if (m == color)
      {
        this.lastColor = color;
        this.lastIndex = k;
        counts[k] += 1;
        return count;
      }
      if (color < m) {
        j = k - 1;
      } else {
        i = k + 1;
      }
    }
    this.lastColor = color;
    
    // A failed search always ends with j == i - 1, so i is the insertion point. Example: colors
    // {10, 30}, color 20: k=0 gives i=1, k=1 gives j=0, so 20 goes to index 1 and 30 shifts right,
    // giving {10, 20, 30}.
    this.lastIndex = (j < i ? i : j);
    // The caller has to leave room for count + 1 entries; buildIndexedImage grows both arrays
    // before each call.
    for (k = count; k > this.lastIndex; k--)
    {
      colors[k] = colors[(k - 1)];
      counts[k] = counts[(k - 1)];
    }
    colors[this.lastIndex] = color;
    counts[this.lastIndex] = 1;
    return count + 1;
  }
  
  private Image createOffscreenImage(int width, int height)
  {
    // Component.createImage returns null on a component with no native peer, so addNotify creates
    // one; the frame is never shown and is disposed once the image exists.
    Frame frame = new Frame();
    frame.addNotify();
    Image offscreen = frame.createImage(width, height);
    frame.dispose();
    return offscreen;
  }
  
  /**
   * Measures the object at the sheet's current zoom and draws it at that zoom, filling the whole
   * image with no margins.
   */
  void renderObject(JBook book, GRObject object)
    throws F1Exception
  {
    Rectangle size = getObjectSize(book, object, true);
    drawObject(book, object, size.width, size.height, size.width, size.height, object.getSheet().getSheetOptions().getZoom());
  }
  
  /**
   * Keeps the object's aspect ratio: fitObjectToDimension shrinks fitted to the largest fitting
   * size and returns the matching zoom, while the image keeps the requested size, so drawObject
   * centers the drawing.
   */
  void renderObject(JBook book, GRObject object, int width, int height)
    throws F1Exception
  {
    Dimension fitted = new Dimension(width, height);
    int zoom = fitObjectToDimension(book, object, fitted);
    drawObject(book, object, width, height, fitted.width, fitted.height, zoom);
  }
  
  /**
   * Draws at the caller's zoom into the full requested area, with no aspect fitting.
   */
  void renderObject(JBook book, GRObject object, int width, int height, int zoom)
    throws F1Exception
  {
    drawObject(book, object, width, height, width, height, zoom);
  }
  
  private void drawObject(JBook book, GRObject object, int width, int height, int drawWidth, int drawHeight, int zoom)
    throws F1Exception
  {
    // Only objects whose type is 5 are rendered; any other type throws before an image is created.
    if (object.getType() != 5) {
      throw new F1Exception((short)37);
    }
    if ((width <= 0) || (height <= 0) || (zoom < 0) || (drawWidth <= 0) || (drawHeight <= 0)) {
      throw new F1Exception((short)2);
    }
    // Replaces any previous image; when creation fails, the method returns silently and leaves
    // image null.
    this.image = createOffscreenImage(width, height);
    if (this.image == null) {
      return;
    }
    // The cast requires the book's adapter to be a SwingViewAdapter; any other adapter raises
    // ClassCastException.
    Adapter adapter = (SwingViewAdapter)book.getAdapter();
    Canvas canvas = adapter.getDC(this.image.getGraphics());
    
    // center the drawing inside the image
    int i = (width - drawWidth) / 2;
    int j = (height - drawHeight) / 2;
    // Offsets are nonzero only when the drawing area is smaller than the image; for example, width
    // 200 and drawWidth 150 give a 25-pixel margin on each side. The whole image is filled first
    // so the margins are painted, then the origin shifts so the object lands in the middle.
    if ((i != 0) || (j != 0))
    {
      canvas.setFillState(5);
      canvas.resetFillStyle();
      canvas.fillArea(0, 0, width, height);
      canvas.shiftOrigin(i, j);
    }
    canvas.setZoom(zoom);
    if (isCreateImageMap())
    {
      // The map root gets the same offsets the canvas origin was shifted by.
      this.imageMap.initialize((short)0, i, j);
      canvas.setClipRegion(this.imageMap);
    }
    else
    {
      // Clearing the clip region keeps a canvas from carrying a region over when no map is wanted.
      canvas.setClipRegion((ChartElement)null);
    }
    object.draw(canvas, drawWidth, drawHeight);
    // The canvas obtained from getDC is handed back to the adapter once drawing finishes.
    adapter.release(canvas);
  }
  
  /**
   * Measures with the sheet zoom forced to 100 and draws at zoom 100, whatever the sheet's own
   * zoom is.
   */
  void renderObjectAtFullScale(JBook book, GRObject object)
    throws F1Exception
  {
    Rectangle size = getObjectSize(book, object, false);
    drawObject(book, object, size.width, size.height, size.width, size.height, 100);
  }
  
  /**
   * Exact binary search; colors must be ascending, and the result is -1 when the color is absent.
   */
  private int findColorIndex(int[] colors, int color)
  {
    int i = 0;
    int j = colors.length - 1;
    while (i <= j)
    {
      int k = (i + j) / 2;
      int m = colors[k];
      if (m == color) {
        return k;
      }
      if (color < m) {
        j = k - 1;
      } else {
        i = k + 1;
      }
    }
    return -1;
  }
  
  /**
   * Reflective no-argument construction; any failure, including an unknown class name, is
   * swallowed and returns null, which writeImage treats as a reason to use the built-in encoder.
   */
  private Object createInstanceOf(String className)
  {
    try
    {
      Class instanceClass = Class.forName(className);
      if (instanceClass != null) {
        return instanceClass.newInstance();
      }
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * Tries the cache first, then an exact binary search of the sorted first count entries; on a
   * miss, it scans the whole array for the smallest colorDistance, keeping the lowest index on
   * ties. Whatever it finds is cached.
   */
  private int findNearestColorIndex(int[] colors, int count, int color)
  {
    if ((this.lastIndex >= 0) && (this.lastColor == color)) {
      return this.lastIndex;
    }
    int i = 0;
    int j = count - 1;
    int k;
    while (i <= j)
    {
      k = (i + j) / 2;
      int m = colors[k];
      if (m == color)
      {
        this.lastIndex = k;
        this.lastColor = color;
        return k;
      }
      if (color < m) {
        j = k - 1;
      } else {
        i = k + 1;
      }
    }
    int m = colorDistance(color, colors[0]);
    int n = 0;
    for (int i1 = 1; i1 < colors.length; i1++)
    {
      int i2 = colorDistance(color, colors[i1]);
      if (i2 < m)
      {
        m = i2;
        n = i1;
      }
    }
    this.lastIndex = n;
    this.lastColor = color;
    return n;
  }
  
  /** Sum of the absolute differences of the alpha, red, green and blue channels. */
  private static final int colorDistance(int color1, int color2)
  {
    // Alpha is taken with >>> because the top bit is the sign bit. Example: 0xFF102030 versus
    // 0xFF0F2234 gives 0 + 1 + 2 + 4 = 7.
    return Math.abs(((color1 & 0xFF000000) >>> 24) - ((color2 & 0xFF000000) >>> 24)) + Math.abs(((color1 & 0xFF0000) >> 16) - ((color2 & 0xFF0000) >> 16)) + Math.abs(((color1 & 0xFF00) >> 8) - ((color2 & 0xFF00) >> 8)) + Math.abs((color1 & 0xFF) - (color2 & 0xFF));
  }
  
  private PixelImage buildIndexedImage()
  {
    if (this.image == null) {
      return null;
    }
    // With forceRGB true and -1 for width and height, the grabber returns the whole image as
    // default ARGB ints.
    PixelGrabber grabber = new PixelGrabber(this.image, 0, 0, -1, -1, true);
    if (grabber == null) {
      return null;
    }
    try
    {
      // grabPixels returns false when the grab fails or is aborted; that case and an interruption
      // both yield null.
      if (!grabber.grabPixels()) {
        return null;
      }
    }
    catch (InterruptedException e)
    {
      return null;
    }
    int width = grabber.getWidth();
    int height = grabber.getHeight();
    int[] pixels = (int[])grabber.getPixels();
    if (pixels == null) {
      return null;
    }
    if (this.allColors) {
      return createDirectImage(pixels, width, height);
    }
    if (this.standardPalette) {
      return createIndexedImageFromPixels(extendedPalette, pixels, width, height);
    }
    if (this.palette != null) {
      return createIndexedImageFromPixels(this.palette, pixels, width, height);
    }
    if (this.grayScale)
    {
      // 256 opaque grays with equal channels; for example, i = 128 gives 0xFF808080.
      int[] grayPalette = new int[256];
      for (int i = 0; i < 256; i++) {
        grayPalette[i] = (0xFF000000 | i << 16 | i << 8 | i);
      }
      return createIndexedImageFromPixels(grayPalette, pixels, width, height);
    }
    if (this.standard16Colors) {
      // Sorted before the counting pass because addColorToPalette relies on findColorIndex's
      // binary search.
      sortPalette(standard16Table);
    }
    int[] standardCounts = this.standard16Colors ? new int[standard16Table.length] : null;
    int colorCount = 0;
    int[] colors = new int[256];
    int[] counts = new int[256];
    for (int k = 0; k < pixels.length; k++)
    {
      // Grows both arrays by 256 before the call, since addColorToPalette may insert one new
      // entry.
      if (colorCount == colors.length)
      {
        int[] newColors = new int[colorCount + 256];
        int[] newCounts = new int[colorCount + 256];
        System.arraycopy(colors, 0, newColors, 0, colorCount);
        System.arraycopy(counts, 0, newCounts, 0, colorCount);
        colors = newColors;
        counts = newCounts;
      }
      colorCount = addColorToPalette(colors, counts, standardCounts, colorCount, pixels[k]);
    }
    // Each standard color that actually occurs reserves one palette slot.
    int usedStandardCount = 0;
    if (this.standard16Colors) {
      for (int k = 0; k < standardCounts.length; k++) {
        if (standardCounts[k] > 0) {
          usedStandardCount++;
        }
      }
    }
    // Example: with paletteSize 256 and 3 standard colors seen, 253 slots remain for all other
    // colors.
    int maxColors = this.paletteSize - usedStandardCount;
    int[] originalColors = null;
    int[] colorMap = null;
    // With too many distinct colors, an unmerged copy is kept in originalColors for mapping pixels
    // later, and colors is merged in place down to maxColors entries.
    if (colorCount > maxColors)
    {
      originalColors = new int[colorCount];
      System.arraycopy(colors, 0, originalColors, 0, colorCount);
      colorMap = new int[colorCount];
      mergeClosestColors(colors, counts, colorCount, maxColors);
    }
    else
    {
      // Otherwise every distinct color fits and is kept exactly.
      maxColors = colorCount;
    }
    // The palette holds the standard colors that occur, followed by the kept or merged colors.
    int[] newPalette = new int[usedStandardCount + maxColors];
    int k = 0;
    int i2;
    if (this.standard16Colors) {
      for (i2 = 0; i2 < standard16Table.length; i2++) {
        if (standardCounts[i2] > 0) {
          newPalette[(k++)] = standard16Table[i2];
        }
      }
    }
    for (i2 = 0; i2 < maxColors; i2++) {
      newPalette[(k++)] = colors[i2];
    }
    if (originalColors == null) {
      // With no merging, every pixel color is in newPalette exactly, so direct nearest-color
      // mapping finds exact matches.
      return createIndexedImageFromPixels(newPalette, pixels, width, height);
    }
    // Sorted so findNearestColorIndex can binary-search it for exact matches.
    sortPalette(newPalette);
    if (this.standard16Colors)
    {
      // Standard colors were tallied separately and are missing from originalColors; adding them
      // lets every pixel find itself there. The flag is switched off for the loop so
      // addColorToPalette inserts them instead of tallying them again, and colorMap serves as the
      // counts array because its values are overwritten below.
      this.standard16Colors = false;
      for (i2 = 0; i2 < standardCounts.length; i2++) {
        if (standardCounts[i2] > 0)
        {
          if (colorCount == originalColors.length)
          {
            int[] newColors = new int[colorCount + standardCounts.length];
            int[] newMap = new int[colorCount + standardCounts.length];
            System.arraycopy(originalColors, 0, newColors, 0, colorCount);
            System.arraycopy(colorMap, 0, newMap, 0, colorCount);
            originalColors = newColors;
            colorMap = newMap;
          }
          colorCount = addColorToPalette(originalColors, colorMap, standardCounts, colorCount, standard16Table[i2]);
        }
      }
      this.standard16Colors = true;
    }
    // The cache still refers to the originalColors table, so it is cleared before lookups in
    // newPalette.
    this.lastIndex = -1;
    // colorMap[n] becomes the palette index nearest to original color n, so each distinct color is
    // matched against the palette only once.
    for (i2 = 0; i2 < colorCount; i2++) {
      colorMap[i2] = findNearestColorIndex(newPalette, newPalette.length, originalColors[i2]);
    }
    int i4 = 0;
    byte[] indexedPixels = new byte[pixels.length];
    // Each pixel is found exactly in originalColors and translated through colorMap; the byte cast
    // keeps the low 8 bits, which hold the whole index while the palette has at most 256 entries.
    this.lastIndex = -1;
    for (i2 = 0; i2 < pixels.length; i2++)
    {
      i4 = pixels[i2];
      i4 = findNearestColorIndex(originalColors, colorCount, i4);
      indexedPixels[i2] = ((byte)colorMap[i4]);
    }
    return createIndexedImage(newPalette, indexedPixels, width, height);
  }
  
  /**
   * Stops scanning at the first pixel whose alpha isn't 255; the grabbed array itself becomes the
   * image's pixel data.
   */
  private PixelImage createDirectImage(int[] pixels, int width, int height)
  {
    boolean hasAlpha = false;
    int i = 0;
    while ((!hasAlpha) && (i < pixels.length))
    {
      int j = (pixels[i] & 0xFF000000) >>> 24;
      hasAlpha = j != 255;
      i++;
    }
    PixelImage pixelImage = new PixelImage(width, height, hasAlpha);
    pixelImage.argbPixels = pixels;
    return pixelImage;
  }
  
  /**
   * Splits packed palette entries into separate channel arrays. The alpha array exists only once
   * some entry is not fully opaque, and the entries before it are back-filled with -1, the byte
   * for 0xFF.
   */
  private PixelImage createIndexedImage(int[] colors, byte[] indexedPixels, int width, int height)
  {
    byte[] alpha = null;
    byte[] red = new byte[colors.length];
    byte[] green = new byte[colors.length];
    byte[] blue = new byte[colors.length];
    for (int i = 0; i < colors.length; i++)
    {
      int j = colors[i];
      int k = (j & 0xFF000000) >>> 24;
      if ((k != 255) && (alpha == null))
      {
        alpha = new byte[colors.length];
        for (int m = 0; m < i; m++) {
          alpha[m] = -1;
        }
      }
      if (alpha != null) {
        alpha[i] = ((byte)k);
      }
      red[i] = ((byte)((j & 0xFF0000) >> 16));
      green[i] = ((byte)((j & 0xFF00) >> 8));
      blue[i] = ((byte)(j & 0xFF));
    }
    // Chooses the smallest depth out of 1, 2, 4 and 8 bits that covers the palette; for example, 5
    // colors give 4 bits and 17 give 8.
    int bitDepth = 1;
    if (colors.length > 16) {
      bitDepth = 8;
    } else if (colors.length > 4) {
      bitDepth = 4;
    } else if (colors.length > 2) {
      bitDepth = 2;
    }
    PixelImage pixelImage = new PixelImage(width, height, bitDepth, red, green, blue, alpha);
    pixelImage.indexedPixels = indexedPixels;
    return pixelImage;
  }
  
  private PixelImage createIndexedImageFromPixels(int[] colors, int[] pixels, int width, int height)
  {
    // Sorts the passed array in place, so a stored palette or static table keeps the sorted order
    // afterwards.
    sortPalette(colors);
    byte[] indexedPixels = new byte[pixels.length];
    // Cleared because the cache may hold an index into a different table.
    this.lastIndex = -1;
    for (int i = 0; i < pixels.length; i++) {
      indexedPixels[i] = ((byte)findNearestColorIndex(colors, colors.length, pixels[i]));
    }
    return createIndexedImage(colors, indexedPixels, width, height);
  }
  
  public Image getImage()
  {
    // Outside allColors mode, returns a new image built from the indexed pixels with an 8-bit
    // IndexColorModel; the palette's alpha table is not passed to that color model.
    if ((this.image != null) && (this.allColors == false))
    {
      PixelImage pixelImage = buildIndexedImage();
      if (pixelImage == null) {
        return null;
      }
      return Toolkit.getDefaultToolkit().createImage(new PixelImageProducer(pixelImage.width, pixelImage.height, new IndexColorModel(8, pixelImage.paletteRed.length, pixelImage.paletteRed, pixelImage.paletteGreen, pixelImage.paletteBlue), pixelImage.indexedPixels));
    }
    return this.image;
  }
  
  /**
   * Looks up a region by type and name directly under the map root and copies its coordinates into
   * an AWT Polygon.
   */
  Polygon getImageMapArea(short type, String name)
    throws F1Exception
  {
    if (!isCreateImageMap()) {
      throw new F1Exception((short)1);
    }
    Polygon2 area = this.imageMap.findPolygon(type, name);
    return new Polygon(area.xs, area.ys, area.count);
  }
  
  /**
   * Same as above, but searches inside the child node selected by parentType and parentName.
   */
  Polygon getImageMapArea(short parentType, String parentName, short type, String name)
    throws F1Exception
  {
    if (!isCreateImageMap()) {
      throw new F1Exception((short)1);
    }
    Polygon2 area = this.imageMap.findNode(parentType, parentName).findPolygon(type, name);
    return new Polygon(area.xs, area.ys, area.count);
  }
  
  ChartElement getImageMapSection(short parentType, String parentName, short type, String name)
    throws F1Exception
  {
    if (!isCreateImageMap()) {
      throw new F1Exception((short)1);
    }
    return this.imageMap.findNode(parentType, parentName).findNode(type, name);
  }
  
  /**
   * Returns the object's size in pixels; only width and height are meaningful. With useCurrentZoom
   * false, the sheet zoom is set to 100 for the measurement and put back afterwards, so the size
   * is unaffected by the zoom.
   */
  private Rectangle getObjectSize(JBook book, GRObject object, boolean useCurrentZoom)
    throws F1Exception
  {
    SheetImpl sheet = object.getSheet();
    SheetOptions options = sheet.getSheetOptions();
    int i = -1;
    if (!useCurrentZoom)
    {
      i = options.getZoom();
      if (i != 100) {
        options.setZoom(100);
      }
    }
    Rectangle bounds = new Rectangle();
    // Sheets of type 1 take the object's own twips size; others convert its anchor positions
    // through the book.
    if (sheet.getSheetType() == 1)
    {
      var twips = object.getTwipsCoordinates();
      bounds.setSize(twips.width, twips.height);
    }
    else
    {
      GRObjectPos pos = object.getPos();
      book.objectPosToTwips(pos.getX1(), pos.getY1(), pos.getX2(), pos.getY2(), bounds);
    }
    if ((!useCurrentZoom) && (i != 100)) {
      options.setZoom(i);
    }
    // twips to pixels
    bounds.width = ((int)(bounds.width * (this.screenResolution / 1440.0D) + 0.5D));
    // Rounds half up: 1000 twips at 96 dpi is 66.67, plus 0.5, truncated to 67 pixels.
    bounds.height = ((int)(bounds.height * (this.screenResolution / 1440.0D) + 0.5D));
    return bounds;
  }
  
  /**
   * Writes the largest size with the object's full-scale aspect ratio that fits in size back into
   * size, and returns the zoom percentage relative to the full-scale size.
   */
  int fitObjectToDimension(JBook book, GRObject object, Dimension size)
    throws F1Exception
  {
    Rectangle bounds = getObjectSize(book, object, false);
    double d1 = (double)bounds.width / bounds.height;
    int i = (int)(size.height * d1 + 0.5D);
    // i is the width implied by the full height and j the height implied by the full width; a
    // result one pixel over because of rounding is treated as an exact fit.
    if (i - 1 == size.width) {
      i--;
    }
    int j = (int)(size.width / d1 + 0.5D);
    if (j - 1 == size.height) {
      j--;
    }
    int k = size.width - i;
    int m = size.height - j;
    // Width-limited case, taken when the height-based width overflows or both fit but more width
    // is left over. Example: bounds 200x100, size 300x300 give i=600 and j=150, so scale 1.5, size
    // becomes 300x150, and the method returns 150.
    if ((k < 0) || ((m >= 0) && (k > m)))
    {
      double d2 = (double)j / bounds.height;
      i = (int)(d2 * bounds.width + 0.5D);
      // Recomputing from the rounded height can push the width one pixel over, so it is clamped
      // and the scale taken from the clamped width.
      if (i > size.width)
      {
        i = size.width;
        d2 = (double)i / bounds.width;
      }
      size.width = i;
      size.height = j;
      return (int)(d2 * 100.0D + 0.5D);
    }
    // Height-limited case. Example: bounds 100x200 in 300x300 give scale 1.5, size 150x300 and
    // zoom 150.
    double d2 = (double)i / bounds.width;
    j = (int)(d2 * bounds.height + 0.5D);
    if (j > size.height)
    {
      j = size.height;
      d2 = (double)j / bounds.height;
    }
    size.width = i;
    size.height = j;
    return (int)(d2 * 100.0D + 0.5D);
  }
  
  /**
   * The rendered image before any palette reduction.
   */
  public Image getOriginalImage()
  {
    return this.image;
  }
  
  public boolean isCreateImageMap()
  {
    if (this.imageMap == null) {
      return false;
    }
    return true;
  }
  
  /**
   * Reduces the color table to maxCount entries by repeatedly merging the
   * closest pair of colors into their count-weighted average.
   */
  private void mergeClosestColors(int[] colors, int[] counts, int count, int maxCount)
  {
    // For each entry, distances holds the distance to its closest other entry and nearest holds
    // that entry's index; building them compares every pair once per entry.
    int[] distances = new int[count];
    int[] nearest = new int[count];
    for (int i = 0; i < count; i++)
    {
      int n = Integer.MAX_VALUE;
      int i1 = 0;
      int i2 = 0;
      for (int i4 = 0; i4 < count; i4++) {
        if (i != i4)
        {
          int i3 = colorDistance(colors[i], colors[i4]);
          if (i3 < n)
          {
            n = i3;
            i1 = i4;
            i2 = counts[i] + counts[i4];
          }
          else if (i3 == n)
          {
            int i5 = counts[i] + counts[i4];
            if (i5 < i2)
            {
              i1 = i4;
              i2 = i5;
            }
          }
        }
      }
      distances[i] = n;
      nearest[i] = i1;
    }
    // Each round merges the entry with the smallest distance, preferring lower counts on ties,
    // with its nearest partner, removing one entry per round.
    while (count > maxCount)
    {
      int n = distances[0];
      int i1 = 0;
      int i2 = counts[0];
      for (int i3 = 1; i3 < count; i3++) {
        if (n > distances[i3])
        {
          n = distances[i3];
          i1 = i3;
          i2 = counts[i3];
        }
        else if ((n == distances[i3]) && (i2 > counts[i3]))
        {
          i1 = i3;
          i2 = counts[i3];
        }
      }
      // The merged color goes in the lower index and the higher one is removed, so the table is no
      // longer sorted; buildIndexedImage sorts the final palette.
      int min = Math.min(i1, nearest[i1]);
      int max = Math.max(i1, nearest[i1]);
      int i5 = colors[min];
      int i6 = colors[max];
      int i7 = counts[min];
      int i8 = counts[max];
      int i9 = i7 + i8;
      
      // Count-weighted channel average, scaled by 10 to round to nearest. Example: 100 with count
      // 3 and 200 with count 1 give (300 + 200) * 10 / 4 = 1250, then (1250 + 5) / 10 = 125.
      int i10 = ((((i5 & 0xFF000000) >>> 24) * i7 + ((i6 & 0xFF000000) >>> 24) * i8) * 10 / i9 + 5) / 10;
      int i11 = ((((i5 & 0xFF0000) >> 16) * i7 + ((i6 & 0xFF0000) >> 16) * i8) * 10 / i9 + 5) / 10;
      int i12 = ((((i5 & 0xFF00) >> 8) * i7 + ((i6 & 0xFF00) >> 8) * i8) * 10 / i9 + 5) / 10;
      int i13 = ((i5 & 0xFF) * i7 + (i6 & 0xFF) * i8) * 10 / i9;i13 = (i13 + 5) / 10;
      
      i5 = i10 << 24 | i11 << 16 | i12 << 8 | i13;
      colors[min] = i5;
      counts[min] = i9;
      // The merged entry's own neighbour is recomputed from scratch in the update loop below.
      distances[min] = Integer.MAX_VALUE;nearest[min] = 0;
      count--;
      // Removing index max shifts every later entry down by one, so each nearest link above max is
      // decremented to keep pointing at the same color, and links to max now point to min.
      for (int i3 = max; i3 < count; i3++)
      {
        colors[i3] = colors[(i3 + 1)];
        counts[i3] = counts[(i3 + 1)];
        distances[i3] = distances[(i3 + 1)];
        nearest[i3] = nearest[(i3 + 1)];
      }
      for (int i3 = 0; i3 < count; i3++) {
        if (nearest[i3] == max) {
          nearest[i3] = min;
        } else if (nearest[i3] > max) {
          nearest[i3] -= 1;
        }
      }
      // Compares every remaining entry with the new merged color, pointing entries to it when it
      // is closer (or equally close with a smaller combined count), and finds the merged entry's
      // new nearest at the same time.
      for (int i3 = 0; i3 < count; i3++) {
        if (i3 != min)
        {
          i6 = colorDistance(colors[i3], i5);
          i10 = i9 + counts[i3];
          if (i6 < distances[i3])
          {
            distances[i3] = i6;
            nearest[i3] = min;
          }
          else if ((i6 == distances[i3]) && (i10 < counts[i3] + counts[nearest[i3]]))
          {
            nearest[i3] = min;
          }
          if (i6 < distances[min])
          {
            distances[min] = i6;
            nearest[min] = i3;
          }
          else if ((i6 == distances[min]) && (i10 < counts[min] + counts[nearest[min]]))
          {
            nearest[min] = i3;
          }
        }
      }
    }
  }
  
  public void setCreateImageMap(boolean create)
  {
    // true makes a fresh, empty map root and discards any earlier one; it has to be set before
    // rendering for regions to be recorded.
    this.imageMap = (create ? new ChartElement() : null);
  }
  
  public void setImageMapDefaultUrl(String url)
    throws F1Exception
  {
    if (!isCreateImageMap()) {
      throw new F1Exception((short)1);
    }
    this.imageMap.setUrl(url);
  }
  
  public void setImageMapName(String name)
    throws F1Exception
  {
    if (!isCreateImageMap()) {
      throw new F1Exception((short)1);
    }
    this.imageMap.setName(name);
  }
  
  /**
   * Accepts sizes 1 to 256 and clears every other palette mode.
   */
  public void setOptimizedPalette(int size)
    throws F1Exception
  {
    if ((size > 256) || (size <= 0)) {
      throw new F1Exception((short)2);
    }
    resetPaletteState();
    this.paletteSize = size;
  }
  
  /**
   * Packs the channels into 0x00RRGGBB ints; for example, red 0xFF, green 0x80 and blue 0 give
   * 0x00FF8000. The length is not capped here, but writeRLEGIF rejects palettes over 256.
   */
  public void setPalette(byte[] red, byte[] green, byte[] blue)
    throws F1Exception
  {
    if ((red == null) || (green == null) || (blue == null) || (red.length == 0) || (green.length == 0) || (blue.length == 0) || (red.length != green.length) || (red.length != blue.length)) {
      throw new F1Exception((short)2);
    }
    resetPaletteState();
    this.palette = new int[red.length];
    for (int i = 0; i < red.length; i++) {
      this.palette[i] = ((red[i] & 0xFF) << 16 | (green[i] & 0xFF) << 8 | (blue[i] & 0xFF));
    }
  }
  
  /**
   * Copies the caller's array, so later changes to it have no effect; it must have 1 to 256
   * entries.
   */
  public void setPalette(int[] colors)
    throws F1Exception
  {
    if ((colors == null) || (colors.length == 0) || (colors.length > 256)) {
      throw new F1Exception((short)2);
    }
    resetPaletteState();
    this.palette = new int[colors.length];
    System.arraycopy(colors, 0, this.palette, 0, colors.length);
  }
  
  public void setUseStandard16Colors(boolean use)
  {
    this.standard16Colors = use;
  }
  
  /**
   * Ascending selection sort in place by signed int value, the order the binary searches expect.
   */
  private void sortPalette(int[] colors)
  {
    for (int i = 0; i < colors.length - 1; i++)
    {
      int j = i;
      int k = colors[i];
      for (int m = i + 1; m < colors.length; m++) {
        if (colors[m] < k)
        {
          j = m;
          k = colors[m];
        }
      }
      if (j != i)
      {
        colors[j] = colors[i];
        colors[i] = k;
      }
    }
  }
  
  /**
   * Clears every palette mode; standard16Colors is left as it was.
   */
  private void resetPaletteState()
  {
    this.allColors = false;
    this.standardPalette = false;
    this.grayScale = false;
    this.paletteSize = -1;
    this.palette = null;
  }
  
  public void useAllColors()
  {
    resetPaletteState();
    this.allColors = true;
  }
  
  public void useGrayScalePalette()
  {
    resetPaletteState();
    this.grayScale = true;
  }
  
  public void useOptimizedPalette()
  {
    resetPaletteState();
    this.paletteSize = 256;
  }
  
  public void useStandardPalette()
  {
    resetPaletteState();
    this.standardPalette = true;
  }
  
  private void writeImageMapNode(XmlDocument document, XmlNode parent, ChartElement element)
  {
    // Recursively mirrors the map tree as XML, naming each element by the node's type name.
    XmlElement xmlElement = document.createElement(element.getTypeName());
    parent.appendChild(xmlElement);
    // Called on every node before its attributes are read.
    element.writePolygon();
    if (element.hasAttributes())
    {
      Hashtable attributes = element.getAttributes();
      // Keys and values are paired by walking two enumerations of the same table in step.
      Enumeration keys = attributes.keys();
      Enumeration values = attributes.elements();
      while (keys.hasMoreElements()) {
        xmlElement.setAttribute(keys.nextElement().toString(), values.nextElement().toString());
      }
    }
    if (element.hasChildren())
    {
      // The child count comes from the node's list size field, which requires the node to be an
      // ObjArrayList.
      int i = ((ObjArrayList)element).size;
      for (int j = 0; j < i; j++) {
        writeImageMapNode(document, xmlElement, element.getChild(j));
      }
    }
  }
  
  private void writeWithCompressor(OutputStream stream, ImageCompressionIF compressor)
    throws IOException, F1Exception
  {
    if (compressor == null) {
      throw new F1Exception((short)2);
    }
    // Uses the indexed image unless all-colors mode is on; a missing image or a compress result
    // other than true is reported as an F1Exception.
    Image compressedImage = getImage();
    if ((compressedImage == null) || (compressor.compress(stream, compressedImage) != true)) {
      throw new F1Exception((short)1);
    }
  }
  
  public void writeImage(OutputStream stream, String format)
    throws IOException, F1Exception, ClassNotFoundException, IllegalAccessException, InstantiationException
  {
    // For the three built-in format names, the name is first tried as a class; when no usable
    // compressor results, the built-in encoder writes the stream and the method returns. GIF and
    // RLEGIF both use writeRLEGIF.
    if (format.equalsIgnoreCase("GIF"))
    {
      Object compressor = createInstanceOf("GIF");
      if ((compressor == null) || (!(compressor instanceof ImageCompressionIF)))
      {
        writeRLEGIF(stream);
        return;
      }
    }
    else if (format.equalsIgnoreCase("PNG"))
    {
      Object compressor = createInstanceOf("PNG");
      if ((compressor == null) || (!(compressor instanceof ImageCompressionIF)))
      {
        writePNG(stream);
        return;
      }
    }
    else if (format.equalsIgnoreCase("RLEGIF"))
    {
      Object compressor = createInstanceOf("RLEGIF");
      if ((compressor == null) || (!(compressor instanceof ImageCompressionIF)))
      {
        writeRLEGIF(stream);
        return;
      }
    }
    // Any other format, and a built-in name that did yield a compressor, is loaded as a class name
    // that must implement ImageCompressionIF; an unknown name raises ClassNotFoundException.
    Object compressorClass = Class.forName(format);
    if (compressorClass == null) {
      throw new F1Exception((short)2);
    }
    Object compressor = ((Class)compressorClass).newInstance();
    if ((compressor == null) || (!(compressor instanceof ImageCompressionIF))) {
      throw new F1Exception((short)2);
    }
    writeWithCompressor(stream, (ImageCompressionIF)compressor);
    // Only the compressor path flushes the stream.
    stream.flush();
  }
  
  public void writeImageMap(InputStream stylesheet, OutputStream stream)
    throws F1Exception
  {
    writeImageMapXml(stylesheet, stream, false);
  }
  
  /**
   * Builds a DOM from the map tree with the root node as the document's top element, then writes
   * it raw or runs it through the stylesheet.
   */
  private void writeImageMapXml(InputStream stylesheet, OutputStream stream, boolean rawXml)
    throws F1Exception
  {
    if (!isCreateImageMap()) {
      throw new F1Exception((short)1);
    }
    XsltEngineHolder engineHolder = new XsltEngineHolder();
    XsltProcessor processor = engineHolder.getProcessor();
    XmlDocument document = processor.createDocument();
    writeImageMapNode(document, document, this.imageMap);
    if (rawXml) {
      document.write(stream);
    } else {
      processor.transform(document, stylesheet, stream);
    }
  }
  
  public void writeImageMap(OutputStream stream)
    throws F1Exception
  {
    writeImageMapXml((InputStream)null, stream, true);
  }
  
  public void writePNG(OutputStream stream)
    throws IOException, F1Exception
  {
    // Works in every palette mode, including direct color, because buildIndexedImage returns a
    // direct-color image in all-colors mode.
    PixelImage pixelImage = buildIndexedImage();
    if (pixelImage == null) {
      throw new F1Exception((short)1);
    }
    PngEncoder pngEncoder = new PngEncoder();
    stream.write(pngEncoder.encode(pixelImage));
  }
  
   
  public void writeRLEGIF(OutputStream stream)
  		    throws IOException, F1Exception
  		  {
  		    // Rejects all-colors mode, a caller palette longer than 256 entries, and an optimized
  		    // palette size above 256.
  		    if ((this.allColors != false) || (this.palette != null) && (this.palette.length > 256) || (!this.standardPalette) && (!this.grayScale) && (this.paletteSize > 256)){
  		      throw new F1Exception((short)64);
  		    }
  		    PixelImage pixelImage = buildIndexedImage();
  		    if (pixelImage == null){
  		      throw new F1Exception((short)1);
  		    }
  		    LzwGifEncoder gifEncoder = new LzwGifEncoder();
  		    stream.write(gifEncoder.encodeGif(pixelImage));
  		  }
}
