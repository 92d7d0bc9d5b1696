/*
 * Text field for a date held as a numeric serial value. getValue parses the text with
 * DateTimeParts against the adapter's Group and falls back to a plain number in range. setValue
 * formats a serial through CellStyle using a format picked from the group's format table. Each of
 * these works with the adapter lock held and releases it in a finally block. The constructor fills
 * the field with the current time through refresh.
 */
package com.menu.swing.tools;

import com.f1j.awt.Adapter;
import com.f1j.stdgui.Resources;
import com.elrevia.util.CellStyle;
import com.elrevia.util.DateTimeParts;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.ResettableCharBuffer;
import com.elrevia.util.TextCursor;

public class DateField
  extends TextChangeField
{
  private Adapter adapter;
  private FormatSample value;
  private DateTimeParts parser;
  private CellStyle formatter;
  private ResettableCharBuffer buffer;
  
  public DateField(Adapter adapter, int maxlength)
  {
    super(maxlength);
    
    this.adapter = adapter;
    this.value = new FormatSample();
    this.parser = new DateTimeParts();
    this.formatter = new CellStyle(0, false);
    this.buffer = new ResettableCharBuffer();
    
    refresh();
  }
  
  /**
   * Parsed date text wins; if the parser does not accept the text, a plain number such as "45000"
   * is taken as the serial if it lies within the accepted range.
   */
  public double getValue()
    throws InvalidValueException
  {
    this.adapter.getLock();
    try
    {
      String text = getText();
      Group g = this.adapter.getGroup();
      TextCursor currPos = g.allocRefFrom(text);
      if (this.parser.parse(g, currPos, null) == true)
      {
        if (!this.parser.isValid()) {
          // Text the parser accepts but marks as invalid is rejected at once, without trying the
          // numeric fallback.
          return throwInvalid();
        }
        return this.parser.serial;
      }
      try
      {
        double serial = Double.valueOf(text).doubleValue();
        if ((serial >= 0.0D) && (serial < 2958466.0D)) {
          return serial;
        }
      }
      catch (Throwable localThrowable) {}
      return throwInvalid();
    }
    finally
    {
      this.adapter.releaseLock();
    }
  }
  
  /**
   * Any failure is swallowed so the constructor cannot throw; the text is then left as it was.
   */
  private void refresh()
  {
    this.adapter.getLock();
    try
    {
      this.parser.setCurrentTime(this.adapter.getGroup());
      this.parser.computeSerialFromDate();
      setValue(this.parser.serial);
    }
    catch (Throwable localThrowable) {}finally
    {
      this.adapter.releaseLock();
    }
  }
  
  /**
   * Loads the group's number format at index fmt into the formatter, so formatValue uses that
   * pattern.
   */
  private void formatIndex(int fmt, Group g)
  {
    TextCursor currPos = g.allocRefFrom(g.getNumberInfo().formats[fmt]);
    this.formatter.parseTokens(g, currPos, null, LocaleUtil.factory.createFormat(g, 1610612736, 1610612736));
  }
  
  public void setValue(double value)
    throws InvalidValueException
  {
    this.adapter.getLock();
    try
    {
      // The negated comparisons reject NaN as well as values outside the range.
      if (!(value >= 0.0D) || !(value < 2958466.0D)) {
        throwInvalid();
      }
      this.value.type = '\001';
      this.value.number = value;
      int fmt = 14;
      // A value with a fractional part chooses format 22 instead of 14; for example 45000.5 uses
      // 22 and 45000 uses 14.
      if (value - (int)value > 0.0D) {
        fmt = 22;
      }
      Group g = this.adapter.getGroup();
      formatIndex(fmt, g);
      this.formatter.formatValue(g, this.value, this.buffer);
      setText(this.buffer.toString());
    }
    finally
    {
      this.adapter.releaseLock();
    }
  }
  
  /**
   * Always throws; the double return type lets callers write return throwInvalid(). The message
   * comes from resources for the group's locale, or locale 0 when there is no group.
   */
  private double throwInvalid()
    throws InvalidValueException
  {
    Group g = this.adapter.getGroup();
    Resources r = Resources.getResources(g, g == null ? 0 : g.getLcid());
    String message = r.getString(528);
    throw new InvalidValueException(this, message);
  }
}
