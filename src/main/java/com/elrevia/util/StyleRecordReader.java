/*
 * Decodes style records packed as characters in headerData and resolves each record's font id to a
 * named resource. parseHeader checks the three strings and places the cursor at the first record.
 * Each parseRecord call then reads one record, resets the layout fields through applyDefaults,
 * overrides those the record supplies, and looks the font id up in sourceData and then
 * fallbackData. The single margins Insets object is rewritten in place for every record, so a
 * caller that keeps it must copy it first.
 */
package com.elrevia.util;

import java.awt.Insets;

public class StyleRecordReader
    implements Lookup
{

    public StyleRecordReader(RscBase style, String recordData, String tableData, String optTableData)
    {
        cellPadding = 3;
        borderWidth = 1;
        bottomPad = 1;
        margins = new Insets(0, 0, 0, 0);
        owner = style;
        headerData = recordData;
        sourceData = tableData;
        fallbackData = optTableData;
    }

    /**
     * Decodes a margin code. 0xFFFF keeps v; otherwise bit 15 subtracts, bit 14 adds, and with
     * neither bit the value is replaced, each using the low byte times 5. For v = 10, 0x8002 gives
     * 0, 0x4003 gives 25 and 0x0004 gives 20.
     */
    protected int adjustByCode(char c, int v) 
    {
        if(c == '\uFFFF')
            return v;
        if((c & 0x8000) != 0)
            return v - (c & 0xff) * 5;
        if((c & 0x4000) != 0)
            return v + (c & 0xff) * 5;
        else
            return (c & 0xff) * 5;
    }

    /**
     * Returns the record's extra value at index, or defaultValue when the record had no extras or
     * fewer than index + 1.
     */
    public int valueAt(int index, int defaultValue)
    {
        if(extraValues == null || extraValues.length <= index)
            return defaultValue;
        else
            return extraValues[index];
    }

    /**
     * Sign-extends through short, so 0xFFFE becomes -2.
     */
    protected int decodeShort(char c)
    {
        return (short)c;
    }

    /**
     * 0xFFFF means "unchanged", so a record cannot set these fields to -1.
     */
    protected int decodeOrKeep(char c, int currentValue)
    {
        if(c == '\uFFFF')
            return currentValue;
        else
            return (short)c;
    }

    /**
     * Header layout: char 0 is headerSize, char 1 is fieldIndex, and records start at headerSize +
     * 1. sourceData starts with a label length followed by the label. fallbackData may be null but
     * not empty, and its length is kept in dataOffset as the bound of the second lookup table.
     */
    public boolean parseHeader()
    {
        if(headerData == null || sourceData == null)
            return false;
        headerLength = headerData.length();
        if(headerLength < 1)
            return false;
        dataLength = sourceData.length();
        if(dataLength < 1)
            return false;
        if(fallbackData != null)
        {
            dataOffset = fallbackData.length();
            if(dataOffset < 1)
                return false;
        }
        int headerSize = headerData.charAt(0);
        char c = sourceData.charAt(0);
        // A headerSize of at least 1, together with the length check, guarantees that char 1
        // exists.
        if(headerLength < headerSize + 1 || dataLength < c + 1 || headerSize < '\001')
            return false;
        fieldIndex = headerData.charAt(1);
        pos = headerSize + 1;
        label = sourceData.substring(1, 1 + c);
        return true;
    }

    /**
     * Record layout: a size char, then alignment, font id, attributes, number format, rotation and
     * the count of extra values, then the extras and the optional trailing fields. A size of at
     * least 6 covers the fixed part, and the next record starts size + 1 chars later.
     */
    public boolean parseRecord()
    {
        if(pos >= headerLength)
            return false;
        int recordSize = headerData.charAt(pos);
        if(pos + recordSize > headerLength || recordSize < '\006')
            return false;
        int dataEnd;
label0:
        {
            int p = pos;
            alignment = (short)headerData.charAt(++p);
            fontIndex = headerData.charAt(++p);
            attributes = headerData.charAt(++p);
            // Must come after attributes is read, since the wrap, shrink and margin defaults
            // depend on attributes and alignment; the fields read afterwards then override those
            // defaults.
            applyDefaults();
            numFormatIndex = decodeShort(headerData.charAt(++p));
            rotation = decodeShort(headerData.charAt(++p));
            char extraCount = headerData.charAt(++p);
            if(extraCount != 0)
            {
                extraValues = new int[extraCount];
                for(int i = 0; i < extraCount; i++)
                    extraValues[i] = decodeShort(headerData.charAt(++p));

            } else
            {
                extraValues = null;
            }
            // Optional fields are present by thresholds on size minus extras: 7 adds lineCount, 9
            // adds spacing and span, 11 adds wrap and shrink, 15 adds the four margin codes, and
            // 17 adds indent and vertical alignment.
            int extraRemaining = recordSize - extraCount;
            if(extraRemaining < 7)
                break label0;
            lineCount = decodeOrKeep(headerData.charAt(++p), lineCount);
            if(extraRemaining < 9)
                break label0;
            lineSpacing = decodeOrKeep(headerData.charAt(++p), lineSpacing);
            columnSpan = decodeOrKeep(headerData.charAt(++p), columnSpan);
            if(extraRemaining < 11)
                break label0;
            wrapFlag = decodeOrKeep(headerData.charAt(++p), wrapFlag);
            shrinkFlag = decodeOrKeep(headerData.charAt(++p), shrinkFlag);
            if(extraRemaining < 15)
                break label0;
            margins.top = adjustByCode(headerData.charAt(++p), margins.top);
            margins.left = adjustByCode(headerData.charAt(++p), margins.left);
            margins.bottom = adjustByCode(headerData.charAt(++p), margins.bottom);
            margins.right = adjustByCode(headerData.charAt(++p), margins.right);
            if(extraRemaining >= 17)
            {
                indentWidth = decodeOrKeep(headerData.charAt(++p), indentWidth);
                verticalAlign = decodeOrKeep(headerData.charAt(++p), verticalAlign);
            }
        }
        // Advanced before the lookup, so even when a bad table entry makes the call return false,
        // the next call moves on to the next record.
        pos += recordSize + 1;
        String tableData = sourceData;
        dataEnd = dataLength;
        int recEnd = 0;
        // Scans at most two tables, sourceData then fallbackData, each after its leading label.
        // Entries are an id, a type and a length, then that many name chars; a label length of 2
        // puts the first entry at index 3.
        do
        {
            if(recEnd < 2 && tableData != null)
            {
                recEnd++;
                int tPos = tableData.charAt(0) + 1;
                while(tPos + 3 <= dataEnd) 
                {
                    int p = tPos++;
                    char recId = tableData.charAt(p);
                    p = tPos++;
                    resourceType = tableData.charAt(p);
                    p = tPos++;
                    char len = tableData.charAt(p);
                    // An entry that runs past the table's end ends the call with false.
                    if(tPos + len > dataEnd)
                        return false;
                    if(recId == fontIndex)
                    {
                        resourceName = tableData.substring(tPos, tPos + len);
                        resolvedName = RscBase.applyMnemonic(resourceName, resourceType);
                        return true;
                    }
                    tPos += len;
                }
                tableData = fallbackData;
                dataEnd = dataOffset;
                continue;
            }
            // No match in either table leaves empty names and type 0, but still counts as a record
            // read.
            resolvedName = "";
            resourceName = "";
            resourceType = '\0';
            break;
        } while(true);
        return true;
    }

    /**
     * Margins come from the alignment case, then shift by attribute bits and padding. With
     * alignment 0, bottomPad 1, borderWidth 1, cellPadding 3 and margin 0, the result is top 8,
     * left 5, bottom 3, right 6.
     */
    private void applyDefaults()
    {
        columnSpan = 1;
        lineSpacing = 1;
        lineCount = -1;
        verticalAlign = 0;
        indentWidth = 0;
        wrapFlag = (attributes & 4) != 0 ? 1 : 0;
        shrinkFlag = (attributes & 0x20) != 0 ? 1 : 0;
        switch(alignment)
        {
        case 7: // '\007'
            margins.top = 0;
            margins.right = margins.left = 4;
            margins.bottom = bottomPad;
            break;

        case 15: // '\017'
            margins.bottom = margins.top = margins.right = margins.left = 5;
            margins.bottom = -5;
            break;

        case 16: // '\020'
            margins.bottom = margins.top = margins.right = margins.left = 0;
            break;

        // Alignments 5 and 14 add an indent and then take the default margins. The default case
        // breaks, so it never reaches the 3, 8, 12 case written after it.
        case 5: // '\005'
        case 14: // '\016'
            indentWidth = 5;
            // fall through

        default:
            margins.left = margins.top = 5;
            margins.bottom = 5 + bottomPad;
            margins.right = 5 + borderWidth;
            break;

        case 3: // '\003'
        case 8: // '\b'
        case 12: // '\f'
            margins.bottom = margins.top = 5;
            margins.right = margins.left = 5;
            break;
        }
        // Bit 0x200 lowers the bottom margin by 5, and bit 0x400 lowers the top margin by 5.
        if((attributes & 0x200) != 0)
            margins.bottom -= 5;
        if((attributes & 0x400) != 0)
            margins.top -= 5;
        margins.top += cellPadding;
        margins.left += margin;
        margins.bottom -= cellPadding;
        margins.right -= margin;
    }

    protected String headerData;
    protected String sourceData;
    protected String fallbackData;
    protected int pos;
    protected int headerLength;
    protected int dataLength;
    protected int dataOffset;
    protected int margin;
    /**
     * Set to 3 by the constructor; applyDefaults adds it to the top margin and subtracts it from
     * the bottom of every record.
     */
    protected int cellPadding;
    protected int borderWidth;
    protected int bottomPad;
    public int fieldIndex;
    public String label;
    public short alignment;
    public int fontIndex;
    public int attributes;
    public int numFormatIndex;
    public int rotation;
    public int lineSpacing;
    public int columnSpan;
    public int wrapFlag;
    public int shrinkFlag;
    public int lineCount;
    public Insets margins;
    public int indentWidth;
    public int verticalAlign;
    public int extraValues[];
    public String resourceName;
    public char resourceType;
    public String resolvedName;
    public RscBase owner;
}
