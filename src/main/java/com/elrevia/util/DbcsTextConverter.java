/*
 * Converts between a one- or two-byte encoding and Unicode chars through tables that a subclass
 * fills. m_sbToUnicode holds one-byte codes and m_dbToUnicode holds one row per lead byte.
 * initTables inverts both into m_fromUnicode, so it must run after the tables are filled and
 * before fromUnicode. continueToUnicode can be fed consecutive chunks: a lead byte cut off at a
 * chunk end waits in the inherited hanging-byte fields and is paired on the next call.
 */
package com.elrevia.util;

public abstract class DbcsTextConverter extends TextConverter
{
	 /**
	  * Indexed by byte value, and 0 means no single-byte mapping. The constructor does not
	  * allocate it, so a subclass must supply all 256 entries before initTables loops over them.
	  */
	 protected char m_sbToUnicode[];
    /**
     * A non-null row marks its index as a lead byte and is read with the trail byte as column, so
     * each row needs 256 entries.
     */
    protected char m_dbToUnicode[][];
    // [0] holds the first output byte, [1] the second (0 for single-byte codes), indexed by (char >> 10) and (char & 1023)
    private byte m_fromUnicode[][][];
    /**
     * These match the literals used inline: char >> 10 gives one of 64 blocks and char & 1023
     * gives an offset within it, which covers all 65536 chars.
     */
    private static final int kLeftIndexShift = 10;
    private static final int kRightIndexCount = 1024;
    private static final int kLeftIndexCount = 64;
    private static final int kRightIndexMask = 1023;

    public DbcsTextConverter()
    {
        m_dbToUnicode = new char[256][];
        // Only the outer arrays are made here; initTables allocates a 1024-entry block just for
        // each char range that some code maps into.
        m_fromUnicode = new byte[2][64][];
    }

    /**
     * Decodes j bytes from abyte0[i] into textbuffer, which is created when null and cleared
     * otherwise. Any unmapped byte or byte pair is written as c.
     */
    public CharBuffer continueToUnicode(CharBuffer textbuffer, byte abyte0[], int i, int j, char c)
    {
        int k = 0;
        if(textbuffer == null)
            textbuffer = new TextBuffer();
        else
            textbuffer.clear();
        if(j == 0)
            return textbuffer;
        int l;
        if(m_bHasHangingByte)
        {
            // Starting at -1 makes the increment before the trail-byte read land on abyte0[i]. For
            // example, a previous call ending on lead byte 129 gets it paired with the first new
            // byte, and decoding continues from abyte0[i + 1].
            l = -1;
            k = m_hangingByte & 255;
            m_bHasHangingByte = false;
        } else
        {
            l = 0;
            k = abyte0[i + l] & 255;
        }
        do
        {
            if(m_dbToUnicode[k] == null)
            {
                char c1;
                // When k is 0 the table value is appended as is, so byte 0 is never replaced by c.
                if(((c1 = (char)m_sbToUnicode[k]) != 0) || (k == 0))
                    textbuffer.append3(c1);
                else
                    textbuffer.append3(c);
            } else
            {
                // lead byte at the end of the input: keep it for the next call
                if(++l >= j)
                {
                    m_bHasHangingByte = true;
                    m_hangingByte = (byte)k;
                    return textbuffer;
                }
                int i1 = abyte0[i + l] & 255;
                char ch;
                if((ch = (char)m_dbToUnicode[k][i1]) == 0)
                    textbuffer.append3(c);
                else
                    textbuffer.append3(ch);
            }
            if(++l >= j)
                return textbuffer;
            k = abyte0[i + l] & 255;
        } while(true);
    }

    /**
     * Encodes j chars from textbuffer position i into abyte0 starting at index 0, writing byte0
     * for unmapped chars. The result is the byte count. With abyte0 null nothing is written, so
     * the result is just the size needed. The result is -1 once a byte would not fit.
     */
    public int fromUnicode(byte abyte0[], CharBuffer textbuffer, int i, int j, byte byte0)
    {
        boolean flag = abyte0 == null;
        int i1 = 0;
        byte byte1 = 0;
        int k1 = 0;
        for(k1 = 0; k1 < j; k1++)
        {
            if(!flag && i1 == abyte0.length)
                return -1;
            char c = textbuffer.charAt(i + k1);
            // For char 12354, l = 12 and j1 = 12354 - 12288 = 66.
            int l = c >> 10;
            int j1 = c & 1023;
            if(((m_fromUnicode[0][l] != null) && ((byte1 = m_fromUnicode[0][l][j1]) != 0)) || (c == 0))
            {
                if(!flag)
                    abyte0[i1] = byte1;
                i1++;
                byte1 = m_fromUnicode[1][l][j1];
                if(byte1 != 0)
                {
                    if(!flag)
                    {
                        if(i1 == abyte0.length)
                            return -1;
                        abyte0[i1] = byte1;
                    }
                    i1++;
                }
                continue;
            }
            if(!flag)
                abyte0[i1] = byte0;
            i1++;
        }

        return i1;
    }

    /**
     * The single-byte pass runs first, so a char present in both tables keeps its two-byte code.
     * Chars equal to 0 are skipped because 0 means unmapped.
     */
    protected void initTables()
    {
        for(int i = 0; i < 256; i++)
            if(m_sbToUnicode[i] != 0)
            {
                int j = m_sbToUnicode[i] >> 10;
                int i1 = m_sbToUnicode[i] & 1023;
                if(m_fromUnicode[0][j] == null)
                {
                    m_fromUnicode[0][j] = new byte[1024];
                    m_fromUnicode[1][j] = new byte[1024];
                }
                m_fromUnicode[0][j][i1] = (byte)i;
            }

        for(int k = 0; k < 256; k++)
        {
            if(m_dbToUnicode[k] == null)
                continue;
            for(int l = 0; l < 256; l++)
            {
                if(m_dbToUnicode[k][l] == 0)
                    continue;
                int j1 = m_dbToUnicode[k][l] >> 10;
                int k1 = m_dbToUnicode[k][l] & 1023;
                if(m_fromUnicode[0][j1] == null)
                {
                    m_fromUnicode[0][j1] = new byte[1024];
                    m_fromUnicode[1][j1] = new byte[1024];
                }
                m_fromUnicode[0][j1][k1] = (byte)k;
                m_fromUnicode[1][j1][k1] = (byte)l;
            }

        }

    }
}
