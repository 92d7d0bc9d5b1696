package com.elrevia.paint;

import com.elrevia.util.Obj;

public class FontRun extends Obj
{

  public Font2 font;
  public int offset;

  public FontRun()
  {
  }

  /**
   * Equal when both hold the same Font2 reference and the same offset; fonts are compared by
   * identity, not content.
   */
  public boolean matches(FontRun fontrun)
  {
    if(this == fontrun)
      return true;
    if(this != fontrun && (font != fontrun.font || offset != fontrun.offset))
      return false;
    else
      return true;
  }

  public String toString()
  {
    return super.toString();
  }
}
