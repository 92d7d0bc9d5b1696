/*
 * Declares formatting properties as getter and setter pairs: font, alignment, wrap, orientation,
 * pattern fill, value format and line. It also declares calls that query or set whether attributes
 * are used, undefined, automatic or changed. The constants come in two kinds: attribute ids, which
 * are all distinct and take 0 to 19 and 34 to 38, and value sets for single attributes. The value
 * sets restart at small numbers and overlap the ids and each other. For example, 14 is both
 * ePatternFG and ePatternLightUpwardDiagonal, so a value constant is only meaningful next to the
 * attribute it belongs to.
 */
package com.elrevia.util;

public interface Format
{

    public abstract void init();

    public abstract String getFontName();

    public abstract void setFontName(String s);

    /**
     * Size is offered in an int form and a double InPoints form. Both setters are declared to
     * throw F1Exception, so either may refuse a size.
     */
    public abstract int getFontSize();

    public abstract void setFontSize(int i)
        throws F1Exception;

    public abstract double getFontSizeInPoints();

    public abstract void setFontSizeInPoints(double d)
        throws F1Exception;

    public abstract boolean isFontBold();

    public abstract void setFontBold(boolean flag);

    public abstract boolean isFontItalic();

    public abstract void setFontItalic(boolean flag);

    public abstract boolean isFontUnderline();

    public abstract void setFontUnderline(boolean flag);

    public abstract boolean isFontStrikeout();

    public abstract void setFontStrikeout(boolean flag);

    /**
     * This color, and the pattern foreground, pattern background and line colors, each come as an
     * int color and an int index. Nothing in the interface ties the two forms together.
     */
    public abstract int getFontColor();

    public abstract void setFontColor(int i);

    public abstract int getFontColorIndex();

    public abstract void setFontColorIndex(int i);

    public abstract boolean isFontOutline();

    public abstract void setFontOutline(boolean flag);

    public abstract boolean isFontShadow();

    public abstract void setFontShadow(boolean flag);

    /**
     * The eHorizontalAlignment constants run from 0 to 6 without gaps. The setter is declared to
     * throw F1Exception, so an implementation may refuse a value outside them.
     */
    public abstract short getHorizontalAlignment();

    public abstract void setHorizontalAlignment(short word0)
        throws F1Exception;

    /**
     * The eVerticalAlignment constants run from 0 to 3, and this setter can likewise refuse a
     * value with F1Exception.
     */
    public abstract short getVerticalAlignment();

    public abstract void setVerticalAlignment(short word0)
        throws F1Exception;

    public abstract boolean isWordWrap();

    public abstract void setWordWrap(boolean flag);

    /**
     * The orientation constants are 0, 90, -90, 91 and 92. They are not contiguous, so a check on
     * them cannot be a simple min and max range.
     */
    public abstract short getOrientation();

    public abstract void setOrientation(short word0)
        throws F1Exception;

    /**
     * Unlike the alignment and orientation setters, setPattern is not declared to throw
     * F1Exception, so it has no checked way to reject a value.
     */
    public abstract short getPattern();

    public abstract void setPattern(short word0);

    public abstract int getPatternFG();

    public abstract void setPatternFG(int i);

    public abstract int getPatternFGIndex();

    public abstract void setPatternFGIndex(int i);

    public abstract int getPatternBG();

    public abstract void setPatternBG(int i);

    public abstract int getPatternBGIndex();

    public abstract void setPatternBGIndex(int i);

    /**
     * Both the plain and the Local format string setters are declared to throw F1Exception, so a
     * string either one refuses arrives as an exception.
     */
    public abstract String getValueFormat();

    public abstract void setValueFormat(String s)
        throws F1Exception;

    public abstract String getValueFormatLocal();

    public abstract void setValueFormatLocal(String s)
        throws F1Exception;

    public abstract FormatSample getValueFormatSampleValue();

    /**
     * Read-only: no setter is declared, and the eValueFormatType constants it pairs with run from
     * 0 to 8.
     */
    public abstract short getValueFormatType();

    /**
     * The line style constants are 1 to 9 plus 255, with no constant for 0.
     */
    public abstract short getLineStyle();

    public abstract void setLineStyle(short word0)
        throws F1Exception;

    public abstract int getLineWeight();

    public abstract void setLineWeight(int i)
        throws F1Exception;

    public abstract int getLineColor();

    public abstract void setLineColor(int i);

    public abstract int getLineColorIndex();

    public abstract void setLineColorIndex(int i);

    public abstract String getPatternURL();

    public abstract void setPatternURL(String s);

    /**
     * Each of isUsed, isUndefined and setUndefined takes a short like the attribute id constants
     * below. Each is declared to throw F1Exception, so an argument an implementation does not
     * accept can be reported.
     */
    public abstract boolean isUsed(short word0)
        throws F1Exception;

    public abstract void useAllFormats();

    public abstract boolean isUndefined(short word0)
        throws F1Exception;

    public abstract void setUndefined(short word0, boolean flag)
        throws F1Exception;

    /**
     * The automatic pattern and line flags have their own attribute ids, ePatternAuto 38 and
     * eLineAuto 37.
     */
    public abstract boolean isPatternAuto();

    public abstract void setPatternAuto(boolean flag);

    public abstract boolean isLineAuto();

    public abstract void setLineAuto(boolean flag);

    /**
     * Changes are queried only as one overall flag, and setAllChanged sets them all at once; no
     * per-attribute changed setter is declared.
     */
    public abstract boolean isAnythingChanged();

    public abstract void setAllChanged(boolean flag);

    /**
     * The font attribute ids 0 to 8 are consecutive, but the character set id is 19, apart from
     * them.
     */
    public static final short eFontName = 0;
    public static final short eFontSize =  1;
    public static final short eFontBold =  2;
    public static final short eFontItalic =  3;
    public static final short eFontUnderline =  4;
    public static final short eFontStrikeout =  5;
    public static final short eFontColor =  6;
    public static final short eFontOutline =  7;
    public static final short eFontShadow =  8;
    /**
     * Declared among the font ids, but 19 is the highest id below 34, so declaration order is not
     * numeric order.
     */
    public static final short eFontCharSet =  19;
    public static final short eHorizontalAlignment =  9;
    public static final short eVerticalAlignment =  10;
    public static final short eWordWrap =  11;
    public static final short eOrientation =  12;
    /**
     * The alignment values reuse 0 to 6, the same numbers as eFontName to eFontColor, and only the
     * attribute being set tells them apart.
     */
    public static final short eHorizontalAlignmentGeneral =  0;
    public static final short eHorizontalAlignmentLeft =  1;
    public static final short eHorizontalAlignmentCenter =  2;
    public static final short eHorizontalAlignmentRight =  3;
    public static final short eHorizontalAlignmentFill =  4;
    public static final short eHorizontalAlignmentJustify =  5;
    public static final short eHorizontalAlignmentCenterAcrossCells =  6;
    public static final short eVerticalAlignmentTop =  0;
    public static final short eVerticalAlignmentCenter =  1;
    public static final short eVerticalAlignmentBottom =  2;
    public static final short eVerticalAlignmentJustify =  3;
    /**
     * Orientation values sit apart from each other, with -90 the only negative constant in the
     * interface.
     */
    public static final short eOrientationNone =  0;
    public static final short eOrientationTopToBottom =  91;
    public static final short eOrientationCounterClockwise =  90;
    public static final short eOrientationClockwise = -90;
    public static final short eOrientationAuto =  92;
    /**
     * The pattern attribute ids are 13, 14, 15 and 18, with the value format ids 16 and 17 between
     * them.
     */
    public static final short ePattern =  13;
    public static final short ePatternFG =  14;
    public static final short ePatternBG =  15;
    public static final short ePatternURL =  18;
    /**
     * The fill pattern values begin here at 0 and rise by one up to 49.
     */
    public static final short ePatternNull =  0;
    public static final short ePatternSolid =  1;
    public static final short ePattern50Percent =  2;
    public static final short ePattern70Percent =  3;
    public static final short ePattern25Percent =  4;
    public static final short ePatternDarkHorizontal =  5;
    public static final short ePatternDarkVertical =  6;
    public static final short ePatternWideDownwardDiagonal =  7;
    public static final short ePatternWideUpwardDiagonal =  8;
    public static final short ePatternSmallCheckerBoard =  9;
    public static final short ePatternTrellis =  10;
    public static final short ePatternLightHorizontal =  11;
    public static final short ePatternLightVertical =  12;
    public static final short ePatternLightDownwardDiagonal =  13;
    public static final short ePatternLightUpwardDiagonal =  14;
    public static final short ePatternSmallGrid =  15;
    public static final short ePattern30Percent =  16;
    public static final short ePattern20Percent =  17;
    public static final short ePattern10Percent =  18;
    public static final short ePattern5Percent =  19;
    public static final short ePattern40Percent =  20;
    public static final short ePattern60Percent =  21;
    public static final short ePattern75Percent =  22;
    public static final short ePattern80Percent =  23;
    public static final short ePattern90Percent =  24;
    public static final short ePatternLargeCheckerBoard =  25;
    public static final short ePatternLargeGrid =  26;
    public static final short ePatternDottedGrid =  27;
    public static final short ePatternHorizontalBrick =  28;
    public static final short ePatternDiagonalBrick =  29;
    public static final short ePatternNarrowVertical =  30;
    public static final short ePatternNarrowHorizontal =  31;
    public static final short ePatternDashedVertical =  32;
    public static final short ePatternDashedHorizontal =  33;
    public static final short ePatternDarkDownwardDiagonal =  34;
    public static final short ePatternDarkUpwardDiagonal =  35;
    public static final short ePatternDashedDownwardDiagonal =  36;
    public static final short ePatternDashedUpwardDiagonal =  37;
    public static final short ePatternSolidDiamond =  38;
    public static final short ePatternOutlinedDiamond =  39;
    public static final short ePatternDottedDiamond =  40;
    public static final short ePatternLargeConfetti =  41;
    public static final short ePatternSmallConfetti =  42;
    public static final short ePatternZigZag =  43;
    public static final short ePatternDivot =  44;
    public static final short ePatternWave =  45;
    public static final short ePatternShingle =  46;
    public static final short ePatternWeave =  47;
    public static final short ePatternPlaid =  48;
    public static final short ePatternSphere =  49;
    /**
     * There is no constant for 50; the gradient and texture values continue from 51 up to
     * ePatternName at 89.
     */
    public static final short ePatternHorzGradient =  51;
    public static final short ePatternVertGradient =  52;
    public static final short ePatternDiagGradient =  53;
    public static final short ePatternRevDiagGradient =  54;
    public static final short ePatternMidHorzGradient =  55;
    public static final short ePatternMidVertGradient =  56;
    public static final short ePatternMidDiagGradient =  57;
    public static final short ePatternMidRevDiagGradient =  58;
    public static final short ePatternHorzVertGradient =  59;
    public static final short ePatternVertHorzGradient =  60;
    public static final short ePatternRevHorzVertGradient =  61;
    public static final short ePatternRevVertHorzGradient =  62;
    public static final short ePatternCenterGradient =  63;
    public static final short ePatternMidGradient =  64;
    public static final short ePatternNewsPrint =  65;
    public static final short ePatternRecycledPaper =  66;
    public static final short ePatternParchment =  67;
    public static final short ePatternStationary =  68;
    public static final short ePatternGreenMarble =  69;
    public static final short ePatternWhiteMarble =  70;
    public static final short ePatternBrownMarble =  71;
    public static final short ePatternGranite =  72;
    public static final short ePatternBlueTissuePaper =  73;
    public static final short ePatternPinkTissuePaper =  74;
    public static final short ePatternPurpleMesh =  75;
    public static final short ePatternBouquet =  76;
    public static final short ePatternPapyrus =  77;
    public static final short ePatternCanvas =  78;
    public static final short ePatternDenim =  79;
    public static final short ePatternWovenMat =  80;
    public static final short ePatternWaterDroplets =  81;
    public static final short ePatternPaperBag =  82;
    public static final short ePatternFishFossil =  83;
    public static final short ePatternSand =  84;
    public static final short ePatternCork =  85;
    public static final short ePatternWalnut =  86;
    public static final short ePatternOak =  87;
    public static final short ePatternMediumWood =  88;
    public static final short ePatternName =  89;
    /**
     * The line ids are 34, 35 and 36, but they are declared in the order style, weight, color, so
     * weight 36 comes before color 35.
     */
    public static final short eLineStyle =  34;
    public static final short eLineWeight =  36;
    public static final short eLineColor =  35;
    /**
     * The line style values are 255 and 1 to 9, so a zero style matches no constant.
     */
    public static final short eLineNull =  255;
    public static final short eLineSolid =  1;
    public static final short eLineRoundDot =  2;
    public static final short eLineSquareDot =  3;
    public static final short eLineDash =  4;
    public static final short eLineDashDot =  5;
    public static final short eLineLongDash =  6;
    public static final short eLineLongDashDot =  7;
    public static final short eLineLongDashDotDot =  8;
    public static final short eLineDashDotDot =  9;
    /**
     * The value format ids are 16 and 17. The format type values below reuse 0 to 8 for a separate
     * meaning.
     */
    public static final short eValueFormat =  16;
    public static final short eValueFormatType =  17;
    public static final short eValueFormatTypeGeneral =  0;
    public static final short eValueFormatTypeNumber =  1;
    public static final short eValueFormatTypeCurrency =  2;
    public static final short eValueFormatTypeDate =  3;
    public static final short eValueFormatTypeDateTime =  4;
    public static final short eValueFormatTypePercent =  5;
    public static final short eValueFormatTypeFraction =  6;
    public static final short eValueFormatTypeScientific =  7;
    public static final short eValueFormatTypeString =  8;
    /**
     * These two ids, 37 and 38, are the highest attribute ids.
     */
    public static final short eLineAuto =  37;
    public static final short ePatternAuto =  38;
}
