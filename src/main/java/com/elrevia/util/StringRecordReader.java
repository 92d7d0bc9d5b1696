/*
 * Walks a string whose characters encode a sequence of records, fetching each record's payload and
 * key from the owning resource. start must succeed first; readNext is then called until it returns
 * false.
 */
package com.elrevia.util;

public class StringRecordReader
    implements Lookup
{

    public StringRecordReader(String byteData)
    {
        data = byteData;
    }

    /**
     * The owner is stored even when the data is null or empty and false is returned.
     */
    public boolean start(RscBase resourceSlot)
    {
        owner = resourceSlot;
        if(data == null)
            return false;
        length = data.length();
        if(length < 1)
            return false;
        pos = 0;
        return true;
    }

    public boolean readNext()
    {
        if(pos >= length)
            return false;
        recordType = (short)data.charAt(pos++);
        // Type 4 records are one character long, so size, rawValue, payload and key keep the
        // previous record's values.
        if(recordType == 4)
            return true;
        if(pos + 2 > length)
        {
            return false;
        } else
        {
            // Other records need two more characters, and recordSize is also the index passed to
            // the owner for both lookups.
            recordSize = (short)data.charAt(pos++);
            rawValue = data.charAt(pos++);
            payload = owner.getAltByteData(recordSize);
            key = owner.getFirstLine(recordSize);
            return true;
        }
    }

    protected String data;
    protected int pos;
    protected int length;
    public short recordType;
    public short recordSize;
    public byte payload[];
    public int rawValue;
    public String key;
    RscBase owner;
}
