/*
 * Reads a buffer of drawing records for one shape from a RecordSource and turns the stored
 * properties into painting settings. parseRecords resets its fields and walks the record headers.
 * It fills the fields from property tables, bounds records and anchor records, and keeps a stack
 * of PathSegment entries for groups so that a nested shape's position can be worked out from its
 * parent's. writeFill, writeLine, getPolygon, writeGradient, getTextAnchor and the two ArrowHead
 * getters then read those fields, and mapColor converts each stored color to a palette index
 * through the reader's book. The getters return whatever the last parse left, so load, read or
 * parseRecords has to run first.
 */
package com.f1j.spreadsheet;

import com.elrevia.paint.CellValue;
import com.elrevia.paint.ColorState;
import com.elrevia.paint.GridMetrics;
import com.elrevia.paint.ArrowHead;
import com.elrevia.paint.PolyPoint;
import com.elrevia.util.Obj;

import java.io.IOException;
import java.util.Vector;

public class EscherShape extends Obj {

    /**
     * Keeps the record source; every read helper, the debug dump and the palette lookup in
     * mapColor go through this one reader.
     */
    EscherShape(RecordSource source) {
        reader = source;
    }

    /**
     * Creates the segment stack lazily and pushes a new innermost segment whose remaining count is
     * the group record's body size; popSegment drops it once 0xF004 records have used that count
     * up.
     */
    private void addPathSegment(int size) {
        if (pathSegments == null) {
            pathSegments = new Vector();
        }
        pathSegments.addElement(new PathSegment(size));
    }

    /**
     * Linear search that ignores case and returns the first match, so "50%" gives 0 in
     * patternNames. A null name returns -1 without touching the array, which lets writeFill pass
     * textValue before any text property was read.
     */
    private int indexOfIgnoreCase(String name, String[] names) {
        if (name == null) {
            return -1;
        } else {
            for (int i = 0; i < names.length; i++) {
                if (name.equalsIgnoreCase(names[i])) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Style 0 yields null, so no ArrowHead is made. Styles 1 to 5 are renumbered to 2, 3, 4, 5, 1,
     * while width and length 0 to 2 pass through unchanged. Any other value skips its setter and
     * leaves the ArrowHead's own default. For example, style 5, width 2 and length 1 give
     * setStyle(1), setWidth(2) and setLength(1).
     */
    ArrowHead createFillStyle(boolean start, int style,
                                 int width, int length) {
        if (style == 0) {
            return null;
        } else {
            ArrowHead fillStyle = new ArrowHead(start);


            switch (style) {
            case 0 :
                fillStyle.setStyle((short) 0);
                break;

            case 1 :
                fillStyle.setStyle((short) 2);
                break;

            case 2 :
                fillStyle.setStyle((short) 3);
                break;

            case 3 :
                fillStyle.setStyle((short) 4);
                break;

            case 4 :
                fillStyle.setStyle((short) 5);
                break;

            case 5 :
                fillStyle.setStyle((short) 1);
            }

            switch (width) {
            case 0 :
                fillStyle.setWidth((short) 0);
                break;

            case 1 :
                fillStyle.setWidth((short) 1);
                break;

            case 2 :
                fillStyle.setWidth((short) 2);
            }

            switch (length) {
            case 0 :
                fillStyle.setLength((short) 0);
                break;

            case 1 :
                fillStyle.setLength((short) 1);
                break;

            case 2 :
                fillStyle.setLength((short) 2);
            }

            return fillStyle;
        }
    }

    /**
     * Picks the CellValue pattern and colors from fillType. fillColor is mapped with default
     * palette index 1 and fillBackColor with default 0; the swapped branches below exchange both
     * the sources and the defaults. fillType values with no case, such as 3 or 4, leave fillStyle
     * untouched.
     */
    public void writeFill(CellValue fillStyle) {
        switch (fillType) {
        // parseRecords sets fillType to -1 only from property 447, when its bit 0x10 is set in
        // bits 16 to 23 and clear in the low byte.
        case -1 :
            fillStyle.setPattern(0);
            fillStyle.setForeColor(mapColor(fillColor, 1));
            fillStyle.setBackColor(mapColor(fillBackColor, 0));
            break;

        case 0 :
            fillStyle.setPattern(1);
            fillStyle.setForeColor(mapColor(fillColor, 1));
            fillStyle.setBackColor(mapColor(fillBackColor, 0));
            break;

        case 1 :
            // Table position i maps to pattern i + 2, so "50%" gives 2 and "Sphere" (index 47)
            // gives 49; a null or unknown name falls back to pattern 1.
            int patIdx = indexOfIgnoreCase(textValue, patternNames);

            fillStyle.setPattern((patIdx < 0)
                                     ? 1
                                     : (patIdx + 2));
            fillStyle.setForeColor(mapColor(fillColor, 1));
            fillStyle.setBackColor(mapColor(fillBackColor, 0));
            break;

        case 2 :
            // Known texture names map to patterns 65 to 88 ("Newsprint" gives 65, "Medium wood"
            // gives 88). Any other name, null included, is handed to setTexture as is. This case
            // sets no colors.
            int paperIdx = indexOfIgnoreCase(textValue, textureNames);

            if (paperIdx < 0) {
                fillStyle.setTexture(textValue);
            } else {
                fillStyle.setPattern(paperIdx + 65);
            }
            break;

        case 5 :
            // Only four crop combinations are recognised, each side being 0 or 65536. All zero
            // gives 59, left and right gives 61, top and bottom gives 62, and all four gives 60
            // with the colors swapped. Any other mix leaves fillStyle unchanged.
            if ((cropLeft == 0) && (cropTop == 0) && (cropRight == 0)
                    && (cropBottom == 0)) {
                fillStyle.setForeColor(mapColor(fillColor, 1));
                fillStyle.setBackColor(mapColor(fillBackColor, 0));
                fillStyle.setPattern(59);
            } else if ((cropLeft == 65536) && (cropTop == 0)
                       && (cropRight == 65536) && (cropBottom == 0)) {
                fillStyle.setForeColor(mapColor(fillColor, 1));
                fillStyle.setBackColor(mapColor(fillBackColor, 0));
                fillStyle.setPattern(61);
            } else if ((cropLeft == 0) && (cropTop == 65536)
                       && (cropRight == 0) && (cropBottom == 65536)) {
                fillStyle.setForeColor(mapColor(fillColor, 1));
                fillStyle.setBackColor(mapColor(fillBackColor, 0));
                fillStyle.setPattern(62);
            } else if ((cropLeft == 65536) && (cropTop == 65536)
                       && (cropRight == 65536) && (cropBottom == 65536)) {
                fillStyle.setForeColor(mapColor(fillBackColor, 1));
                fillStyle.setBackColor(mapColor(fillColor, 0));
                fillStyle.setPattern(60);
            }
            break;

        case 6 :
            // The pattern is set for every angle, but colors are only set for angle 0 (normal
            // order) and 100 (swapped); any other angle keeps the CellValue's current colors.
            fillStyle.setPattern(63);

            switch (gradientAngle) {
            case 0 :
                fillStyle.setForeColor(mapColor(fillColor, 1));
                fillStyle.setBackColor(mapColor(fillBackColor, 0));
                break;

            case 100 :
                fillStyle.setForeColor(mapColor(fillBackColor, 1));
                fillStyle.setBackColor(mapColor(fillColor, 0));
            }
            break;

        case 7 :
            // The angle picks a pattern family and color order: 50 and -50 use 55 to 58, 0 and 100
            // use 51 to 54, and 50 and 100 keep the normal color order while 0 and -50 swap it.
            // Within a family, patternColor 0, -5898240, -8847360 and -2949120 pick the first to
            // fourth pattern. An unlisted patternColor still sets colors but no pattern, and an
            // unlisted angle changes nothing.
            switch (gradientAngle) {
            case 50 :
                switch (patternColor) {
                case 0 :
                    fillStyle.setPattern(55);
                    break;

                case -5898240 :
                    fillStyle.setPattern(56);
                    break;

                case -2949120 :
                    fillStyle.setPattern(58);
                    break;

                case -8847360 :
                    fillStyle.setPattern(57);
                }

                fillStyle.setForeColor(mapColor(fillColor, 1));
                fillStyle.setBackColor(mapColor(fillBackColor, 0));
                break;

            case 0 :
                switch (patternColor) {
                case 0 :
                    fillStyle.setPattern(51);
                    break;

                case -5898240 :
                    fillStyle.setPattern(52);
                    break;

                case -2949120 :
                    fillStyle.setPattern(54);
                    break;

                case -8847360 :
                    fillStyle.setPattern(53);
                }

                fillStyle.setForeColor(mapColor(fillBackColor, 1));
                fillStyle.setBackColor(mapColor(fillColor, 0));
                break;

            case 100 :
                switch (patternColor) {
                case 0 :
                    fillStyle.setPattern(51);
                    break;

                case -5898240 :
                    fillStyle.setPattern(52);
                    break;

                case -2949120 :
                    fillStyle.setPattern(54);
                    break;

                case -8847360 :
                    fillStyle.setPattern(53);
                }

                fillStyle.setForeColor(mapColor(fillColor, 1));
                fillStyle.setBackColor(mapColor(fillBackColor, 0));
                break;

            case -50 :
                switch (patternColor) {
                case 0 :
                    fillStyle.setPattern(55);
                    break;

                case -5898240 :
                    fillStyle.setPattern(56);
                    break;

                case -2949120 :
                    fillStyle.setPattern(58);
                    break;

                case -8847360 :
                    fillStyle.setPattern(57);
                }

                fillStyle.setForeColor(mapColor(fillBackColor, 1));
                fillStyle.setBackColor(mapColor(fillColor, 0));
            }
        }
    }

    /**
     * Gives the position of boundsLeft within the given segment's left..right span. Both values
     * are widened to double, so left 0, right 1000 and boundsLeft 250 give 0.25 rather than an
     * integer 0. It returns -1.0 when no 0xF00F bounds record was read in this parse.
     */
    double fractionX1(int index) {
        if (hasGeometry()) {
            return (double) (boundsLeft
                             - ((PathSegment) pathSegments
                                .elementAt(index)).left)
                   / (double) (((PathSegment) pathSegments
                                .elementAt(index)).right
                               - ((PathSegment) pathSegments
                                   .elementAt(index)).left);
        } else {
            return -1.0;
        }
    }

    /**
     * Same as fractionX1 but for boundsRight; with the span 0..1000 and boundsRight 750 it returns
     * 0.75.
     */
    double fractionX2(int index) {
        if (hasGeometry()) {
            return (double) (boundsRight
                             - ((PathSegment) pathSegments
                                .elementAt(index)).left)
                   / (double) (((PathSegment) pathSegments
                                .elementAt(index)).right
                               - ((PathSegment) pathSegments
                                   .elementAt(index)).left);
        } else {
            return -1.0;
        }
    }

    /**
     * Vertical counterpart of fractionX1: position of boundsTop inside the segment's top..bottom
     * span, or -1.0 without bounds.
     */
    double fractionY1(int index) {
        if (hasGeometry()) {
            return (double) (boundsTop
                             - ((PathSegment) pathSegments
                                .elementAt(index)).top)
                   / (double) (((PathSegment) pathSegments
                                .elementAt(index)).bottom
                               - ((PathSegment) pathSegments
                                   .elementAt(index)).top);
        } else {
            return -1.0;
        }
    }

    /**
     * Position of boundsBottom inside the segment's top..bottom span, or -1.0 when hasGeometry is
     * false.
     */
    double fractionY2(int index) {
        if (hasGeometry()) {
            return (double) (boundsBottom
                             - ((PathSegment) pathSegments
                                .elementAt(index)).top)
                   / (double) (((PathSegment) pathSegments
                                .elementAt(index)).bottom
                               - ((PathSegment) pathSegments
                                   .elementAt(index)).top);
        } else {
            return -1.0;
        }
    }

    /**
     * The top byte of color selects how the low three bytes are read. The flags are tested in
     * order 1, 2, 4, 8, 16, so the lowest set bit wins, and for example 0x06 returns 0 through the
     * flag-2 branch. Bits above 16 without lower bits give 0. defaultIndex is only used by the
     * flag-8 branch and passed on by the flag-16 recursion.
     */
    int mapColor(int color, int defaultIndex) {
        int rgb = 0;
        int index = color >>> 24;
        GridMetrics pal = reader.book.getPalette();

        if (index == 0) {
            // The stored bytes are reversed before the lookup: color 0x00112233 becomes rgb
            // 0x332211, so the low byte ends up as the high byte handed to nearestIndex.
            rgb = (color >> 16) & 0xFF;
            rgb |= (((color >> 8) & 0xFF) << 8);
            rgb |= (((color) & 0xFF) << 16);

            index = pal.nearestIndex(rgb, 8);
        } else if ((index & 1) != 0) {
            // Colors with bit 1 or bit 2 in the top byte are not resolved and map straight to
            // index 0.
            return 0;
        } else if ((index & 2) != 0) {
            return 0;
        } else if ((index & 4) != 0) {
            rgb = (color >> 16) & 0xFF;
            rgb |= (((color >> 8) & 0xFF) << 8);
            rgb |= (((color) & 0xFF) << 16);

            index = pal.nearestIndex(rgb, 8);
        } else if ((index & 8) != 0) {
            // The low 24 bits are used as a palette index directly. 0x08000010 gives 16, while
            // anything outside 8 to 63 falls back to defaultIndex.
            index = (color & 0x00FFFFFF);

            if ((index >= 8) && (index <= 63)) {
                return index;
            } else {
                return defaultIndex;
            }
        } else if ((index & 16) != 0) {
            // color derived from another shape color, then darkened or lightened
            switch (color & 0x000000FF) {
            // The low byte names which of this shape's colors to start from. That color is first
            // mapped to an index recursively and then turned back into a value with getRgb. An
            // unknown selector starts from 0.
            case 240 :
                index = mapColor(fillColor, defaultIndex);
                index = pal.getRgb(index);
                break;

            case 241 :
                index = mapColor((hasForeColor)
                                 ? foreColorIndex
                                 : fillColor, defaultIndex);
                index = pal.getRgb(index);
                break;

            case 242 :
                index = mapColor(foreColorIndex, defaultIndex);
                index = pal.getRgb(index);
                break;

            case 245 :
                index = mapColor(fillBackColor, defaultIndex);
                index = pal.getRgb(index);
                break;

            case 247 :
                index = mapColor((hasFillColor)
                                 ? fillColor
                                 : foreColorIndex, defaultIndex);
                index = pal.getRgb(index);
                break;

            default :
                index = 0;
                break;
            }

            // Bits 16 to 23 of the getRgb result are taken as red and the low byte as blue; bits
            // 16 to 23 of the original color supply the adjustment amount.
            int red = (index >> 16) & 0xFF;
            int green = (index >> 8) & 0xFF;
            int blue = (index) & 0xFF;
            int percent = (color >> 16) & 0xFF;

            // Bits 8 to 11 pick the operation: 1 scales each channel by percent/255 (200 with
            // percent 128 gives 100) and 2 adds that share on top (200 gives 300). Any other value
            // leaves the channels unchanged.
            switch ((color >> 8) & 0x0F) {
            case 1 :
                red = (red * percent) / 255;
                green = (green * percent) / 255;
                blue = (blue * percent) / 255;
                break;

            case 2 :
                red = red + (percent * red) / 255;
                green = green + (percent * green) / 255;
                blue = blue + (percent * blue) / 255;
                break;
            }

            // Clamping keeps each channel within 0 to 255, so the 300 from an operation-2
            // brightening is stored as 255 before it is packed.
            if (red < 0) {
                red = 0;
            } else if (red > 255) {
                red = 255;
            }

            if (green < 0) {
                green = 0;
            } else if (green > 255) {
                green = 255;
            }

            if (blue < 0) {
                blue = 0;
            } else if (blue > 255) {
                blue = 255;
            }

            // Channels are repacked red-high with no byte reversal, unlike the plain-RGB branches,
            // and the result goes back through nearestIndex.
            rgb = (red << 16) | (green << 8) | blue;
            index = pal.nearestIndex(rgb, 8);
        } else {
            index = 0;
        }

        return index;
    }

    /**
     * Builds an ArrowHead with the start flag false from properties 465 (style), 468 (width) and
     * 469 (length); it returns null when property 465 is 0.
     */
    public ArrowHead getFillStyle() {
        return createFillStyle(false, textBottom, textAnchorY, textAnchorX);
    }

    /**
     * Maps lineType to a ColorState style. -1, set by property 511, gives 255, while 1 and 6 share
     * 4 and 3 and 8 share 5. Unknown values fall back to 1, like 0. The width is integer division
     * by 635, so the default 9525 gives 15 and any width below 635 gives 0.
     */
    public void writeLine(ColorState lineStyle) {
        switch (lineType) {
        case -1 :
            lineStyle.setStyle(255);
            break;

        case 0 :
            lineStyle.setStyle(1);
            break;

        case 1 :
        case 6 :
            lineStyle.setStyle(4);
            break;

        case 2 :
            lineStyle.setStyle(2);
            break;

        case 3 :
        case 8 :
            lineStyle.setStyle(5);
            break;

        case 4 :
            lineStyle.setStyle(9);
            break;

        case 5 :
            lineStyle.setStyle(3);
            break;

        case 7 :
            lineStyle.setStyle(6);
            break;

        case 9 :
            lineStyle.setStyle(7);
            break;

        case 10 :
            lineStyle.setStyle(8);
            break;

        default :
            lineStyle.setStyle(1);
        }

        lineStyle.setColor(mapColor(foreColorIndex, 0));
        lineStyle.setWidth(lineWidth / 635);
    }

    /**
     * Scales each stored vertex by 16384 over the geo width or height with rounding; with the
     * default geo span 21600, x 10800 becomes 8192. A null or empty point array returns null, and
     * equal geo bounds make divideRounded divide by zero.
     */
    public PolyPoint[] getPolygon() {
        if ((polygonPoints == null) || (polygonPoints.length < 1)) {
            return null;
        } else {
            int geoX = geoRight - geoLeft;
            int geoY = geoBottom - geoTop;
            PolyPoint[] polygon = new PolyPoint[polygonPoints.length];

            for (int i = 0; i < polygonPoints.length; i++) {
                polygon[i] = new PolyPoint(divideRounded(polygonPoints[i].x
                                                              * 16384, geoX), divideRounded(polygonPoints[i].y
                                                                      * 16384, geoY));
            }

            return polygon;
        }
    }

    /**
     * Sends an anchor to the ObjectAnchor. With bounds and an open segment stack it uses the last
     * segment's computed corners; otherwise it passes the raw 0xF010 anchor values read by
     * parseRecords.
     */
    void writeGradient(ObjectAnchor gradientStyle) {
        if (hasGeometry() && (pathSegments != null)
                && (pathSegments.size() > 0)) {
            double a =
                ((PathSegment) pathSegments.elementAt(pathSegments.size() - 1))
                    .x1;
            double b =
                ((PathSegment) pathSegments.elementAt(pathSegments.size() - 1))
                    .x2;
            double c =
                ((PathSegment) pathSegments.elementAt(pathSegments.size() - 1))
                    .y1;
            double d =
                ((PathSegment) pathSegments.elementAt(pathSegments.size() - 1))
                    .y2;

            // Inside a group this branch writes nothing, and gradientStyle keeps its previous
            // values.
            if (!inGroup) {
                double e = b - a;
                double f = d - c;
                int last = ((pathSegments == null) ? 0 : pathSegments.size())
                           - 1;
                double r1x = a + fractionX2(last) * e;
                double r1y = a + fractionX1(last) * e;
                double r2x = c + fractionY2(last) * f;
                double r2y = c + fractionY1(last) * f;

                // Each coordinate is split into an integer part and a scaled fraction; 3.5 becomes
                // 3 and 128 with the 256 scale, or 3 and 512 with the 1024 scale.
                gradientStyle.setAll((int) r2y,
                                (short) (((r2y - (int) r2y) * 256)), (int) r1y,
                                (short) (((r1y - (int) r1y) * 1024)), (int) r2x,
                                (short) (((r2x - (int) r2x) * 256)), (int) r1x,
                                (short) (((r1x - (int) r1x) * 1024)));
            }
        } else {
            // Raw anchor fields are passed in y1, x1, y2, x2 order, each followed by its fraction.
            gradientStyle.setAll(y1, y1Fraction, x1, x1Fraction, y2, y2Fraction, x2,
                            x2Fraction);
        }
    }

    /**
     * Combines shape flag bits 0x40 and 0x80: neither gives 0, only 0x80 gives 3, only 0x40 gives
     * 1 and both give 2.
     */
    public short getTextAnchor() {
        if ((shapeFlags & 0x00000040) == 0) {
            return (short) (((shapeFlags & 0x00000080) == 0)
                            ? 0
                            : 3);
        } else {
            return (short) (((shapeFlags & 0x00000080) == 0)
                            ? 1
                            : 2);
        }
    }

    /**
     * An empty string is reported the same way as a missing text property, as null.
     */
    String getShapeText() {
        if ((shapeText == null) || (shapeText.length() < 1)) {
            return null;
        } else {
            return shapeText;
        }
    }

    /**
     * Builds an ArrowHead with the start flag true from properties 464 (style), 466 (width) and
     * 467 (length).
     */
    public ArrowHead getLineStyle() {
        return createFillStyle(true, textLeft, textTop, textRight);
    }

    /**
     * Masks the byte to 0..255 before formatting and left-pads to two digits, so -1 gives "ff" and
     * 10 gives "0a".
     */
    static String toHexByte(byte value) {
        String str;

        for (str = Integer.toHexString(value & 0x000000FF);
                str.length() < 2; ) {
            str = (new StringBuffer("0")).append(str).toString();
        }

        return str;
    }

    /**
     * True only after a 0xF00F record in the current parse, since parseRecords clears the flag
     * before reading.
     */
    boolean hasGeometry() {
        return geometryFlag;
    }

    public void logRecord(String prefix, int size) {
        RecordSource source;
        source = reader;
    }

    /**
     * Prints nothing unless the static debug flag is set. It dumps the first source.length bytes
     * of the buffer regardless of the read position, eight hex bytes per line, each line indented
     * by three spaces.
     */
    public static void dumpBytes(RecordSource source,
                                 String title) {
        if (debug) {
            System.out.println((new StringBuffer(String.valueOf(title)))
                .append(" Length:").append(source.length).toString());
            System.out.print("   ");

            for (int i = 0; i < source.length; i++) {
                System.out.print(toHexByte(source.buffer[i]));

                if (((i + 1) % 8) == 0) {
                    System.out.println("");
                    System.out.print("   ");
                } else {
                    System.out.print(" ");
                }
            }

            System.out.println("");
        }
    }

    /**
     * Dumps the reader's buffer under the given title; parseRecords calls it once before reading
     * any header.
     */
    public void log(String title) {
        EscherShape.dumpBytes(reader, title);
    }

    /**
     * The read helpers delegate to the reader, so byte order and position advance are whatever
     * RecordSource implements.
     */
    int readUnsignedByte() throws IOException {
        return reader.readUnsignedByte();
    }

    char readChar() throws IOException {
        return reader.readChar();
    }

    /**
     * read and load are both entry points that end in parseRecords.
     */
    public void read() throws IOException {
        load();
    }

    /**
     * Applies the parsed fill to the given CellValue, with the same effect as calling writeFill.
     */
    public void applyTo(CellValue fill) {
        writeFill(fill);
    }

    public void load() throws IOException {
        parseRecords();
    }

    /**
     * The first int packs 4 bits of version, 12 of instance and 16 of type from low to high.
     * 0xF00B0033 gives version 3, instance 3 and type 0xF00B. The second int is the body size, and
     * a negative size stops the parse with an IOException.
     */
    void readHeader(RecordHeader header) throws IOException {
        if (header == null) {
            header = new RecordHeader();
        }

        int s = readInt();

        // 4 bits version, 12 bits instance, 16 bits record type
        header.version = s & 0x0000000F;
        s >>>= 4;
        header.instance = s & 0x00000FFF;
        s >>>= 12;
        header.type = s & 0x0000FFFF;
        header.size = readInt();

        if (header.size < 0) {
            throw new IOException("Invalid record size: " + header.size);
        }
    }

    int readInt() throws IOException {
        return reader.readInt();
    }

    /**
     * Walks every record in the reader's buffer and stores what it knows into fields. Any record
     * it does not handle is skipped by its declared size.
     */
    public void parseRecords() throws IOException {
        int remaining;
        int opid;

        // Runs before any header is read, so a group segment whose byte count ran out during
        // earlier parses is dropped first.
        popSegment();

        fillType = 0;
        // The white defaults have top byte 0, so mapColor treats them as plain RGB values until a
        // property overrides them.
        fillColor = 0xFFFFFF;
        fillBackColor = 0xFFFFFF;
        lineType = 0;
        foreColorIndex = 0;
        lineWidth = 9525;
        textValue = null;
        patternColor = 0;
        gradientAngle = 0;
        patternColor = 0;
        hasForeColor = false;
        hasFillColor = false;
        cropLeft = 0;
        cropTop = 0;
        cropRight = 0;
        cropBottom = 0;
        shapeFlags = 0;
        shapeText = null;
        polygonPoints = null;
        geoLeft = 0;
        geoTop = 0;
        // Default geo span used by getPolygon when the table has no properties 320 to 323.
        geoRight = 21600;
        geoBottom = 21600;
        geometryFlag = false;

        RecordHeader rh;
        int a;
        Vector v;

        v = null;
        rh = new RecordHeader();
        // remaining starts at the buffer length; every branch subtracts what it consumed so the
        // loop stops at the end of the data.
        remaining = reader.length;

        log("MsoDrawing");

        for (inGroup = false; remaining > 0; ) {
            readHeader(rh);

            // Accounts for the two ints readHeader just consumed.
            remaining -= 8;

            switch (rh.type) {
            // Container types consume only their header, so their children are read by the
            // following passes of this same loop; their size is not subtracted, which keeps the
            // child bytes from being counted twice.
            case 0xF000 :
            case 0xF001 :
            case 0xF002 :
            case 0xF005 :
                continue;       // Process inner records

            case 0xF003 :
                // A group marks the parse as nested and opens a segment sized by the group body.
                inGroup = true;

                addPathSegment(rh.size);
                continue;

            case 0xF004 :
                // The full record length, header included, is charged to the innermost group only;
                // the body is not skipped, so the shape's child records follow.
                a = rh.size + 8;

                if (pathSegments != null) {
                    ((PathSegment) pathSegments.elementAt(
                        pathSegments.size() - 1)).remaining -= a;
                }
                continue;

            case 0xF009 :
                logRecord("   ", rh.size);

                // Without an open group the four coordinates have nowhere to go and the body is
                // skipped.
                if ((pathSegments == null) || (pathSegments.size() < 1)) {
                    remaining -= rh.size;
                    skip(rh.size);
                    break;
                }

                ((PathSegment) pathSegments.elementAt(
                    pathSegments.size() - 1)).left = readInt();
                ((PathSegment) pathSegments.elementAt(
                    pathSegments.size() - 1)).top = readInt();
                ((PathSegment) pathSegments.elementAt(
                    pathSegments.size() - 1)).right = readInt();
                ((PathSegment) pathSegments.elementAt(
                    pathSegments.size() - 1)).bottom = readInt();

                remaining -= rh.size;
                break;

            case 0xF00A :
                logRecord("   ", rh.size);

                // Skips the first int of the body; the second int holds the flags used by
                // getTextAnchor.
                skip(4);

                shapeFlags = readInt();
                remaining -= rh.size;
                break;

            case 0xF00B :
                logRecord("   ", rh.size);

                a = rh.size;

                // a counts the table bytes still owned by this record; entries and complex data
                // are both charged against it.
                while (a > 0) {
                    int pid;
                    int pbid;
                    int prid;
                    int va;

                    // Each entry is six bytes: a two-byte word whose low 14 bits are the property
                    // id plus two flag bits, followed by a four-byte value.
                    opid = readUnsignedShort();
                    va = readInt();

                    a -= 6;
                    pid = opid & 0x00003FFF;
                    pbid = (opid & 0x00004000) == 0 ? 0
                                                    : 1;

                    prid = (opid & 0x00008000) == 0 ? 0
                                                    : 1;

                    // Ids not listed here are ignored as simple values. A later entry overwrites
                    // an earlier one for the same field, so property 384 after 447 replaces a -1
                    // fill type.
                    switch (pid) {
                    case 320 :
                        geoLeft = va;
                        break;

                    case 321 :
                        geoTop = va;
                        break;

                    case 322 :
                        geoRight = va;
                        break;

                    case 323 :
                        geoBottom = va;
                        break;

                    case 325 :
                        break;

                    case 448 :
                        hasForeColor = true;
                        foreColorIndex = va;
                        break;

                    case 384 :
                        fillType = va;
                        break;

                    case 385 :
                        hasFillColor = true;
                        fillColor = va;
                        break;

                    case 387 :
                        fillBackColor = va;
                        break;

                    case 395 :
                        patternColor = va;
                        break;

                    case 396 :
                        gradientAngle = va;
                        break;

                    case 397 :
                        cropLeft = va;
                        break;

                    case 398 :
                        cropTop = va;
                        break;

                    case 399 :
                        cropRight = va;
                        break;

                    case 400 :
                        cropBottom = va;
                        break;

                    // va 0x00100000 sets fillType to -1, while 0x00100010 leaves it unchanged.
                    case 0x01BF :       // 447
                        if (((((va >>> 16) & 255) & 0x10) != 0)
                                && ((va & 0x10) == 0)) {
                            fillType = -1;
                        }
                        break;

                    case 0x01CB :       // 459
                        lineWidth = va;
                        break;

                    case 0x01CE :       // 462
                        lineType = va;
                        break;

                    case 0x01D0 :       // 464
                        textLeft = va;
                        break;

                    case 0x01D1 :       // 465
                        textBottom = va;
                        break;

                    case 0x01D2 :       // 466
                        textTop = va;
                        break;

                    case 0x01D3 :       // 467
                        textRight = va;
                        break;

                    case 0x01D4 :       // 468
                        textAnchorY = va;
                        break;

                    case 0x01D5 :       // 469
                        textAnchorX = va;
                        break;

                    case 0x01FF :       // 511
                        // Same bit test as 447 with bit 0x08; when it matches, writeLine emits
                        // style 255.
                        if (((((va >>> 16) & 255) & 0x08) != 0)
                                && ((va & 0x08) == 0)) {
                            lineType = -1;
                        }
                        break;
                    }

                    // complex property: its data follows the property table
                    if (prid != 0) {
                        // For a complex property va is the byte length of data stored after the
                        // table; a negative length ends the parse with an IOException.
                        if (va < 0) {
                            throw new IOException("Invalid property size: " + va);
                        }

                        if (v == null) {
                            v = new Vector();
                        }

                        v.addElement(new PropertyEntry(pid, va));

                        // Subtracting the data length makes the loop stop at the end of the
                        // entries. A 30-byte table with three entries, one holding 12 bytes of
                        // data, gives 30 - 18 - 12 = 0.
                        a -= va;
                    }
                }

                // Complex data is read in the same order as the entries, because it is laid out
                // that way after the table.
                if ((v != null) && (v.size() > 0)) {
                    for (int i = 0; i < v.size(); i++) {
                        PropertyEntry pe =
                            (PropertyEntry) v.elementAt(i);

                        switch (pe.id) {
                        case 325 :
                            // Polygon data is parsed by readPolygon; when it reports no points,
                            // the declared length is skipped.
                            polygonPoints = readPolygon();

                            if (polygonPoints == null) {
                                skip(pe.value);
                            }
                            break;

                        case 0x0187 :       // 391
                            // Pattern or texture names and shape text are read as two-byte chars
                            // and trimmed.
                            textValue = readString(pe.value);
                            break;

                        case 0x0380 :       // 896
                            shapeText = readString(pe.value);
                            break;

                        default :
                            // Complex data this code does not use is skipped by its declared
                            // length.
                            logRecord("      ", pe.value);

                            skip(pe.value);
                            break;
                        }
                    }
                }

                remaining -= rh.size;
                break;

            case 0xF00F :
                logRecord("   ", rh.size);

                // Four ints give this shape's rectangle; the fraction methods place it inside the
                // parent segment's left..right and top..bottom span.
                boundsLeft = readInt();
                boundsTop = readInt();
                boundsRight = readInt();
                boundsBottom = readInt();

                remaining -= rh.size;
                geometryFlag = true;
                break;

            case 0xF010 :
                logRecord("   ", rh.size);

                // Skips two leading bytes. Each following coordinate is an unsigned short with a
                // signed short fraction, and parseRecords later divides x fractions by 1024 and y
                // fractions by 256.
                skip(2);

                x1 = readUnsignedShort();
                x1Fraction = readShort();
                y1 = readUnsignedShort();
                y1Fraction = readShort();
                x2 = readUnsignedShort();
                x2Fraction = readShort();
                y2 = readUnsignedShort();
                y2Fraction = readShort();
                remaining -= rh.size;
                break;

            default :
                logRecord("   ", rh.size);

                // Unhandled record types are skipped whole so the next header lines up.
                remaining -= rh.size;
                skip(rh.size);
                break;
            }
        }

        // position the last segment inside its parent, or from the anchor read above
        if (inGroup) {
            // inGroup is only set together with addPathSegment, so the stack exists here. With
            // bounds and a parent, the child's corners are interpolated across the parent's
            // computed corners. Parent x1 2.0 and x2 6.0 with fractions 0.25 and 0.75 give a child
            // x1 of 3.0 and x2 of 5.0. Otherwise the corners come from the 0xF010 anchor, so x1 3
            // with fraction 512 gives 3.5.
            if (geometryFlag && (pathSegments.size() > 1)) {
                int last = ((pathSegments == null) ? 0
                                                   : pathSegments.size()) - 1;
                double r1x = ((PathSegment) pathSegments.elementAt(last - 1)).x1;
                double r2x = ((PathSegment) pathSegments.elementAt(last - 1)).x2;
                double r1y = ((PathSegment) pathSegments.elementAt(last - 1)).y1;
                double r2y = ((PathSegment) pathSegments.elementAt(last - 1)).y2;

                // After these subtractions r2x and r2y hold the parent's width and height rather
                // than its far corner.
                r2x -= r1x;
                r2y -= r1y;

                ((PathSegment) pathSegments.elementAt(
                    pathSegments.size() - 1)).x1 = r1x + fractionX1(last - 1) * r2x;
                ((PathSegment) pathSegments.elementAt(
                    pathSegments.size() - 1)).y1 = r1y + fractionY1(last - 1) * r2y;
                ((PathSegment) pathSegments.elementAt(
                    pathSegments.size() - 1)).x2 = r1x + fractionX2(last - 1) * r2x;
                ((PathSegment) pathSegments.elementAt(
                    pathSegments.size() - 1)).y2 = r1y + fractionY2(last - 1) * r2y;

                return;
            }

            ((PathSegment) pathSegments.elementAt(
                pathSegments.size() - 1)).x1 = x1 + x1Fraction / 1024.0;
            ((PathSegment) pathSegments.elementAt(
                pathSegments.size() - 1)).y1 = y1 + y1Fraction / 256.0;
            ((PathSegment) pathSegments.elementAt(
                pathSegments.size() - 1)).x2 = x2 + x2Fraction / 1024.0;
            ((PathSegment) pathSegments.elementAt(
                pathSegments.size() - 1)).y2 = y2 + y2Fraction / 256.0;
        }
    }

    /**
     * Three shorts lead the data: the point count, an unused value and the bytes per point. A
     * count of zero or less returns null.
     */
    PolyPoint[] readPolygon() throws IOException {
        short noOfPoints = readShort();
        readShort();
        short sizeOfPoint = readShort();

        if (noOfPoints <= 0) {
            return null;
        }

        PolyPoint allPoints[] = null;

        allPoints = new PolyPoint[noOfPoints];

        // Half the point size picks the coordinate width: 1 reads unsigned bytes, 2 reads shorts,
        // 4 reads ints, and anything else falls back to shorts.
        int bc = sizeOfPoint / 2;
        int j = 0;
        int k = 0;

        for (int i = 0; i < noOfPoints; i++) {
            int x;
            int y;

            switch (bc) {
            case 1 :
                x = readUnsignedByte();
                y = readUnsignedByte();
                break;

            case 2 :
                x = readShort();
                y = readShort();
                break;

            case 4 :
                // Four-byte coordinates are divided by 65535 as floats and rounded half up, so
                // 131070 becomes 2.
                x = (int) (readInt() / 65535.0f + 0.5);
                y = (int) (readInt() / 65535.0f + 0.5);
                break;

            default :
                x = readShort();
                y = readShort();
            }

            allPoints[i] = new PolyPoint(x, y);
        }

        return allPoints;
    }

    short readShort() throws IOException {
        return reader.readShort();
    }

    /**
     * Reads one char per two bytes, rounding up, so 5 bytes give 3 chars and 0 or fewer give an
     * empty string. The shared reader cache is cleared first. trim removes trailing NUL padding
     * along with spaces.
     */
    String readString(int byteCount) throws IOException {
        reader.cache.clear();

        for (int i = byteCount; i > 0; i -= 2) {
            reader.cache.append3(readChar());
        }

        return reader.cache.toString().trim();
    }

    int readUnsignedShort() throws IOException {
        return reader.readUnsignedShort();
    }

    int divideRounded(int value, int divisor) {
        // Multiplying by 10 in long arithmetic keeps large products from overflowing before the
        // divide. The extra digit then lets (i + 5) / 10 round half up: 7 / 2 gives 35, then 4. A
        // zero divisor throws ArithmeticException.
        int i = (int) (((long) value * 10) / divisor);

        return (i + 5) / 10;
    }

    void skip(int count) throws IOException {
        reader.skip(count);
    }

    /**
     * Looks only at the innermost segment and pops at most one per call. It also tells the reader
     * to pop an object, and clears the stack to null when the last segment goes, so later code
     * sees no group.
     */
    private void popSegment() {
        if (pathSegments != null) {
            int last = pathSegments.size() - 1;

            if (((PathSegment) pathSegments.elementAt(last)).remaining <= 0) {
                pathSegments.removeElementAt(last);
                reader.popObject();

                if (last == 0) {
                    pathSegments = null;
                }
            }
        }
    }

    /**
     * Shared source for every read; its buffer, length, cache and book are used directly by this
     * class.
     */
    RecordSource reader;

    /**
     * Global switch for dumpBytes output; when false the dump methods print nothing.
     */
    static boolean debug = false;

    /**
     * Order matters: writeFill turns the position of a matching name into pattern number position
     * + 2.
     */
    final static String[] patternNames = {
        "50%", "70%", "25%", "Dark horizontal", "Dark Vertical",
        "Wide downward diagonal", "Wide upward diagonal",
        "Small checker board", "Trellis", "Light horizontal", "Light vertical",
        "Light downward diagonal", "Light upward diagonal", "Small grid",
        "30%", "20%", "10%", "5%", "40%", "60%", "75%", "80%", "90%",
        "Large checker board", "Large grid", "Dotted grid", "Horizontal brick",
        "Diagonal brick", "Narrow vertical", "Narrow horizontal",
        "Dashed vertical", "Dashed horizontal", "Dark downward diagonal",
        "Dark upward diagonal", "Dashed downward diagonal",
        "Dashed upward diagonal", "Solid diamond", "Outlined diamond",
        "Dotted diamond", "Large confetti", "Small confetti", "Zig zag",
        "Divot", "Wave", "Shingle", "Weave", "Plaid", "Sphere"
    };

    /**
     * Order matters: writeFill turns the position of a matching name into pattern number position
     * + 65.
     */
    final static String[] textureNames = {
        "Newsprint", "Recycled paper", "Parchment", "Stationery",
        "Green marble", "White marble", "Brown marble", "Granite",
        "Blue tissue paper", "Pink tissue paper", "Purple mesh", "Bouquet",
        "Papyrus", "Canvas", "Denim", "Woven mat", "Water droplets",
        "Paper bag", "Fish fossil", "Sand", "Cork", "Walnut", "Oak",
        "Medium wood"
    };

    /**
     * Property 384, or -1 from property 447; it selects the writeFill branch and defaults to 0 on
     * each parse.
     */
    int fillType;

    /**
     * Property 385; its top byte tells mapColor how to read the other three bytes.
     */
    int fillColor;

    int fillBackColor;

    /**
     * Property 462, or -1 from property 511; writeLine maps it to a line style.
     */
    int lineType;

    /**
     * Property 448; it is the line color and a source for mapColor selectors 241, 242 and 247.
     */
    int foreColorIndex;

    /**
     * Property 459, divided by 635 in writeLine; the default is 9525.
     */
    int lineWidth;

    /**
     * Complex property 391, matched against the pattern or texture names.
     */
    String textValue;

    int gradientAngle;

    int patternColor;

    /**
     * Set when property 448 appears; it decides whether selector 241 in mapColor uses the line
     * color or the fill color.
     */
    boolean hasForeColor;

    /**
     * Set when property 385 appears; it decides whether selector 247 in mapColor uses the fill
     * color or the line color.
     */
    boolean hasFillColor;

    /**
     * Properties 397 to 400; writeFill case 5 compares all four against 0 and 65536.
     */
    int cropLeft;

    int cropTop;

    int cropRight;

    int cropBottom;

    /**
     * Second int of the 0xF00A record; getTextAnchor reads bits 0x40 and 0x80.
     */
    int shapeFlags;

    /**
     * Properties 464 to 469 feed the two ArrowHead getters. parseRecords does not reset these six,
     * so each keeps its value from an earlier parse until a new property overwrites it.
     */
    int textLeft;

    int textTop;

    int textRight;

    int textBottom;

    int textAnchorY;

    int textAnchorX;

    /**
     * Complex property 896; getShapeText reports null when this is empty.
     */
    String shapeText;

    /**
     * Complex property 325 as read by readPolygon, in the geo coordinate space.
     */
    PolyPoint[] polygonPoints;

    /**
     * Properties 320 to 323; only the differences right - left and bottom - top are used, as
     * divisors in getPolygon.
     */
    int geoLeft;

    int geoTop;

    int geoRight;

    int geoBottom;

    /**
     * Set by a 0xF003 record; decides whether the end of parseRecords positions the innermost
     * segment and whether writeGradient writes.
     */
    private boolean inGroup = false;

    /**
     * Anchor from the 0xF010 record; x fractions count in 1024ths and y fractions in 256ths.
     */
    private int x1;

    private short x1Fraction;

    private int y1;

    private short y1Fraction;

    private int x2;

    private short x2Fraction;

    private int y2;

    private short y2Fraction;

    /**
     * Rectangle from the 0xF00F record, placed inside the parent segment's coordinate span by the
     * fraction methods.
     */
    private int boundsLeft;

    private int boundsTop;

    private int boundsRight;

    private int boundsBottom;

    /**
     * Tells whether a 0xF00F record was read in the current parse; the fraction methods and
     * writeGradient check it.
     */
    private boolean geometryFlag = false;

    /**
     * Stack of open groups with the innermost last, or null when no group is open; the vector is
     * never left empty.
     */
    private Vector pathSegments;

    /**
     * Fields unpacked from a record's two header ints by readHeader; parseRecords reuses a single
     * instance for every record.
     */
    class RecordHeader {

        public int version;

        public int instance;

        public int type;

        public int size;

        /**
         * Debug text with the type in lower-case hex, for example "Type:f00b Version:3 Instance:3
         * Size:30".
         */
        public String toString() {
            return (new StringBuffer("Type:")).append(Integer
                    .toHexString(type)).append(" Version:").append(
                        version).append(" Instance:").append(instance)
                            .append(" Size:").append(size).toString();
        }
    }

    /**
     * Queued entry for a complex property: its id and the byte length of its data, read after the
     * whole property table.
     */
    class PropertyEntry {

        public int id;

        public int value;

        PropertyEntry(int id, int value) {
            this.id = id;
            this.value = value;
        }

        public String toString() {
            return super.toString();
        }
    }

    /**
     * One open group: its child coordinate span, the bytes it still owns, and its corners in the
     * parent's terms.
     */
    class PathSegment {

        int left;

        int top;

        int right;

        int bottom;

        /**
         * Reduced by each 0xF004 record's full length; popSegment removes the segment once this
         * reaches zero or below.
         */
        int remaining;

        /**
         * Corners computed at the end of parseRecords, either interpolated from the parent segment
         * or taken from the anchor record.
         */
        double x1;

        double y1;

        double x2;

        double y2;

        PathSegment(int remaining) {
            this.remaining = remaining;
        }
    }
}
