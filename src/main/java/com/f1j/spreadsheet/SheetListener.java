package com.f1j.spreadsheet;

import com.elrevia.util.ListEntry;
import com.elrevia.util.TextBuffer;

/**
 * Holds the tag and the plain text parsed from a specification string
 * in which the tag is written between square brackets.
 */
public class SheetListener extends ListEntry
{
  /** Text found between '[' and ']'. Never null. */
  public String tag;


  /** Listener kind */
  public short kind;


  /** Index list, grown by {@link #advanceCount()} */
  public short[] indices;


  /** Number of indices in use */
  public int count;

  public int startIndex;

  public int endIndex;


  /** Text found outside the brackets. Never null. */
  public String text = "";


  SheetListener()
  {
    tag = "";
    indices = new short[16];
    count = 0;
  }


  /**
   * Keeps count below indices.length: when count reaches the length, the array doubles and count
   * entries are copied, so indices[count] is always writable. Starting from 16, the 16th call
   * grows it to 32.
   */
  public void advanceCount()
  {
    if (++count >= indices.length)
    {
      short[] lst = new short[indices.length * 2];
      System.arraycopy(indices,0,lst,0,count);
      indices = lst;
    }
  }


  /**
   * When several bracketed tags appear, the last closed one wins; an unclosed '[' consumes the
   * rest of s.
   */
  void parseBrackets(String s, short _kind)
  {
    TextBuffer tag = new TextBuffer(s.length());
    TextBuffer outside = new TextBuffer(s.length());
    text = "";
    this.tag = "";
    count = 0;

    for (int i = 0, len = s.length(); i < len; i++)
    {
      char ch = s.charAt(i);
      if (ch == '[')
      {
        // The tag is taken only when the closing ']' is found
        for (tag.clear(); ++i != len;)
        {
          char ch1 = s.charAt(i);
          if (ch1 == ']')
          {
            this.tag = tag.toString();
            break;
          }
          tag.append3(ch1);
        }
        tag.clear();
      }
      else
      {
        outside.append3(ch);
      }
    }

    this.text = outside.toString();
    kind = _kind;

    // Without a bracketed tag the plain text becomes the tag, except for kind 3.
    if ((kind != 3) && (this.tag.length() == 0) && (this.text.length() != 0))
    {
      String t = this.tag;
      this.tag = this.text;
      this.text = t;
    }

  }


}
