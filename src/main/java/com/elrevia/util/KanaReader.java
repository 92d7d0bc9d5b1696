/*
 * Reads characters one at a time from a char buffer and converts them between halfwidth and
 * fullwidth forms. The conversion depends on mode: 1 maps toward halfwidth, 2 toward fullwidth,
 * and 4 turns fullwidth ASCII to ASCII and halfwidth katakana and Hangul to their fullwidth forms.
 * Static tables, indexed by offset from the start of each Unicode block, drive most conversions,
 * and two tables are built from others in static initializers. setText or setBuffer must run
 * before read, which walks text from position up to length. In mode 1, read can queue a voiced
 * sound mark in pendingChar, so one katakana yields two output characters.
 */
package com.elrevia.util;

// Reads characters from a buffer, converting between halfwidth and fullwidth forms according to the mode.
public class KanaReader extends Obj
{
  /**
   * Indexed by c - 0x309B for katakana U+309B..U+30FE; a zero entry means the character has no
   * halfwidth form and read returns it unchanged.
   */
  protected static char[] katakanaSymbols = "".toCharArray();

  protected static char[] fullwidthSymbols = "".toCharArray();

  protected static char[] cjkPunctuation = "".toCharArray();

  // one entry per Hangul compatibility jamo U+3131..U+3164, filled in below
  protected static char[] hangulToHalfwidth = new char[52];

  protected static char[] halfwidthKatakana = "".toCharArray();

  protected static char[] halfwidthHangul = "".toCharArray();

  // filled in below
  protected static char[] yenSymbols = new char[14];

  protected static char[] halfwidthSymbols = "".toCharArray();

  /**
   * Parallel to katakanaSymbols with the same offset; a nonzero entry is the mark that mode 1
   * queues after the halfwidth base character.
   */
  protected static char[] voicedMarkTable = "".toCharArray();

  /**
   * Indexed by c - 0x30A6; a nonzero entry lets mode 2 merge the katakana with a following
   * halfwidth voiced or semi-voiced mark.
   */
  protected static char[] voicableKana = "".toCharArray();

  static
  {
    for(int i=0; i<hangulToHalfwidth.length; i++)
    {
      // Zero marks a jamo with no halfwidth form; read returns that entry as is.
      hangulToHalfwidth[i] = 0;
    }
    for(int i=0; i<halfwidthHangul.length; i++)
    {
      char c = halfwidthHangul[i];
      // Only jamo in U+3131..U+3164 are inverted, and the source index i becomes U+FFA0 + i. For
      // example, U+3134 at index 4 stores U+FFA4 in slot 3.
      if(c > (char) 0x3130 && c < (char) 0x3165)
      {
        hangulToHalfwidth[c - 0x3131] = (char) (0xffa0 + i);
      }
    }
  }

  static
  {
    for(int i=0; i<yenSymbols.length; i++)
    {
      yenSymbols[i] = 0;
    }
    for(int i=0; i<fullwidthSymbols.length; i++)
    {
      char c = fullwidthSymbols[i];
      // Only U+00A2..U+00AF are kept, which gives the 14 slots; U+00A2 at index 0 stores U+FFE0 in
      // slot 0.
      if(c > (char) 0xa1 && c < (char) 0xb0)
      {
        yenSymbols[c - 0xa2] = (char) (0xffe0 + i);
      }
    }
  }


  // fields
  public char[] text;
  /**
   * Exclusive end index into text, which need not equal text.length.
   */
  public int length;
  public int position;
  public int mode;
  /**
   * A voiced sound mark that mode 1 delivers on the call after its base katakana.
   */
  public char pendingChar;
  public boolean hasPendingChar;


  //
  // constructors
  //

  public KanaReader()
  {
  }

  /**
   * Mode should be 1, 2 or 4; any other value makes read return 0.
   */
  public KanaReader(String s, short mode)
  {
    this.mode = mode;
    setText(s);
  }

  //
  // methods
  //

  public void clear()
  {
    // After clear, read returns 0 because length is 0 and nothing is pending.
    text = null;
    length = 0;
    position = 0;
    hasPendingChar = false;
    pendingChar = 0;
  }

  public char read()
  {
    return read(true);
  }

  public char read(boolean isAdvance)
  {
    // 0 signals end of input, but a queued mark is still delivered after the buffer is exhausted.
    if(position >= length && !hasPendingChar)
    {
      return 0;
    }
    switch(mode)
    {
      // to halfwidth
      ////////////////
      case 1:
        // The queued mark comes before any further text; a peek with isAdvance false leaves it
        // queued.
        if(hasPendingChar)
        {
          if(isAdvance)
          {
            hasPendingChar = false;
          }
          return pendingChar;
        }
        char c1 = text[position];
        if(isAdvance)
        {
          position++;
        }

        if(c1 > (char) 0x2189)
        {
          // arrows
          if(c1 < (char) 0x2194)
          {
            // Arrows U+218A..U+2193 shift by a fixed offset, e.g. U+2190 + 0xDE59 = U+FFE9.
            return (char) (c1 + 0xde59);
          }
          if(c1 > (char) 0x2501)
          {
            // box drawing and geometric shapes
            if(c1 < (char) 0x25cc)
            {
              // Only these three characters in the box and shape range have halfwidth forms.
              switch(c1)
              {
                case 0x2502:
                  return '\uffe8';
                case 0x25a0:
                  return '\uffed';
                case 0x25cb:
                  return '\uffee';
                default:
                  return c1;
              }
            }
            if(c1 > (char) 0x3000)
            {
              // CJK punctuation
              if(c1 < (char) 0x300e)
              {
                // Offset from U+3001; a zero entry keeps the fullwidth punctuation.
                char mapped = cjkPunctuation[c1 - 0x3001];
                if(mapped == 0)
                {
                  return c1;
                }
                return mapped;
              }
              if(c1 > (char) 0x309a)
              {
                // katakana; a voiced sound mark is returned by the next read
                if(c1 < (char) 0x30ff)
                {
                  char mapped = katakanaSymbols[c1 - 0x309b];
                  if(mapped == 0)
                  {
                    return c1;
                  }
                  char mark = voicedMarkTable[c1 - 0x309b];
                  if(mark == 0)
                  {
                    return mapped;
                  }
                  // The mark is queued only when advancing, so a peek returns the base without
                  // consuming or queuing anything.
                  if(isAdvance)
                  {
                    pendingChar = mark;
                    hasPendingChar = true;
                  }
                  // The mapped value is itself used as an index into the same table, and a nonzero
                  // result replaces it.
                  char base = katakanaSymbols[mapped - 0x309b];
                  if(base == 0)
                  {
                    return mapped;
                  }
                  return base;
                }
                if(c1 > (char) 0x3130)
                {
                  // Hangul compatibility jamo
                  if(c1 < (char) 0x3165)
                  {
                    // No zero check here; slots that were never filled yield 0.
                    return hangulToHalfwidth[c1 - 0x3131];
                  }
                  if(c1 > (char) 0xff00)
                  {
                    // fullwidth roman
                    if(c1 < (char) 0xff5f)
                    {
                      // Fullwidth ASCII U+FF01..U+FF5E drops by 0xFEE0, e.g. U+FF21 becomes 'A'
                      // (0x41).
                      return (char) (c1 - 0xfee0);
                    }
                    if(c1 > (char) 0xffdf && c1 < (char) 0xffe7)
                    {
                      return fullwidthSymbols[c1 - 0xffe0];
                    }
                  }
                }
              }
            }
          }
        }
        return c1;

      // to fullwidth
      ///////////////
      case 2:
        // Computed before position advances, so the lookahead points past c2 whether or not this
        // call advances.
        int next = position + 1; // next char
        char c2 = text[position];
        if(isAdvance)
        {
          position++;
        }

        // halfwidth roman
        if(c2 > (char) 0x20)
        {
          if(c2 < (char) 0x7f)
          {
            // Space is excluded; '!' (0x21) + 0xFEE0 = U+FF01.
            return (char) (c2 + 0xfee0);
          }

          // Latin-1 symbols
          if(c2 > (char) 0xa1)
          {
            if(c2 <= (char) 0xaf)
            {
              char symbol = yenSymbols[c2 - 0xa2];
              if(symbol == 0)
              {
                return c2;
              }
              return symbol;
            }

            // voicable katakana
            if(c2 > (char) 0xff60)
            {
              if(c2 < (char) 0xffa0)
              {
                // halfwidth katakana characters
                c2 = (char) halfwidthKatakana[c2 - 0xff61];
                // The lookahead needs a following character inside length.
                if(next < length)
                {
                  char next1 = text[next];

                  // followed by halfwidth voiced sound mark
                  if(next1 == (char) 0xff9e && c2 > (char) 0x30a5 && c2 < (char) 0x30fe && voicableKana[c2 - 0x30a6] != 0)
                  {
                    // K, S, T and H row kana plus U+30FD voice to the next code point, e.g. U+30AB
                    // becomes U+30AC; advancing also skips the mark.
                    if(c2 > (char) 0x30aa && c2 < (char) 0x30dc || c2 == (char) 0x30fd)
                    {
                      if(isAdvance)
                      {
                        position++;
                      }
                      return (char) (c2 + 1);
                    }
                    else if(c2 > (char) 0x30ee && c2 < (char) 0x30f3)
                    {
                      if(isAdvance)
                      {
                        position++;
                      }
                      // U+30EF..U+30F2 voiced map 8 higher, to U+30F7..U+30FA.
                      return (char) (c2 + 8);
                    }
                    else if(c2 == (char) 0x30a6)
                    {
                      if(isAdvance)
                      {
                        position++;
                      }
                      return '\u30f4';
                    }
                  }
                  // followed by halfwidth semi-voiced sound mark
                  if(next1 == (char) 0xff9f && c2 > (char) 0x30ce && c2 < (char) 0x30dc && voicableKana[c2 - 0x30a6] != 0)
                  {
                    if(isAdvance)
                    {
                      position++;
                    }
                    // H row kana take the semi-voiced form two code points higher, e.g. U+30CF
                    // becomes U+30D1.
                    return (char) (c2 + 2);
                  }
                }
                // When no merge applies, a following mark stays in text and is converted by its
                // own later read.
                return (char) c2;
              }

              if(c2 > (char) 0xff9f)
              {
                // halfwidth Hangul
                if(c2 < (char) 0xffdd)
                {
                  // A zero entry leaves the halfwidth jamo unchanged.
                  char jamo = halfwidthHangul[c2 - 0xffa0];
                  if(jamo == 0)
                  {
                    return c2;
                  }
                  return jamo;
                }

                // symbols
                if(c2 > (char) 0xffe7 && c2 < (char) 0xffef)
                {
                  // Halfwidth symbols U+FFE8..U+FFEE, indexed from U+FFE8.
                  c2 = (char) (halfwidthSymbols[c2 - 0xffe8]);
                  return c2;
                }
              }
            }
          }
        }
        return c2;

      // normalize width
      ///////////////
      case 4:
        char c4 = text[position];
        if(isAdvance)
        {
          position++;
        }

        if(c4 > (char) 0xff00)
        {
          // fullwidth roman
          if(c4 < (char) 0xff5f)
          {
            return (char) (c4 - 0xfee0);
          }

          // halfwidth katakana
          else if(c4 > (char) 0xff60)
          {
            if(c4 < (char) 0xffa0)
            {
              // Unlike mode 2, a following voiced mark is not merged here.
              return halfwidthKatakana[c4 - 0xff61];
            }

            // halfwidth Hangul
            if(c4 > (char) 0xff9f)
            {
              if(c4 < (char) 0xffdd)
              {
                char jamo = halfwidthHangul[c4 - 0xffa0];
                if(jamo == 0)
                {
                  return c4;
                }
                return jamo;
              }
              if(c4 > (char) 0xffdf)
              {
                if(c4 < (char) 0xffe7)
                {
                  return fullwidthSymbols[c4 - 0xffe0];
                }

                // halfwidth symbols
                if(c4 > (char) 0xffe7 && c4 < (char) 0xffef)
                {
                  return halfwidthSymbols[c4 - 0xffe8];
                }
              }
            }
          }
        }
        return c4;

      default:
        // An unknown mode yields 0, the same value as end of input.
        return 0;
    }
  }

  public void setText(String s)
  {
    // Reads the whole string from index 0.
    setBuffer(s.toCharArray(), 0, s.length());
  }

  public void setBuffer(char[] buffer, int position, int length)
  {
    this.text = buffer;
    this.position = position;
    // The array is stored, not copied, so later changes to it show up in subsequent reads.
    // Clearing the pending mark keeps a mark left from old text out of the new text.
    this.length = length;
    this.hasPendingChar = false;
    this.pendingChar = 0;
  }
}
