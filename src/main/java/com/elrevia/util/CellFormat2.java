package com.elrevia.util;

import com.elrevia.paint.CellValue;
import com.elrevia.paint.CellValue2;
import com.elrevia.paint.ColorState;
import com.elrevia.paint.Font2;
import com.elrevia.paint.GridMetrics;
import com.elrevia.paint.TextStyle;

/** Format entries for a cell. */
public abstract class CellFormat2 extends Obj implements Format {

	/** Attribute ids ordered by their bit index. */
	private static short[] bitIndexes;

	static {
		// Entry i is the attribute id whose bit is i, so this table must stay the exact inverse of
		// bitFor. For example, bit 9 holds attribute 19 and bit 21 holds attribute 9. Its 25
		// entries cover bits 0 to 24, and copyFrom walks the attributes in this order.
		bitIndexes = new short[] { 0,1,2,3,4,5,6,7,8,19,13,18,38,14,15,37,34,35,36,16,17,9,10,11,12 };
	}

	/** Attribute bitmasks. */
	private long definedMask, usedMask, changedMask;

	private int fontSize;

	private String fontName;

	private boolean fontBold;
	private boolean fontItalic;
	private boolean fontOutline;
	private boolean fontShadow;
	private boolean fontStrikeout;
	private boolean fontUnderline;

	private int fontColor;
	private boolean fontColorIsRgb;
	private int fontColorIndex;
	private int fontCharset;

	private boolean lineAuto;
	private int lineColor;
	private boolean lineColorIsRgb;
	private int lineColorIndex;
	private short lineStyle;
	private int lineWeight;

	private boolean patternAuto;
	private short pattern;
	private int patternBG;
	private boolean patternBGIsRgb;
	private int patternBGIndex;
	private int patternFG;
	private boolean patternFGIsRgb;
	private int patternFGIndex;
	private String patternURL;

	private short horizontalAlignment;
	private short verticalAlignment;
	private short orientation;
	private boolean wordWrap;

	private CellStyle valueFormat;

	/** FormatSample for value format. */
	private FormatSample sampleValue;

	/** Owner **/
	private Object owner;

	/** Merge this format with another. */
	public void copyFrom(CellFormat2 format) {
		// Runs over every attribute id in bit order. Attributes that fmt does not use are left as
		// they are.
		for (int i = 0; i<attributeCount(); i++)
			mergeAttribute(format, attributeAt(i));
	}

	/** Merge an attribute from fmt to this Format. */
	private void mergeAttribute(CellFormat2 fmt, short attr) {
		if (!fmt.isUsed2(attr)) return;
		// Used but undefined means the merged formats hold differing values. An attribute that is
		// already used stays defined only if both sides define it with equal values. Merging in
		// more formats can therefore only narrow what is defined.
		if (isUsed2(attr)) {
			boolean def = isDefined(attr) && fmt.isDefined(attr) && attributeEquals(fmt,attr);
			markDefined(attr,def);
		} else {
			// The attribute is marked used before the value is applied. If fmt uses it but leaves
			// it undefined, or if its setter throws inside applyAttribute, it ends up used but
			// undefined here.
			setUsed(attr,true);
			if (fmt.isDefined(attr)) applyAttribute(fmt,attr);
		}
	} // end mergeAttribute

	/** Apply multiple alignment format specs. */
	public void applyAlignment(short horiz, short vert, short orient, boolean wrap) {
		// Each attribute is set on first use. On later calls it is only compared, and the defined
		// bit is dropped on a mismatch. Repeated calls over several cells therefore leave defined
		// only the values all calls agree on. An invalid value makes a setter throw, and the catch
		// then skips the remaining attributes.
		try {
			if (isUsed2((short)9)) {
				boolean def = isDefined((short)9) && horizontalAlignment==horiz;
				markDefined((short)9,def);
			} else
				setHorizontalAlignment(horiz);
			if (isUsed2((short)10)) {
				boolean def = isDefined((short)10) && verticalAlignment==vert;
				markDefined((short)10,def);
			} else
				setVerticalAlignment(vert);
			if (isUsed2((short)12)) {
				boolean def = isDefined((short)12) && orientation==orient;
				markDefined((short)12,def);
			} else
				setOrientation(orient);
			if (isUsed2((short)11)) {
				boolean def = isDefined((short)11) && wordWrap==wrap;
				markDefined((short)11,def);
			} else
				setWordWrap(wrap);
		} catch (Throwable th) {}
	} // end applyAlignment

	/** Apply new FontSpec to format */
	public void applyFontSpec(Font2 itm) {
		// Uses the same set-then-compare rule as applyAlignment, one attribute per font field. The
		// color comparison uses only the palette index. If setFontSize throws on a negative size,
		// the remaining fields are skipped.
		try {
			if (isUsed2((short)0)) {
				boolean b = isDefined((short)0) && itm.name!=null && fontName.equals(itm.name);
				markDefined((short)0,b);
			} else 
				setFontName(itm.name);
			
			if (isUsed2((short)1)) {
				markDefined((short)1, isDefined((short)1) && (fontSize==itm.size));
			} else 
				setFontSize(itm.size);
			
			if (isUsed2((short)6)) {
				markDefined((short)6, isDefined((short)6) && (fontColorIndex==itm.color));
			} else 
				setFontColorIndex(itm.color);

			if (isUsed2((short)2)) {
				markDefined((short)2, isDefined((short)2) && (fontBold==itm.bold));
			} else 
				setFontBold(itm.bold);

			if (isUsed2((short)3)) {
				markDefined((short)3, isDefined((short)3) && (fontItalic==itm.italic));
			} else 
				setFontItalic(itm.italic);

			if (isUsed2((short)4)) {
				markDefined((short)4, isDefined((short)4) && (fontUnderline==itm.underline));
			} else 
				setFontUnderline(itm.underline);

			if (isUsed2((short)5)) {
				markDefined((short)5, isDefined((short)5) && (fontStrikeout==itm.strikeout));
			} else 
				setFontStrikeout(itm.strikeout);

			if (isUsed2((short)7)) {
				markDefined((short)7, isDefined((short)7) && (fontOutline==itm.outline));
			} else 
				setFontOutline(itm.outline);

			if (isUsed2((short)8)) {
				markDefined((short)8, isDefined((short)8) && (fontShadow==itm.shadow));
			} else 
				setFontShadow(itm.shadow);

			if (isUsed2((short)19)) {
				markDefined((short)19, isDefined((short)19) && (fontCharset==itm.charset));
			} else 
				setFontCharset(itm.charset);

		} catch (Throwable th) {}
	} // end applyFontSpec

	/** Apply multiple font format specs. */
	public void applyFontSpecs(Font2 fs, TextStyle fsl) {
		// With no list, the single font fs is merged if it is present. Otherwise every list entry
		// is merged in turn.
		if (fsl==null || fsl.size()<1) {
			if (fs!=null) applyFontSpec(fs);
			return;
		}
		for (int i = 0; i<fsl.size(); i++) {
			Font2 fpx = fsl.getFont(i);
			applyFontSpec(fpx);
		}
	} // end applyFontSpecs

	/** Set pattern properties */
	public void applyPattern(short pat, int fg, int bg) {
		if (isUsed2((short)13)) {
			boolean b = isDefined((short)13) && pattern==pat;
			markDefined((short)13,b);
		} else 
			setPattern(pat);
		if (isUsed2((short)14)) {
			markDefined((short)14, isDefined((short)14) && (patternFGIndex==fg));
		} else 
			setPatternFGIndex(fg);
		if (isUsed2((short)15)) {
			markDefined((short)15, isDefined((short)15) && (patternBGIndex==bg));
		} else 
			setPatternBGIndex(bg);
	} // end applyPattern

	/** Set the CellStyle. */
	public void applyValueFormat(CellStyle fmt) {
		if (isUsed2((short)16)) {
			boolean def = isDefined((short)16) && (valueFormat==fmt);
			markDefined((short)16, def);
		} else 
			setValueFormatObject(fmt);
	} // end applyValueFormat

	/** Get the palette index for a color. **/
	public int paletteIndexOf(int clr, int type) {
		GridMetrics pt = getPalette();
		return pt.nearestColorIndex(clr, type);
	}

	/** Check whether all defined attributes in fmt match this Format
	 based on their actual values. */
	protected boolean attributeEquals(CellFormat2 fmt, short attr) {
		switch(attr) {
		case 16: {
			if (valueFormat!=fmt.valueFormat) {
				if (valueFormat.compare(fmt.valueFormat)!=0) return false;
			}
			return true;
		}
		case 0: {
			// A null name never compares equal, not even to another null.
			if (fontName==null || fmt.fontName==null) return false;
			return fontName.equals(fmt.fontName);
		}
		case 1: {
			if (fontSize!=fmt.fontSize) return false;
			return true;
		}
		case 2: {
			if (fontBold!=fmt.fontBold) return false;
			return true;
		}
		case 3: {
			if (fontItalic!=fmt.fontItalic) return false;
			return true;
		}
		case 4: {
			if (fontUnderline!=fmt.fontUnderline) return false;
			return true;
		}
		case 5: {
			if (fontStrikeout!=fmt.fontStrikeout) return false;
			return true;
		}
		case 6: {
			if (fontColorIsRgb!=fmt.fontColorIsRgb) return false;
			// Two colors are equal only when both are held in the same form, RGB or palette index.
			// Only the field of that form is then compared.
			if (fontColorIsRgb) {
				if (fontColor!=fmt.fontColor) return false;
			} else
				if (fontColorIndex!=fmt.fontColorIndex) return false;
			return true;
		}
		case 7: {
			if (fontOutline!=fmt.fontOutline) return false;
			return true;
		}
		case 8: {
			if (fontShadow!=fmt.fontShadow) return false;
			return true;
		}
		case 19: {
			if (fontCharset!=fmt.fontCharset) return false;
			return true;
		}
		case 9: {
			if (horizontalAlignment!=fmt.horizontalAlignment) return false;
			return true;
		}
		case 10: {
			if (verticalAlignment!=fmt.verticalAlignment) return false;
			return true;
		}
		case 12: {
			if (orientation!=fmt.orientation) return false;
			return true;
		}
		case 11: {
			if (wordWrap!=fmt.wordWrap) return false;
			return true;
		}
		case 37: {
			if (lineAuto!=fmt.lineAuto) return false;
			return true;
		}
		case 35: {
			if (lineColorIsRgb!=fmt.lineColorIsRgb) return false;
			if (lineColorIsRgb) {
				if (lineColor!=fmt.lineColor) return false;
			} else
				if (lineColorIndex!=fmt.lineColorIndex) return false;
			return true;
		}
		case 34: {
			if (lineStyle!=fmt.lineStyle) return false;
			return true;
		}
		case 36: {
			if (lineWeight!=fmt.lineWeight) return false;
			return true;
		}
		case 38: {
			if (patternAuto!=fmt.patternAuto) return false;
			return true;
		}
		case 14: {
			if (patternFGIsRgb!=fmt.patternFGIsRgb) return false;
			if (patternFGIsRgb) {
				if (patternFG!=fmt.patternFG) return false;
			} else
				if (patternFGIndex!=fmt.patternFGIndex) return false;
			return true;
		}
		case 15: {
			if (patternBGIsRgb!=fmt.patternBGIsRgb) return false;
			if (patternBGIsRgb) {
				if (patternBG!=fmt.patternBG) return false;
			} else
				if (patternBGIndex!=fmt.patternBGIndex) return false;
			return true;
		}
		case 13: {
			if (pattern!=fmt.pattern) return false;
			return true;
		}
		case 18: {
			// A null URL never compares equal, not even to another null.
			if (patternURL==null || fmt.patternURL==null) return false;
			return patternURL.equals(fmt.patternURL);
		}
		}
		// Any id without a case here, such as 17, compares unequal, so merging it clears its
		// defined bit.
		return false;
	} // end attributeEquals

	/** Copy all defined pattern props into a CellValue. */
	public void writePattern(CellValue p) {
		// Colors are written as palette indexes only, whatever form they are held in.
		if (isPatternUsed()) {
			if (isDefined((short)13)) p.setPattern(pattern);
			if (isDefined((short)14)) p.setForeground(patternFGIndex);
			if (isDefined((short)15)) p.setBackground(patternBGIndex);
			if (isDefined((short)38)) p.setEmpty(patternAuto);
			if (isDefined((short)18)) p.setText(patternURL);
		}
	} // end writePattern

	/** Copy all font attrs into itm. */
	public void copyFontTo(Font2 itm) {
		copyFontIfDefined(itm,false);
	} // end copyFontTo

	/** Copy all defined font attrs to itm. */
	protected void copyFontIfDefined(Font2 itm, boolean def) {
		// With def false, every defined attribute is copied. With def true, only attributes that
		// are both defined and changed are copied, and nothing is copied when no font attribute
		// changed. Undefined attributes leave the values in itm untouched.
		if (!isFontUsed() || (def && !isFontChanged())) return;
		if (isDefined((short)0) && (!def || isChanged((short)0)))
			itm.name = fontName;
		if (isDefined((short)1) && (!def || isChanged((short)1)))
			itm.size = fontSize;
		if (isDefined((short)6) && (!def || isChanged((short)6)))
			itm.color = fontColorIndex;
		if (isDefined((short)2) && (!def || isChanged((short)2))) 
			itm.bold = fontBold;
		if (isDefined((short)3) && (!def || isChanged((short)3)))
			itm.italic = fontItalic;
		if (isDefined((short)4) && (!def || isChanged((short)4))) 
			itm.underline = fontUnderline;
		if (isDefined((short)5) && (!def || isChanged((short)5))) 
			itm.strikeout = fontStrikeout;
		if (isDefined((short)7) && (!def || isChanged((short)7))) 
			itm.outline = fontOutline;
		if (isDefined((short)8) && (!def || isChanged((short)8))) 
			itm.shadow = fontShadow;
		if (isDefined((short)19) && (!def || isChanged((short)19))) 
			itm.charset = fontCharset;
	} // end copyFontIfDefined

	/** Method getFontColor. */
	public int getFontColor() {
		return fontColor;
	} // end getFontColor

	/** Method getFontColorIndex. */
	public int getFontColorIndex() {
		return fontColorIndex;
	} // end getFontColorIndex

	/** Ask for given font property **/
	public String getFontName() {
		return fontName;
	} // end getFontName

	public int	getFontSize() {
		return fontSize;
	} // end getFontSize

	/** Get the font size in points. */
	public double getFontSizeInPoints() {
		// fontSize is held in twentieths of a point, so 240 gives 12.0.
		return (fontSize/ 20.0);
	} // end getFontSizeInPoints

	/** Method getGroup. */
	public abstract Group getGroup();

	/** Asks for Horizontal alignment */
	public short getHorizontalAlignment() {
		return horizontalAlignment;
	} // end getHorizontalAlignment

	/** Method getLineColor. */
	public int getLineColor() {
		return lineColor;
	} // end getLineColor

	/** Method getLineColorIndex. */
	public int getLineColorIndex() {
		return lineColorIndex;
	} // end getLineColorIndex

	/** Method getLineStyle. */
	public short getLineStyle() {
		return lineStyle;
	} // end getLineStyle

	/** Method getLineWeight. */
	public int getLineWeight() {
		return lineWeight;
	} // end getLineWeight

	/** Get the bitmask for a Format attribute. */
	private long attributeMask(short attr) {
		// Unknown attribute ids get mask 0. The highest bit in use is 24, so every known mask is
		// positive, which is why callers test bit<1 to detect an unknown id.
		int bit = bitFor(attr);
		if (bit==-1) return 0;
		else return 1L << bit;
	}

	/** Get the number of defined attributes. */
	protected int attributeCount() {
		return bitIndexes.length;
	}

	/** Asks for Orientation in degrees */
	public short getOrientation() {
		return orientation;
	} // end getOrientation

	/** Get the Palette. */
	public abstract GridMetrics getPalette();

	/** Method getPattern. */
	public short getPattern() {
		return pattern;
	} // end getPattern

	/** Method getPatternBG. */
	public int getPatternBG() {
		return patternBG;
	} // end getPatternBG

	/** Method getPatternBGIndex. */
	public int getPatternBGIndex() {
		return patternBGIndex;
	} // end getPatternBGIndex

	/** Method getPatternFG. */
	public int getPatternFG() {
		return patternFG;
	} // end getPatternFG

	/** Method getPatternFGIndex. */
	public int getPatternFGIndex() {
		return patternFGIndex;
	} // end getPatternFGIndex

	public String	getPatternURL() {
		return this.patternURL;
	}

	/** Copy all line props into current ColorState. */
	public void writeLine(ColorState p) {
		// The line color is written as a palette index only, whatever form it is held in.
		if (isLineUsed()) {
			if (isDefined((short)34)) p.setStyle(lineStyle);
			if (isDefined((short)35)) p.setColor(lineColorIndex);
			if (isDefined((short)36)) p.setWeight(lineWeight);
			if (isDefined((short)37)) p.setSolid(lineAuto);
		}
	} // end writeLine

	/** Get index as function of cell attribute. */
	protected int bitFor(short attr) {
		switch(attr) {
		case 0: return 0;
		case 1: return 1;
		case 2: return 2;
		case 3: return 3;
		case 4: return 4;
		case 5: return 5;
		case 6: return 6;
		case 7: return 7;
		case 8: return 8;
		case 19: return 9;
		case 16: return 19;
		case 17: return 20;
		case 9: return 21;
		case 10: return 22;
		case 12: return 24;
		case 11: return 23;
		case 13: return 10;
		case 18: return 11;
		case 14: return 13;
		case 15: return 14;
		case 38: return 12;
		case 37: return 15;
		case 35: return 17;
		case 34: return 16;
		case 36: return 18;
		}
		return -1;
	} // end bitFor

	/** Get the attribute id for a given index. */
	protected short attributeAt(int idx) {
		return bitIndexes[idx];
	} // end attributeAt

	/** Copy Alignment properties into an Alignment instance. */
	public void writeAlignment(CellValue2 al) {
		// Does nothing when al is null or no alignment attribute is used. Only defined attributes
		// are written.
		if (isAlignmentUsed() && al!=null) {
			if (isDefined((short)12)) {
				// 92 marks stacked text
				if (orientation==92) al.setStacked(true);
				else {
					al.setStacked(false);
					al.setRotation(orientation);
				}
			}
			if (isDefined((short)9)) al.setHorizontal(horizontalAlignment);
			if (isDefined((short)10)) al.setVertical(verticalAlignment);
			if (isDefined((short)11)) al.setWrap(wordWrap);
		}
	} // end writeAlignment

	/** Asks for the Value Format as a format string */
	public String getValueFormat() {
		Group grp = getGroup();
		// The value format is read while the group lock is held.
		grp.getLock();
		String s;
		try {
			BorderFormat su = grp.getFormatInfo(536870912);
			s = formatValue(su);
		} finally {
			grp.unlock();
		}
		return s;
	} // end getValueFormat

	/** Format self for a given cell formatInformation. */
	public String formatValue(BorderFormat fi) {
		CharBuffer sb = new CharBuffer();
		valueFormat.toFormatString(getGroup(),fi,sb);
		return sb.toString();
	} // end formatValue

	/* Format self for a given cell formatInformation as a local format string */
	public String getValueFormatLocal() {
		Group grp = getGroup();
		// Same as getValueFormat, but the group's format info is used in place of the endUpdate
		// result.
		grp.getLock();
		String s;
		try {
			BorderFormat fi = grp.getFormatInfo();
			s = formatValue(fi);
		} finally {
			grp.unlock();
		}
		return s;
	} // end getValueFormatLocal

	/** Method getValueFormatObject. */
	public CellStyle getValueFormatObject() {
		return valueFormat;
	} // end getValueFormatObject

	/** Get the sample value for the value format. */
	public FormatSample getValueFormatSampleValue()	{
		return this.sampleValue;
	} // end getValueFormatSampleValue

	/** Asks for the value format type. */
	public short getValueFormatType() {
		return valueFormat.getType();
	}

	/** Asks for Vertical alignment */
	public short getVerticalAlignment() {
		return verticalAlignment;
	} // end getVerticalAlignment

	/** Return palette value as rgb. */
	public int toRgb(int idx) {
		GridMetrics pt = getPalette();
		return pt.colorAt(idx);
	} // end toRgb

	/** Convert color indexes into real values. */
	public void indexes2Values() {
		// Overwrites every RGB field from its index, whichever form is active, and leaves the RGB
		// flags unchanged.
		fontColor = toRgb(fontColorIndex);
		patternFG = toRgb(patternFGIndex);
		patternBG = toRgb(patternBGIndex);
		lineColor = toRgb(lineColorIndex);
	} // end indexes2Values

	public void init() {
		// Clears used and defined, then changed, leaving every attribute unused.
		setAllUsed(false);
		setAllChanged(false);
		setAllDefined(false);
	} // end init

	/** Test for any used alignment attribute */
	public boolean isAlignmentUsed() {
		if (isUsed2((short)9) ||
	    		 isUsed2((short)10) ||
					isUsed2((short)12) ||
					 isUsed2((short)11)) return true;
					 
		return false;
	} // end isAlignmentUsed

	/** Determine whether anything changed */
	public boolean isAnythingChanged() {
		if (changedMask==0) return false;
		return true;
	} // end isAnythingChanged

	/** Determine whether this Format has any defined and/or changed attrs
  for the given Object. */
	public boolean isDefinedAndChangedFor(Object obj) {
		// For the owner object, a format counts only if something has changed. For any other
		// object, being used and defined is enough.
		if (!anyUsed() || !anyDefined() || (obj==owner && !isAnythingChanged()))
			return false;
	
		return true;
	}

	/** Return whether anything is defined */
	public boolean anyDefined() {
		if (definedMask==0) return false;
	
		return true;
	}

	/** Return whether anything is used */
	public boolean anyUsed() {
		if (usedMask==0) return false;
	
		return true;
	}

	/** Test for any changed pattern attribute */
	public boolean isPatternChanged() {
		if (
				isChanged((short)13) ||
				isChanged((short)18) ||
				isChanged((short)38) ||
				isChanged((short)14) ||
				isChanged((short)15)) return true;
	
		return false;
	} // end isPatternChanged

	/** Test for any used pattern attribute */
	public boolean isPatternUsed() {
		if (
				isUsed2((short)13) ||
				isUsed2((short)18) ||
				isUsed2((short)38) ||
				isUsed2((short)14) ||
				isUsed2((short)15)) return true;
	
		return false;
	} // end isPatternUsed

	/** Get whether an attribute is supposed to be marked changed */
	public boolean isChanged(short attr) {
		long bit = attributeMask(attr);
		if (bit<1) return false;
		if ((changedMask & bit)==0) return false;
	
		return true;
	}

	/** Get whether an attribute is marked changed; throws on an unknown attribute */
	public boolean isChangedChecked(short attr) throws F1Exception {
		// The checked variants throw F1Exception 2 for an unknown id, where the plain ones return
		// false.
		long b = attributeMask(attr);
		if (b<1) throw new F1Exception((short)2);
		if ((changedMask & b)==0) return false;
	
		return true;
	}

	/** Determine whether an attribute is defined for a specific Object. */
	public boolean isDefinedAndSame(short attr, Object obj) {
		// For the owner object, the attribute must also be marked changed. For any other object,
		// being used and defined is enough.
		if (!isUsed2(attr) || !isDefined(attr) || (obj==owner && !isChanged(attr)))
			return false;
	
		return true;
	}

	/** Determine whether an attribute is defined (or precedent) */
	public boolean isDefined(short attr) {
		long bit = attributeMask(attr);
		if (bit<1) return false;
		if ((definedMask & bit)==0) return false;
	
		return true;
	}

	/** Determine whether an attribute is defined; throws on an unknown attribute. */
	public boolean isDefinedChecked(short attr) throws F1Exception {
		long bit = attributeMask(attr);
		if (bit<1) throw new F1Exception((short)2);
		if ((definedMask & bit)==0) return false;
	
		return true;
	}

	/** Method isFontBold. */
	public boolean isFontBold() {
		return fontBold;
	} // end isFontBold

	/** Test for any changed font attribute */
	public boolean isFontChanged() {
		if (
				isChanged((short)0) ||
				isChanged((short)1) ||
				isChanged((short)2) ||
				isChanged((short)3) ||
				isChanged((short)4) ||
				isChanged((short)5) ||
				isChanged((short)6) ||
				isChanged((short)7) ||
				isChanged((short)8) ||
				isChanged((short)19)) return true;
	
		return false;
	} // end isFontChanged

	/** Test for whether all used font attrs are defined */
	public boolean isFontFullyDefined() {
		if (!isFontUsed()) return false;
		if (isUsed2((short)0) && !isDefined((short)0)) return false;
		if (isUsed2((short)1) && !isDefined((short)1)) return false;
		if (isUsed2((short)2) && !isDefined((short)2)) return false;
		if (isUsed2((short)3) && !isDefined((short)3)) return false;
		if (isUsed2((short)4) && !isDefined((short)4)) return false;
		if (isUsed2((short)5) && !isDefined((short)5)) return false;
		if (isUsed2((short)6) && !isDefined((short)6)) return false;
		if (isUsed2((short)7) && !isDefined((short)7)) return false;
		if (isUsed2((short)8) && !isDefined((short)8)) return false;
		if (isUsed2((short)19) && !isDefined((short)19)) return false;
	
		return true;
	}

	/** Method isFontItalic. */
	public boolean isFontItalic() {
		return fontItalic;
	} // end isFontItalic

	/** Method isFontOutline. */
	public boolean isFontOutline() {
		return fontOutline;
	} // end isFontOutline

	/** Method isFontShadow. */
	public boolean isFontShadow() {
		return fontShadow;
	} // end isFontShadow

	/** Method isFontStrikeout. */
	public boolean isFontStrikeout() {
		return fontStrikeout;
	} // end isFontStrikeout

	/** Method isFontUnderline. */
	public boolean isFontUnderline() {
		return fontUnderline;
	} // end isFontUnderline

	/** Test for any used font attribute */
	public boolean isFontUsed() {
		if (
				isUsed2((short)0) ||
				isUsed2((short)1) ||
				isUsed2((short)2) ||
				isUsed2((short)3) ||
				isUsed2((short)4) ||
				isUsed2((short)5) ||
				isUsed2((short)6) ||
				isUsed2((short)7) ||
				isUsed2((short)8) ||
				isUsed2((short)19)) return true;
	
		return false;
	} // end isFontUsed

	/** Method isLineAuto. */
	public boolean isLineAuto() {
		return lineAuto;
	} // end isLineAuto

	/** Method isPatternAuto. */
	public boolean isPatternAuto() {
		return patternAuto;
	} // end isPatternAuto

	/** Test for any changed line attribute */
	public boolean isLineChanged() {
		if (
				isChanged((short)37) ||
				isChanged((short)34) ||
				isChanged((short)35) ||
				isChanged((short)36)) return true;
	
		return false;
	} // end isLineChanged

	/** Test for any used line attribute */
	public boolean isLineUsed() {
		if (
				isUsed2((short)37) ||
				isUsed2((short)34) ||
				isUsed2((short)35) ||
				isUsed2((short)36)) return true;
	
		return false;
	} // end isLineUsed

	/** Determine whether an attribute is undefined. */
	public boolean isUndefined(short attr) throws F1Exception {
		// return true when not defined
		if (isDefinedChecked(attr)) return false;
		else return true;
	} // end isUndefined

	/** Get whether an attribute is used */
	public boolean isUsed2(short attr) {
		long bit = attributeMask(attr);
		if (bit<1) return false;
		if ((usedMask & bit)==0) return false;
	
		return true;
	}

	/** Get whether an attribute is used; throws on an unknown attribute. */
	public boolean isUsed(short attr) throws F1Exception {
		long bit = attributeMask(attr);
		if (bit<1) throw new F1Exception((short)2);
		if ((usedMask & bit)==0) return false;
	
		return true;
	}

	/** Check validity of a HorizontalAlignment value */
	protected boolean isValidHorizontal(short value) {
		// The accepted range is 0 to 6 inclusive.
		if (value<0 || value>6)
			return false;
	
		return true;
	}

	/** Check validity of an orientation value */
	protected boolean isValidOrientation(short value) {
		// The accepted range is -90 to 92 inclusive; 92 marks stacked text.
		if (value<-90 || value>92) return false;
	
		return true;
	}

	/** Check validity of a VerticalAlignment value */
	protected boolean isValidVertical(short value) {
		// The accepted range is 0 to 3 inclusive.
		if (value<0 || value>3)
			return false;
	
		return true;
	}

	/** Check whether valueFormat is used */
	public boolean isValueFormatUsed() {
		if (isUsed2((short)16) || isUsed2((short)17))
			return true;
	
		return false;
	} // end isValueFormatUsed

	/** Method isWordWrap. */
	public boolean isWordWrap() {
		return wordWrap;
	} // end isWordWrap

	/** Apply all attributes of a given Format. */
	protected void applyAttribute(CellFormat2 fmt, short attr) {
		switch(attr) {
		case 16: {
			setValueFormatObject(fmt.valueFormat);
			return;
		}
		case 0: {
			setFontName(fmt.fontName);
			return;
		}
		case 1: {
			// Setters that validate are wrapped. An invalid value in fmt is dropped, which leaves
			// the attribute as mergeAttribute marked it: used but undefined.
			try {
				setFontSize(fmt.fontSize);
			} catch (Throwable th) {}
			return;
		}
		case 2: {
			setFontBold(fmt.fontBold);
			return;
		}
		case 3: {
			setFontItalic(fmt.fontItalic);
			return;
		}
		case 4: {
			setFontUnderline(fmt.fontUnderline);
			return;
		}
		case 5: {
			setFontStrikeout(fmt.fontStrikeout);
			return;
		}
		case 6: {
			// The color is copied in the form fmt holds it, so the RGB or index flag carries over.
			if (fmt.fontColorIsRgb) setFontColor(fmt.fontColor);
			else setFontColorIndex(fmt.fontColorIndex);
			return;
		}
		case 7: {
			setFontOutline(fmt.fontOutline);
			return;
		}
		case 8: {
			setFontShadow(fmt.fontShadow);
			return;
		}
		case 19: {
			setFontCharset(fmt.fontCharset);
			return;
		}
		case 9: {
			try {
				setHorizontalAlignment(fmt.horizontalAlignment);
			} catch (Throwable th) {}
			return;
		}
		case 10: {
			try {
				setVerticalAlignment(fmt.verticalAlignment);
			} catch (Throwable th) {}
			return;
		}
		case 12: {
			try {
				setOrientation(fmt.orientation);
			} catch (Throwable th) {}
			return;
		}
		case 11: {
			setWordWrap(fmt.wordWrap);
			return;
		}
		case 37: {
			setLineAuto(fmt.lineAuto);
			return;
		}
		case 35: {
			if (fmt.lineColorIsRgb) setLineColor(fmt.lineColor);
			else setLineColorIndex(fmt.lineColorIndex);
			return;
		}
		case 34: {
			try {
				setLineStyle(fmt.lineStyle);
			} catch (Throwable th) {}
			return;
		}
		case 36: {
			try {
				setLineWeight(fmt.lineWeight);
			} catch (Throwable th) {}
			return;
		}
		case 38: {
			setPatternAuto(fmt.patternAuto);
			return;
		}
		case 14: {
			if (fmt.patternFGIsRgb) setPatternFG(fmt.patternFG);
			else setPatternFGIndex(fmt.patternFGIndex);
			return;
		}
		case 15: {
			if (fmt.patternBGIsRgb) setPatternBG(fmt.patternBG);
			else setPatternBGIndex(fmt.patternBGIndex);
			return;
		}
		case 13: {
			setPattern(fmt.pattern);
			return;
		}
		case 18: {
			setPatternURL(fmt.patternURL);
		}
		}
	}

	/** Set all alignment values */
	public void setAlignmentValues(short horiz, short vert, short orient, boolean wrap) {
		// An invalid value stops the later setters; the ones that already ran keep their new
		// values.
		try {
			setHorizontalAlignment(horiz);
			setVerticalAlignment(vert);
			setOrientation(orient);
			setWordWrap(wrap);
		} catch (Throwable th) {}
	} // end setAlignmentValues

	/** Mark all alignment values used */
	public void setAlignmentDefined(boolean b) {
		// Clearing also drops the defined and changed bits of the four alignment attributes.
		setUsed((short)9,b);
		setUsed((short)10,b);
		setUsed((short)12,b);
		setUsed((short)11,b);
	} // end setAlignmentDefined

	/** Set/reset all changed-entries */
	public void setAllChanged(boolean value) {
		// 0x7fffffff sets bits 0 to 30, a superset of the 25 bits in use (0 to 24).
		if (value) changedMask=0x7fffffff;
		else changedMask=0;
	} // end setAllChanged

	/** Set whether all attributes are defined. */
	public void setAllDefined(boolean value) {
		// Setting also sets every used bit, which keeps defined a subset of used. Clearing leaves
		// the used and changed bits alone.
		if (value) usedMask=definedMask=0x7fffffff;
		else definedMask=0;
	} // end setAllDefined

	/** Set whether all attributes are used */
	public void setAllUsed(boolean value) {
		// Clearing used also clears defined. Changed bits are kept.
		if (value) usedMask=0x7fffffff;
		else usedMask=definedMask=0;
	} // end setAllUsed

	/** Read pattern properties from CellValue. */
	public void readPattern(CellValue p) {
		// Text selects a URL, which also sets pattern 89. Otherwise the style value becomes the
		// pattern, which drops any URL.
		if (p.isText()) setPatternURL(p.getText());
		else setPattern((short)p.getPattern());
		setPatternFGIndex(p.getForeground());
		setPatternBGIndex(p.getBackground());
		setPatternAuto(p.isEmpty());
	} // end readPattern

	/** Set or clear the changed bit of an attribute */
	protected boolean setChangedBit(short attr, boolean b) {
		long bit = attributeMask(attr);
		if (bit<1) return false;
		if (b) changedMask |= bit;
		else changedMask &= ~bit;
	
		return true;
	}

	/** Set whether an attribute is marked changed; throws on an unknown attribute */
	public void setChanged(short attr, boolean b) throws F1Exception {
		if (setChangedBit(attr,b)==false)
			throw new F1Exception((short)2);
	}

	/** updateChanged - set changed only then if isUsed2 is set */
	protected void updateChanged(short attr, boolean value) {
		// Every setter calls this before assigning the field and before markDefined. That way
		// value compares against the old field, and isDefined still reflects the state before this
		// set. An unused attribute never records a change and has its changed bit cleared. So the
		// first set of an unused attribute leaves it unchanged, even though markDefined then marks
		// it used. Once set, a changed bit stays until it is cleared elsewhere. A used but
		// undefined attribute counts as changed on any set.
		if (isUsed2(attr)) {
			if (isChanged(attr)==false)
				setChangedBit(attr,!isDefined(attr) || value);
		} else setChangedBit(attr,false);
	} // end updateChanged

	/** Mark an attribute defined (and used), or clear its defined bit. */
	public boolean markDefined(short attr, boolean defined) {
		long b = attributeMask(attr);
		if (b<1) return false;
		// Defined implies used, so marking an attribute defined also sets its used bit. Clearing
		// drops only the defined bit and leaves the attribute used, which is the mixed-value
		// state.
		if (defined) {
			usedMask |= b;
			definedMask |= b;
		} else definedMask &= ~b;
	
		return true;
	}

	/** markDefined */
	public void markDefinedChecked(short attr, boolean b) throws F1Exception {
		if (markDefined(attr, b)==false)
			throw new F1Exception((short)2);
	}

	/** Set attributes from FontSpec */
	public void setFont(Font2 itm) {
		try {
			setFontName(itm.name);
			setFontSize(itm.size);
			setFontColorIndex(itm.color);
			setFontBold(itm.bold);
			setFontItalic(itm.italic);
			setFontUnderline(itm.underline);
			setFontStrikeout(itm.strikeout);
			setFontOutline(itm.outline);
			setFontShadow(itm.shadow);
			setFontCharset(itm.charset);
		} catch (Throwable th) {}
	} // end setFont

	/** Set font attributes from TextStyle */
	public void setFontsFrom(Font2 fs, TextStyle fsList) {
		// The first entry replaces the font attributes outright and the rest are merged.
		// Attributes that differ across entries end up used but undefined.
		if (fsList==null || fsList.size()<1) {
			if (fs!=null) setFont(fs);
			return;
		}
		setFont(fsList.getFont(0));
		for (int i = 1; i<fsList.size(); i++)
			applyFontSpec(fsList.getFont(i));
	} // end setFontsFrom

	/** setFontsRange */
	public void setFontsRange(Font2 fs, TextStyle fsList, int pos, int pos2) {
		if (fsList==null || fsList.size()<1) {
			if (fs!=null) setFont(fs);
			return;
		}
		// A one-entry list ignores pos and pos2.
		if (fsList.size()==1) {
			setFont(fsList.getFont(0));
			return;
		};
		// Positions pos through pos2 inclusive are each passed through fsList.endUpdate to get a
		// list index. The first position sets the font and the rest merge into it.
		setFont(fsList.getFont(fsList.endUpdate(pos)));
		for (int i = pos+1; i<=pos2; i++)
			applyFontSpec(fsList.getFont(fsList.endUpdate(i)));
	} // end setFontsRange

	/** Set the font bold flag. */
	public void setFontBold(boolean value) {
		updateChanged((short)2,fontBold!=value);
		fontBold=value;
		markDefined((short)2,true);
	} // end setFontBold

	/** Attribute setFontCharset. */
	public void setFontCharset(int ct) {
		updateChanged((short)19,fontCharset!=ct);
		fontCharset=ct;
		markDefined((short)19,true);
	} // end setFontCharset

	/** Set the font color as r.g.b value */
	public void setFontColor(int clr) {
		updateChanged((short)6,fontColor!=clr);
		fontColor=clr;
		fontColorIsRgb=true;
		markDefined((short)6,true);
	} // end setFontColor

	/** Set the font color as palette index */
	public void setFontColorIndex(int idx) {
		updateChanged((short)6,fontColorIndex!=idx);
		fontColorIndex=idx;
		fontColorIsRgb=false;
		markDefined((short)6,true);
	} // end setFontColorIndex

	/** setFontItalic */
	public void setFontItalic(boolean b) {
		updateChanged((short)3,fontItalic!=b);
		fontItalic=b;
		markDefined((short)3,true);
	} // end setFontItalic

	/** Configure font name */
	public void setFontName(String value) {
		// This is a change when exactly one of the old and new names is null or when the strings
		// differ. A null name leaves the attribute undefined.
		updateChanged((short)0,(fontName==null && value!=null) || (fontName!=null && !fontName.equals(value)));
		fontName=value;
		markDefined((short)0,value!=null);
	} // end setFontName

	/** Set the font outline flag. */
	public void setFontOutline(boolean value) {
		updateChanged((short)7,fontOutline!=value);
		fontOutline=value;
		markDefined((short)7,true);
	} // end setFontOutline

	/** Set the font shadow flag. */
	public void setFontShadow(boolean value) {
		updateChanged((short)8,fontShadow!=value);
		fontShadow=value;
		markDefined((short)8,true);
	} // end setFontShadow

	/** Set the font size */
	public void setFontSize(int value) throws F1Exception {
		// Zero is accepted; only negative sizes fail.
		if (value<0) throw new F1Exception((short)2);
		updateChanged((short)1,fontSize!=value);
		fontSize=value;
		markDefined((short)1,true);
	} // end setFontSize

	/** Set the font size in points. */
	public void setFontSizeInPoints(double szPoints) throws F1Exception {
		// Rounds half up to twentieths of a point: 10.53 points gives 210.6 + 0.5 = 211.1, stored
		// as 211. A negative result is rejected by setFontSize.
		setFontSize((int)(szPoints* 20f + 0.5f));
	} // end setFontSizeInPoints

	/** Set the font strikeout flag. */
	public void setFontStrikeout(boolean value) {
		updateChanged((short)5,fontStrikeout!=value);
		fontStrikeout=value;
		markDefined((short)5,true);
	} // end setFontStrikeout

	/** setFontUnderline */
	public void setFontUnderline(boolean b) {
		updateChanged((short)4,fontUnderline!=b);
		fontUnderline=b;
		markDefined((short)4,true);
	} // end setFontUnderline

	/** Configure horizontal alignment */
	public void setHorizontalAlignment(short value) throws F1Exception {
		if (!isValidHorizontal(value))
			throw new F1Exception((short)2);
		updateChanged((short)9,horizontalAlignment!=value);
		horizontalAlignment=value;
		markDefined((short)9,true);
	} // end setHorizontalAlignment

	/** setLineAuto */
	public void setLineAuto(boolean b) {
		updateChanged((short)37,lineAuto!=b);
		lineAuto=b;
		markDefined((short)37,true);
	} // end setLineAuto

	/** Set the line color as r.g.b value */
	public void setLineColor(int clr) {
		updateChanged((short)35,lineColor!=clr);
		lineColor=clr;
		lineColorIsRgb=true;
		markDefined((short)35,true);
	} // end setLineColor

	/** Set the line color as palette index */
	public void setLineColorIndex(int index) {
		updateChanged((short)35,lineColorIndex!=index);
		lineColorIndex=index;
		lineColorIsRgb=false;
		markDefined((short)35,true);
	} // end setLineColorIndex

	/** Set the line style */
	public void setLineStyle(short style) throws F1Exception {
		// Valid styles are 0 to 9, plus 255.
		if ((style<0 || style>9) && style!=255)
			throw new F1Exception((short)2);
		updateChanged((short)34,lineStyle!=style);
		lineStyle=style;
		markDefined((short)34,true);
	} // end setLineStyle

	/** Set the line weight */
	public void setLineWeight(int weight) throws F1Exception {
		if (weight<0) throw new F1Exception((short)2);
		updateChanged((short)36,lineWeight!=weight);
		lineWeight=weight;
		markDefined((short)36,true);
	} // end setLineWeight

	/** Set the object to which this CellFormat2 belongs. */
	public void setOwner(Object obj) {
		owner = obj;
	} // end setOwner

	/** Whether the object given is the one the format was set up for. */
	public boolean isOwner(Object obj) {
		return obj == owner;
	} // end isOwner

	/** Configure orientation in degrees (-90 to 91, or 92 for stacked) */
	public void setOrientation(short deg) throws F1Exception {
		if (!isValidOrientation(deg))
			throw new F1Exception((short)2);
		updateChanged((short)12,orientation!=deg);
		orientation=deg;
		markDefined((short)12,true);
	} // end setOrientation

	/** set the Pattern */
	public void setPattern(short pattern) {
		updateChanged((short)13,this.pattern!=pattern);
		this.pattern=pattern;
		markDefined((short)13,true);
		// any pattern but 89 drops the pattern URL
		if (pattern!=89) setUsed((short)18,false);
	} // end setPattern

	/** Set all pattern values explicitly. */
	public void setPatternAll(short pat, int pfx, int pbx) {
		setPattern(pat);
		setPatternFGIndex(pfx);
		setPatternBGIndex(pbx);
	} // end setPatternAll

	/** setPatternAuto */
	public void setPatternAuto(boolean b) {
		updateChanged((short)38,patternAuto!=b);
		patternAuto=b;
		markDefined((short)38,true);
	} // end setPatternAuto

	/** Set the pattern color as r.g.b value */
	public void setPatternBG(int clr) {
		updateChanged((short)15,patternBG!=clr);
		patternBG=clr;
		patternBGIsRgb=true;
		markDefined((short)15,true);
	} // end setPatternBG

	/** Set the pattern color as palette index */
	public void setPatternBGIndex(int index) {
		updateChanged((short)15,patternBGIndex!=index);
		patternBGIndex=index;
		patternBGIsRgb=false;
		markDefined((short)15,true);
	} // end setPatternBGIndex

	/** Set the pattern color as r.g.b value */
	public void setPatternFG(int clr) {
		updateChanged((short)14,patternFG!=clr);
		patternFG=clr;
		patternFGIsRgb=true;
		markDefined((short)14,true);
	} // end setPatternFG

	/** Set the pattern color as palette index */
	public void setPatternFGIndex(int index) {
		updateChanged((short)14,patternFGIndex!=index);
		patternFGIndex=index;
		patternFGIsRgb=false;
		markDefined((short)14,true);
	}

	public void	setPatternURL(String value) {
		updateChanged((short)18,(patternURL==null && value!=null) || (patternURL!=null && !patternURL.equals(value)));
		patternURL=value;
		// A null URL sets pattern 0. Through setPattern this clears the URL attribute's used,
		// defined and changed bits, including the changed bit just recorded above. A non-null URL
		// sets pattern 89 first, so setPattern keeps the URL attribute, and only then marks the
		// URL defined.
		if (patternURL==null) setPattern((short)0);
		else { 
			setPattern((short)89);
			markDefined((short)18, true);
		}
	} // end setPatternURL

	/** Read Line props from ColorState to current Format. */
	public void readLine(ColorState p) {
		// A style or weight the setters reject stops the remaining reads. Attributes already read
		// stay set.
		try {
			setLineStyle((short)p.getStyle());
			setLineColorIndex(p.getColor());
			setLineWeight(p.getWeight());
			setLineAuto(p.isSolid());
		} catch (Throwable th) {}
	} // end readLine

	/** Read Alignment properties from an Alignment instance. */
	public void readAlignment(CellValue2 al) {
		try {
			setHorizontalAlignment((short)al.getHorizontal());
			setVerticalAlignment((short)al.getVertical());
			
			setOrientation((short)(al.isStacked() ? 92 : al.getRotation()));
			
			setWordWrap(al.isWrap());
		} catch (Throwable th) {}
	} // end readAlignment

	/** Mark an attribute undefined */
	public void setUndefined(short attr, boolean b) throws F1Exception {
		// With b true, the defined bit is cleared but the attribute stays used.
		markDefinedChecked(attr,!b);
	} // end setUndefined

	protected boolean setUsed(short attr, boolean b) {
		long bit = attributeMask(attr);
		if (bit<1) return false;
		if (b) usedMask |= bit;
		else {
			// Unused implies neither defined nor changed, so all three bits are cleared together.
			usedMask &= ~bit;
			definedMask &= ~bit;
			changedMask &= ~bit;
		}
	
		return true;
	}

	/** Set an attribute to used. */
	public void setUsedChecked(short attr, boolean b) throws F1Exception {
		if (setUsed(attr, b)==false)
			throw new F1Exception((short)2);
	}

	/** Set the CellStyle.  */
	public void setValueFormatObject(CellStyle value) {
		// && binds tighter than ||, so equals runs only when valueFormat is non-null and the
		// references differ. Attributes 16 and 17 both track the same valueFormat and are updated
		// together. A null value clears both defined bits.
		updateChanged((short)16,(valueFormat==null && value!=null) || valueFormat!=value && !valueFormat.equals(value));
		updateChanged((short)17,(valueFormat==null && value!=null) || valueFormat!=value && !valueFormat.equals(value));
		valueFormat=value;
			
		markDefined((short)16,value!=null);
		markDefined((short)17,value!=null);
	}

	/** Select a given value format from a format string. */
	public void setValueFormat(String fmtStr) throws F1Exception {
		Group grp = getGroup();
		grp.getLock();
		try {
			BorderFormat su = grp.getFormatInfo(536870912);
			parseValueFormat(fmtStr,su);
		} finally {
			grp.unlock();
		}
	} // end setValueFormat

	/** Parse a format string and set it as the value format. */
	public void parseValueFormat(String fmtStr, BorderFormat su) throws F1Exception {
		CellStyle fmt = new CellStyle(0,false);
		Group grp = getGroup();
		TextCursor ref = grp.allocRefFrom(fmtStr);
		// If parsing fails, F1Exception 16 is thrown and the current value format is kept.
		if (!fmt.parseTokens(grp,ref,null,su))
			throw new F1Exception((short)16);
		grp.freeRef(ref);
		setValueFormatObject(fmt);
	} // end parseValueFormat

	/** Select a given value format from a format string. */
	public void setValueFormatLocal(String fmtStr) throws F1Exception {
		Group grp = getGroup();
		grp.getLock();
		try {
			BorderFormat fi = grp.getFormatInfo();
			parseValueFormat(fmtStr,fi);
		} finally {
			grp.unlock();
		}
	} // end setValueFormatLocal

	/** Attribute setValueFormatRaw. */
	public void setValueFormatRaw(CellStyle fmt) {
		// Set without marking anything changed or defined.
		this.valueFormat = fmt;
	} // end setValueFormatRaw

	/** setSampleValue */
	public void setSampleValue(FormatSample v) {
		sampleValue = v;
	} // end setSampleValue

	/** Configure vertical alignment */
	public void setVerticalAlignment(short value) throws F1Exception {
		if (!isValidVertical(value))
			throw new F1Exception((short)2);
		updateChanged((short)10,verticalAlignment!=value);
		verticalAlignment=value;
		markDefined((short)10,true);
	} // end setVerticalAlignment

	/** Configure word wrap */
	public void setWordWrap(boolean b) {
		updateChanged((short)11,wordWrap!=b);
		wordWrap=b;
		markDefined((short)11,true);
	} // end setWordWrap

	/** Returns the default string form. */
	public String toString() {
		return super.toString();
	}

	/** Mark all attributes used. */
	public void useAllFormats() {
		setAllUsed(true);
	}

	/** Convert color values into indexes based on given palette. */
	public void values2Indexes() throws F1Exception {
		// Only colors held as RGB get an index, and their RGB flag stays set. The pattern
		// foreground is looked up with type 1 and the other colors with type 0.
		if (fontColorIsRgb) fontColorIndex = paletteIndexOf(fontColor,0);
		if (patternFGIsRgb) patternFGIndex = paletteIndexOf(patternFG,1);
		if (patternBGIsRgb) patternBGIndex = paletteIndexOf(patternBG,0);
		if (lineColorIsRgb) lineColorIndex = paletteIndexOf(lineColor,0);
	} // end values2Indexes

}
