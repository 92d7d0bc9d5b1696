/*
 * Holds one cell's formatting: shared font, border-style and shading objects, alignment and
 * number-format codes, palette color indices, protection flags and line styles, plus flags
 * recording which groups were set explicitly. copy and clone duplicate the fields and, when the
 * copy context reports the same book, remap the shared objects through the book's entry tables and
 * move colors to matching palette indices. compare uses the same context test to choose between
 * value equality and identity. mergeFrom overlays only the groups whose flags are set on the
 * source, init fills every field at once, and endUpdate later records the index assigned to the
 * entry.
 */
package com.f1j.spreadsheet;

import com.elrevia.paint.CellBorder;
import com.elrevia.paint.GridMetrics;
import com.elrevia.paint.Font2;
import com.elrevia.util.CopyInfo;
import com.elrevia.util.F1Exception;
import com.elrevia.util.ListEntry;
import com.elrevia.util.Obj;
import com.elrevia.util.CellStyle;

import java.io.Serializable;

/**
 * Instances act as list entries that are compared and copied through a CopyInfo, and are
 * Serializable; fill is transient, so default serialization does not write it.
 */
public class CellFormat2 extends ListEntry implements Serializable {
   public Font2 font;
   public CellStyle border;
   /**
    * Shading object returned by getShading; being transient, it is null after default
    * deserialization.
    */
   transient FormulaHolder fill;
   /**
    * Created in the constructor and never reassigned; copy, mergeFrom and init change its contents
    * in place, so each entry keeps its own CellBorder.
    */
   public CellBorder lineStyles;
   public short indent;
   public short formatCode;
   short shade;
   short orientation;
   /**
    * Index stored by endUpdate; init resets it to 0, and compare checks it only in the identity
    * branch.
    */
   short xfIndex;
   public short alignment;
   public byte patternIndex;
   public byte foreColor;
   public byte backColor;
   boolean locked;
   boolean hiddenFormula;
   boolean showFormula;
   public boolean shrink;
   boolean wrap;
   /**
    * Parent entry; copy remaps it into the target book's format table, or sets it to null when
    * isUnset reports true.
    */
   CellFormat2 parentFormat;
   public boolean useFont;
   /**
    * Group flags: each marks that a block of fields was set explicitly, and mergeFrom reads them
    * on the source to choose which fields to take.
    */
   boolean fontSet;
   boolean borderSet;
   boolean alignSet;
   public boolean patternSet;
   public boolean colorSet;
   boolean protectionSet;
   /**
    * Dirty markers toggled by setFontDirty/clearFontDirty and setBorderDirty/clearBorderDirty; no
    * method in this class reads them.
    */
   boolean fontDirty;
   boolean borderDirty;
   
   CellFormat2() {
      super();
      lineStyles = new CellBorder();
   }
   
   /**
    * Overlays from onto this entry group by group: each set flag on from turns the same flag on
    * here and copies the fields tied to it, while groups whose flag is clear on from are left
    * untouched. Flags are only turned on, so repeated merges accumulate; shade, orientation,
    * showFormula, shrink and parentFormat are not taken by any group.
    */
   void mergeFrom(CellFormat2 from) {
      if (from.fontSet) {
         fontSet = true;
         border = from.border;
         fill = from.fill;
         xfIndex = from.xfIndex;
      }
      if (from.borderSet) {
         borderSet = true;
         font = from.font;
      }
      if (from.alignSet) {
         alignSet = true;
         useFont = from.useFont;
         alignment = from.alignment;
         indent = from.indent;
         formatCode = from.formatCode;
         wrap = from.wrap;
      }
      if (from.patternSet) {
         patternSet = true;
         // copyFrom fills the existing lineStyles instead of sharing from's object.
         lineStyles.copyFrom(from.lineStyles);
      }
      if (from.colorSet) {
         colorSet = true;
         patternIndex = from.patternIndex;
         foreColor = from.foreColor;
         backColor = from.backColor;
      }
      if (from.protectionSet) {
         protectionSet = true;
         locked = from.locked;
         hiddenFormula = from.hiddenFormula;
      }
   }
   
   void clearFontDirty() {
      fontDirty = false;
   }
   
   void clearBorderDirty() {
      borderDirty = false;
   }
   
   /**
    * Builds a fresh entry with its own CellBorder and fills it through copy, so the same
    * book-remapping rules apply to clones.
    */
   public Obj clone(CopyInfo info) throws F1Exception {
      CellFormat2 clone = new CellFormat2();
      
      clone.copy(this, info);
      return clone;
   }
   
   /**
    * Returns 0 when the two entries match and 1 otherwise; it never returns a negative value, so
    * it works as an equality test, not an ordering. info must be a CopyContext or null, and null
    * selects the identity comparison.
    */
   public int compare(Obj obj, CopyInfo info) {
      CopyContext c = (CopyContext) info;
      CellFormat2 r = (CellFormat2) obj;
      // numeric is true only with a context that reports the same book; it switches the shared
      // objects to equals, the parents to equals with info, and the colors to a palette lookup.
      boolean numeric = c == null ? false : c.isSameBook();
      boolean result;
      
      if (numeric) {
         result = font.equals(r.font) && border.equals(r.border) && fill.equals(r.fill);
      } else {
         // Without that context the shared objects must be the very same instances, and xfIndex
         // must match as well.
         result = font == r.font && border == r.border && fill == r.fill;
         if (result)
            result = xfIndex == r.xfIndex;
      }
      if (!result)
         return 1;
      // shade and orientation take no part in the comparison.
      result = locked == r.locked && hiddenFormula == r.hiddenFormula && showFormula == r.showFormula && shrink == r.shrink;
      // across books the parent is a shared object too, compared with equals
      result = result && (numeric && parentFormat != null && r.parentFormat != null ? parentFormat.equals(r.parentFormat, info) : parentFormat == r.parentFormat);
      result = result && (useFont == r.useFont && alignment == r.alignment);
      result = result && (indent == r.indent && formatCode == r.formatCode && wrap == r.wrap);
      result = result && (fontSet == r.fontSet && borderSet == r.borderSet && alignSet == r.alignSet);
      result = result && (patternSet == r.patternSet && colorSet == r.colorSet);
      result = result && (protectionSet == r.protectionSet);
      result = result && patternIndex == r.patternIndex;
      if (!result)
         return 1;
      // now use the color palettes of the formats.
      if (numeric) {
         // Colors match when fromBook's palette at this entry's index yields the same value as
         // toBook's palette at r's index, so different indices can still compare equal; for
         // example, foreColor 5 here and 9 in r match if both resolve to the same color value.
         result = c.fromBook.getPalette().getColor(foreColor) == c.toBook.getPalette().getColor(r.foreColor);
         result = result && c.fromBook.getPalette().getColor(backColor) == c.toBook.getPalette().getColor(r.backColor);
      } else {
         result = foreColor == r.foreColor;
         result = result && backColor == r.backColor;
      }
      if (!result)
         return 1;
      // Line styles are checked last, through isSameAs.
      result = lineStyles.isSameAs(r.lineStyles);
      return result ? 0 : 1;
   }
   
   /**
    * Copies every field of obj, including the group flags and parentFormat but not the dirty
    * flags. info must be a non-null CopyContext, because it is dereferenced.
    */
   public void copy(Obj obj, CopyInfo info) throws F1Exception {
      CellFormat2 s = (CellFormat2) obj;
      CopyContext c = (CopyContext) info;
      
      this.font = s.font;
      this.border = s.border;
      this.fill = s.fill;
      this.xfIndex = s.xfIndex;
      this.patternIndex = s.patternIndex;
      this.foreColor = s.foreColor;
      this.backColor = s.backColor;
      this.alignment = s.alignment;
      this.indent = s.indent;
      this.formatCode = s.formatCode;
      this.wrap = s.wrap;
      this.lineStyles.copyFrom(s.lineStyles);
      this.shade = s.shade;
      this.locked = s.locked;
      this.hiddenFormula = s.hiddenFormula;
      this.showFormula = s.showFormula;
      this.shrink = s.shrink;
      this.orientation = s.orientation;
      this.parentFormat = s.parentFormat;
      this.useFont = s.useFont;
      this.fontSet = s.fontSet;
      this.borderSet = s.borderSet;
      this.alignSet = s.alignSet;
      this.patternSet = s.patternSet;
      this.colorSet = s.colorSet;
      this.protectionSet = s.protectionSet;
      // remap shared objects through the book tables.
      if (c.isSameBook()) {
         // Each shared object is resolved from the source book's table into the target book's
         // matching table, and the result replaces the reference just copied.
         this.font = (Font2) c.fromBook.fonts.resolveEntry(c.toBook.fonts, this.font, c);
         this.border = (CellStyle) c.fromBook.numberFormats.resolveEntry(c.toBook.numberFormats, this.border, c);
         this.fill = (FormulaHolder) c.fromBook.styles.resolveEntry(c.toBook.styles, this.fill, c);
         if (this.parentFormat != null) {
            // An unset parent is dropped rather than resolved.
            this.parentFormat = this.parentFormat.isUnset() ? null : (CellFormat2) c.fromBook.formats.resolveEntry(c.toBook.formats, this.parentFormat, c);
         }
         // copy this over to the appropriate color indices.
         GridMetrics fromPalette = c.fromBook.getPalette();
         GridMetrics toPalette = c.toBook.getPalette();
         int toColor;
         // If the color at this index is the same in both palettes, the index is kept; otherwise
         // findColorIndex searches the source palette for the target's value, and the narrowed
         // result replaces the index.
         toColor = toPalette.getColor(this.foreColor);
         if (fromPalette.getColor(this.foreColor) != toColor) {
            this.foreColor = (byte) fromPalette.findColorIndex(toColor, 1);
         }
         toColor = toPalette.getColor(this.backColor);
         if (fromPalette.getColor(this.backColor) != toColor) {
            this.backColor = (byte) fromPalette.findColorIndex(toColor, 0);
         }
      }
   }
   
   /**
    * True only when useFont is false, formatCode is 0 and alignment is 2, 3 or 6; any other
    * combination gives false.
    */
   boolean hasCenteredAlign() {
      if (!useFont && formatCode == 0) {
         return alignment == 2 || alignment == 3 || alignment == 6;
      }
      return false;
   }
   
   /**
    * Uses the same gate as hasCenteredAlign; any alignment up to 2, and also 6, passes, so 2 and 6
    * count as both centered and left.
    */
   boolean isLeftAligned() {
      if (!useFont && formatCode == 0) {
         return alignment <= 2 || alignment == 6;
      }
      return false;
   }
   
   Font2 getFont() {
      return font;
   }
   
   /**
    * A zero alignment is derived from formatCode: 91 gives 2, a negative code gives 3 and any
    * other nonzero code gives 1, so formatCode -4 yields 3 and 10 yields 1. A nonzero alignment,
    * or a formatCode of 0, is returned unchanged.
    */
   short getAlignment() {
      short align = alignment;
      
      if (align == 0 && formatCode != 0) {
         if (formatCode == 91)
            align = 2;
         else if (formatCode < 0)
            align = 3;
         else
            align = 1;
      }
      return align;
   }
   
   FormulaHolder getShading() {
      return fill;
   }
   
   CellStyle getBorder() {
      return border;
   }
   
   public boolean isLocked() {
      return locked;
   }
   
   void setFontDirty() {
      fontDirty = true;
   }
   
   void setBorderDirty() {
      borderDirty = true;
   }
   
   /**
    * Sets every field in one call, resets xfIndex to 0 and clears all eight line-style values. The
    * int arguments are narrowed with casts, so out-of-range values wrap; for example, foreColor
    * 300 becomes (byte) 44.
    */
   void init(Font2 font, CellStyle border, FormulaHolder fill, boolean locked, boolean hiddenFormula, boolean showFormula, boolean shrink, int orientation, CellFormat2 parentFormat, short alignment,
         boolean useFont, short indent, short formatCode, boolean wrap, boolean fontSet, boolean borderSet, boolean alignSet, boolean patternSet, boolean colorSet, boolean protectionSet,
         int patternIndex, int foreColor, int backColor) {
      this.font = font;
      this.border = border;
      this.fill = fill;
      this.xfIndex = 0;
      this.locked = locked;
      this.hiddenFormula = hiddenFormula;
      this.showFormula = showFormula;
      this.shrink = shrink;
      this.orientation = (short) orientation;
      this.parentFormat = parentFormat;
      this.alignment = alignment;
      this.useFont = useFont;
      this.indent = indent;
      this.formatCode = formatCode;
      this.wrap = wrap;
      this.fontSet = fontSet;
      this.borderSet = borderSet;
      this.alignSet = alignSet;
      this.patternSet = patternSet;
      this.colorSet = colorSet;
      this.protectionSet = protectionSet;
      this.patternIndex = (byte) patternIndex;
      this.foreColor = (byte) foreColor;
      this.backColor = (byte) backColor;
      this.lineStyles.set(0, 0, 0, 0, 0, 0, 0, 0);
   }
   
   void setFont(Font2 font) {
      this.font = font;
   }
   
   /**
    * Records the index given to this entry, narrowed to short; 40000 would wrap to -25536.
    */
   void endUpdate(int index) {
      this.xfIndex = (short) index;
   }
   
   void setShading(FormulaHolder shading) {
      this.fill = shading;
   }
   
   void setBorder(CellStyle border) {
      this.border = border;
   }
}
