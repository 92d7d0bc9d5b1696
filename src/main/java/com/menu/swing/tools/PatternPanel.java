/*
 * Provides a Swing panel for choosing a cell fill: none, automatic, no pattern, a solid foreground
 * colour, a two-colour shade, a gradient, an image pattern or a URL. Each choice is a radio button
 * that turns the colour grids, the three chooser buttons and the URL field on or off. The panel's
 * state is read into a CellValue or a Format through a shared numeric style code, and loaded back
 * from one by updateState. Construction goes through init, which builds the controls, applies the
 * visibility flags and primes the pickers through setPattern. Each user action refreshes the panel
 * and fires a change notification.
 */
package com.menu.swing.tools;

import com.f1j.awt.Adapter;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.CellValue;
import com.f1j.paint.images.GIFData;
import com.elrevia.util.StyleRecordReader;
import com.elrevia.util.Format;
import com.elrevia.util.CellFormat2;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

/**
 * Radio clicks and colour-grid selections come through actionPerformed, and focus and text edits
 * through focusLost and the document callbacks, all into the members inherited from FormatPanel.
 * The style code written by collectPattern and applyToFormat is 0 for no pattern, 1 for foreground
 * only, 2 plus the shade grid width, 51 plus the gradient grid width, and 65 plus the pattern grid
 * width. updateState decodes these same ranges, plus 89 for a URL.
 */
public class PatternPanel
  extends FormatPanel
{
  /**
   * Only noPatternRadio, foregroundRadio, twoColorRadio and noneRadio are always looked up. The
   * automatic, gradient, pattern and URL controls stay null on a text panel, which is why every
   * use is null-checked.
   */
  private JRadioButton noneRadio;
  private JRadioButton autoRadio;
  private JRadioButton noPatternRadio;
  private JRadioButton foregroundRadio;
  private JRadioButton twoColorRadio;
  private JRadioButton gradientRadio;
  private JRadioButton patternRadio;
  private JRadioButton urlRadio;
  private JCheckBox borderCheckBox;
  private TitledPanel fgLabel;
  private TitledPanel bgLabel;
  /**
   * Each grid's selected palette index is read as -1 when the grid is null or sits on the
   * undefined entry. That -1 then means "no colour" to collectPattern, applyToFormat and the
   * choosers' offsets.
   */
  private ColorGrid fgColorPicker;
  private ColorGrid bgColorPicker;
  /**
   * The three choosers are built directly in init rather than looked up from controls. getPage
   * hands them out by id.
   */
  private ShadeButton twoColorChooser;
  private GrayButton gradientChooser;
  private PatternButton patternChooser;
  private JTextField urlField;
  /**
   * Holds the pattern given to setPattern. Automatic mode copies it verbatim into the output of
   * collectPattern and applyToFormat. Passing this same instance to setPattern skips the copy.
   */
  private CellValue currentPattern = new CellValue();
  /**
   * Holds the visibility bit mask last given to applyVisibilityFlags. updateState checks it again,
   * because it reshows or hides the none, automatic and pattern controls.
   */
  private int flags;
  /**
   * Caches the label text fetched once from controls id 552. That label is shown under a colour
   * grid whose colour is undefined.
   */
  private String labelString1;
  /**
   * Reused by paintPreview so that each repaint does not allocate a fresh CellValue after the
   * first one.
   */
  private CellValue labelCellVal;
  
  /**
   * Passes the mask 65535, which sets every bit from 0x1 to 0x8000. All flag-controlled parts are
   * therefore shown, and the panel is not a text panel.
   */
  public PatternPanel(Adapter pAdapter)
  {
    init(pAdapter, currentPattern, 65535);
  }
  
  /**
   * pFlags picks which controls are visible. It also decides text-panel mode: the panel is a text
   * panel when none of 0x1, 0x10, 0x200, 0x400 or 0x800 is set.
   */
  public PatternPanel(Adapter pAdapter, int pFlags)
  {
    init(pAdapter, currentPattern, pFlags);
  }
  
  /**
   * Sets the enabled state of every dependent control for the radio that was clicked, then selects
   * that radio again. A null source returns at once with no refresh. Any other source, even an
   * unmatched one, still reaches refresh and fireChanged at the end.
   */
  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    if (source == null) {
      return;
    }
    // The none, automatic and no-pattern choices need no colour or chooser input, so all dependent
    // controls are disabled.
    if (source == this.noneRadio)
    {
      if (this.fgColorPicker != null) {
        this.fgColorPicker.setEnabled(false);
      }
      if (this.bgColorPicker != null) {
        this.bgColorPicker.setEnabled(false);
      }
      if (this.fgLabel != null) {
        this.fgLabel.setEnabled(false);
      }
      if (this.bgLabel != null) {
        this.bgLabel.setEnabled(false);
      }
      if (this.twoColorChooser != null) {
        this.twoColorChooser.setEnabled(false);
      }
      if (this.gradientChooser != null) {
        this.gradientChooser.setEnabled(false);
      }
      if (this.patternChooser != null) {
        this.patternChooser.setEnabled(false);
      }
      if (this.urlField != null) {
        this.urlField.setEnabled(false);
      }
      if (this.noneRadio != null) {
        this.noneRadio.setSelected(true);
      }
    }
    else if (source == this.autoRadio)
    {
      if (this.fgColorPicker != null) {
        this.fgColorPicker.setEnabled(false);
      }
      if (this.bgColorPicker != null) {
        this.bgColorPicker.setEnabled(false);
      }
      if (this.fgLabel != null) {
        this.fgLabel.setEnabled(false);
      }
      if (this.bgLabel != null) {
        this.bgLabel.setEnabled(false);
      }
      if (this.twoColorChooser != null) {
        this.twoColorChooser.setEnabled(false);
      }
      if (this.gradientChooser != null) {
        this.gradientChooser.setEnabled(false);
      }
      if (this.patternChooser != null) {
        this.patternChooser.setEnabled(false);
      }
      if (this.urlField != null) {
        this.urlField.setEnabled(false);
      }
      if (this.autoRadio != null) {
        this.autoRadio.setSelected(true);
      }
    }
    else if (source == this.noPatternRadio)
    {
      if (this.fgColorPicker != null) {
        this.fgColorPicker.setEnabled(false);
      }
      if (this.bgColorPicker != null) {
        this.bgColorPicker.setEnabled(false);
      }
      if (this.fgLabel != null) {
        this.fgLabel.setEnabled(false);
      }
      if (this.bgLabel != null) {
        this.bgLabel.setEnabled(false);
      }
      if (this.twoColorChooser != null) {
        this.twoColorChooser.setEnabled(false);
      }
      if (this.gradientChooser != null) {
        this.gradientChooser.setEnabled(false);
      }
      if (this.patternChooser != null) {
        this.patternChooser.setEnabled(false);
      }
      if (this.urlField != null) {
        this.urlField.setEnabled(false);
      }
      if (this.noPatternRadio != null) {
        this.noPatternRadio.setSelected(true);
      }
    }
    else if (source == this.foregroundRadio)
    {
      if (this.fgColorPicker != null) {
        this.fgColorPicker.setEnabled(true);
      }
      if (this.bgColorPicker != null) {
        this.bgColorPicker.setEnabled(false);
      }
      if (this.fgLabel != null) {
        this.fgLabel.setEnabled(true);
      }
      if (this.bgLabel != null) {
        this.bgLabel.setEnabled(false);
      }
      if (this.twoColorChooser != null) {
        this.twoColorChooser.setEnabled(false);
      }
      if (this.gradientChooser != null) {
        this.gradientChooser.setEnabled(false);
      }
      if (this.patternChooser != null) {
        this.patternChooser.setEnabled(false);
      }
      if (this.urlField != null) {
        this.urlField.setEnabled(false);
      }
      // Foreground mode uses only the first colour grid, so only its label is titled, from
      // resource 541.
      String str = this.resources.getPlainText(541);
      if (this.fgLabel != null) {
        this.fgLabel.setTitle(str);
      }
      if (this.foregroundRadio != null) {
        this.foregroundRadio.setSelected(true);
      }
    }
    else if (source == this.twoColorRadio)
    {
      if (this.fgColorPicker != null) {
        this.fgColorPicker.setEnabled(true);
      }
      if (this.bgColorPicker != null) {
        this.bgColorPicker.setEnabled(true);
      }
      if (this.fgLabel != null) {
        this.fgLabel.setEnabled(true);
      }
      if (this.bgLabel != null) {
        this.bgLabel.setEnabled(true);
      }
      if (this.twoColorChooser != null) {
        this.twoColorChooser.setEnabled(true);
      }
      if (this.gradientChooser != null) {
        this.gradientChooser.setEnabled(false);
      }
      if (this.patternChooser != null) {
        this.patternChooser.setEnabled(false);
      }
      if (this.urlField != null) {
        this.urlField.setEnabled(false);
      }
      // The shade mode uses the same resource texts as updateState uses for a style code of 2 to
      // 49. This keeps the titles identical however the mode was reached.
      String str = this.resources.getPlainText(541);
      if (this.fgLabel != null) {
        this.fgLabel.setTitle(str);
      }
      String str1 = this.resources.getPlainText(542);
      if (this.bgLabel != null) {
        this.bgLabel.setTitle(str1);
      }
      if (this.twoColorRadio != null) {
        this.twoColorRadio.setSelected(true);
      }
    }
    else if (source == this.gradientRadio)
    {
      if (this.fgColorPicker != null) {
        this.fgColorPicker.setEnabled(true);
      }
      if (this.bgColorPicker != null) {
        this.bgColorPicker.setEnabled(true);
      }
      if (this.fgLabel != null) {
        this.fgLabel.setEnabled(true);
      }
      if (this.bgLabel != null) {
        this.bgLabel.setEnabled(true);
      }
      if (this.twoColorChooser != null) {
        this.twoColorChooser.setEnabled(false);
      }
      if (this.gradientChooser != null) {
        this.gradientChooser.setEnabled(true);
      }
      if (this.patternChooser != null) {
        this.patternChooser.setEnabled(false);
      }
      if (this.urlField != null) {
        this.urlField.setEnabled(false);
      }
      // The gradient mode gives both grids different titles from the shade mode: resources 543 and
      // 544 instead of 541 and 542.
      String str = this.resources.getPlainText(543);
      if (this.fgLabel != null) {
        this.fgLabel.setTitle(str);
      }
      String str2 = this.resources.getPlainText(544);
      if (this.bgLabel != null) {
        this.bgLabel.setTitle(str2);
      }
      if (this.gradientRadio != null) {
        this.gradientRadio.setSelected(true);
      }
    }
    else if (source == this.patternRadio)
    {
      if (this.fgColorPicker != null) {
        this.fgColorPicker.setEnabled(false);
      }
      if (this.bgColorPicker != null) {
        this.bgColorPicker.setEnabled(false);
      }
      if (this.fgLabel != null) {
        this.fgLabel.setEnabled(false);
      }
      if (this.bgLabel != null) {
        this.bgLabel.setEnabled(false);
      }
      if (this.twoColorChooser != null) {
        this.twoColorChooser.setEnabled(false);
      }
      if (this.gradientChooser != null) {
        this.gradientChooser.setEnabled(false);
      }
      if (this.patternChooser != null) {
        this.patternChooser.setEnabled(true);
      }
      if (this.urlField != null) {
        this.urlField.setEnabled(false);
      }
      if (this.patternRadio != null) {
        this.patternRadio.setSelected(true);
      }
    }
    else if (source == this.urlRadio)
    {
      // The URL choice shares selectUrl with updateState, which also moves focus into the field
      // and selects its text.
      selectUrl();
    }
    else if (source == this.fgColorPicker)
    {
      // Sends the new foreground index to both choosers as their first offset, or -1 when the grid
      // is on the undefined entry. This keeps the choosers in step with the grid. The
      // bgColorPicker branch does the same for the second offset.
      if (this.twoColorChooser != null) {
        this.twoColorChooser.setFirstOffset(this.fgColorPicker != null && this.fgColorPicker.getSelectedPaletteIndex() != 1979 ? this.fgColorPicker.getSelectedPaletteIndex() : -1);
      }
      if (this.gradientChooser != null) {
        this.gradientChooser.setFirstOffset(this.fgColorPicker != null && this.fgColorPicker.getSelectedPaletteIndex() != 1979 ? this.fgColorPicker.getSelectedPaletteIndex() : -1);
      }
    }
    else if (source == this.bgColorPicker)
    {
      if (this.twoColorChooser != null) {
        this.twoColorChooser.setSecondOffset(this.bgColorPicker != null && this.bgColorPicker.getSelectedPaletteIndex() != 1979 ? this.bgColorPicker.getSelectedPaletteIndex() : -1);
      }
      if (this.gradientChooser != null) {
        this.gradientChooser.setSecondOffset(this.bgColorPicker != null && this.bgColorPicker.getSelectedPaletteIndex() != 1979 ? this.bgColorPicker.getSelectedPaletteIndex() : -1);
      }
    }
    // refresh runs before fireChanged, so listeners are notified only after the panel has redrawn
    // with the new choice.
    refresh();
    fireChanged();
  }
  
  /**
   * Ids 587, 589 and 591 map to the chooser buttons that this class creates itself. Every other id
   * falls through to FormatPanel's lookup.
   */
  public JComponent getPage(StyleRecordReader control)
  {
    switch (control.fontIndex)
    {
    case 587: 
      return this.twoColorChooser;
    case 589: 
      return this.gradientChooser;
    case 591: 
      return this.patternChooser;
    }
    return super.getPage(control);
  }
  
  /**
   * Refreshes before handing on to the superclass, so any edit made in the field that lost focus
   * is shown in the preview first.
   */
  public void focusLost(FocusEvent e)
  {
    refresh();
    super.focusLost(e);
  }
  
  /**
   * Builds a new CellValue and fills it from the controls. The validity result from collectPattern
   * is discarded, so callers get partly filled values when a colour is undefined.
   */
  public CellValue getPattern()
  {
    CellValue cv = new CellValue();
    collectPattern(cv);
    return cv;
  }
  
  /**
   * Writes the selected fill into val and returns false when that fill cannot be fully described.
   * In none mode val is left untouched and the result is false. In automatic mode it is a copy of
   * currentPattern and the result is true. Otherwise, when a needed colour is undefined, style B
   * is still set but that colour is left out. For example, shade mode with grid width 3 and an
   * undefined background sets style B to 5 and style A, skips style C, and returns false.
   */
  public boolean collectPattern(CellValue val)
  {
    // 1979 is the colour grids' entry for an undefined colour
    boolean validColors = true;
    // None is tested first and automatic second. Both radios can exist at once, but only one is
    // selected, so this order matches the order used in applyToFormat.
    if ((this.noneRadio != null) && (this.noneRadio.isSelected())) {
      validColors = false;
    } else if ((this.autoRadio != null) && (this.autoRadio.isSelected())) {
      val.copyFrom(this.currentPattern);
    }
    else
    {
      // Every explicit mode first marks val as non-empty. loadPattern reads emptiness back as the
      // automatic choice, so an explicit fill never reloads as automatic.
      val.setEmpty(false);
      if ((this.noPatternRadio != null) && (this.noPatternRadio.isSelected()))
      {
        val.setStyleB(0);
      }
      else if ((this.foregroundRadio != null) && (this.foregroundRadio.isSelected()))
      {
        val.setStyleB(1);
        
        int fgIdx = this.fgColorPicker != null && this.fgColorPicker.getSelectedPaletteIndex() != 1979 ? this.fgColorPicker.getSelectedPaletteIndex() : -1;
        if (fgIdx == -1) {
          validColors = false;
        } else {
          val.setStyleA(this.fgColorPicker != null && this.fgColorPicker.getSelectedPaletteIndex() != 1979 ? this.fgColorPicker.getSelectedPaletteIndex() : -1);
        }
      }
      else if ((this.twoColorRadio != null) && (this.twoColorRadio.isSelected()) && (this.twoColorChooser != null))
      {
        // Encodes the shade choice as 2 plus the grid width. A width of 0 gives 2, and updateState
        // turns the code back into the grid value pStyleB - 2.
        val.setStyleB(2 + this.twoColorChooser.getGridWidth());
        int fgIdx = this.fgColorPicker != null && this.fgColorPicker.getSelectedPaletteIndex() != 1979 ? this.fgColorPicker.getSelectedPaletteIndex() : -1;
        if (fgIdx == -1) {
          validColors = false;
        } else {
          val.setStyleA(this.fgColorPicker != null && this.fgColorPicker.getSelectedPaletteIndex() != 1979 ? this.fgColorPicker.getSelectedPaletteIndex() : -1);
        }
        int bgIdx = this.bgColorPicker != null && this.bgColorPicker.getSelectedPaletteIndex() != 1979 ? this.bgColorPicker.getSelectedPaletteIndex() : -1;
        if (bgIdx == -1) {
          validColors = false;
        } else {
          val.setStyleC(this.bgColorPicker != null && this.bgColorPicker.getSelectedPaletteIndex() != 1979 ? this.bgColorPicker.getSelectedPaletteIndex() : -1);
        }
      }
      else if ((this.gradientRadio != null) && (this.gradientRadio.isSelected()) && (this.gradientChooser != null))
      {
        // The gradient offset is 51, and updateState accepts 51 to 64, so the grid width must stay
        // within 0 to 13 to round-trip.
        val.setStyleB(51 + this.gradientChooser.getGridWidth());
        int fgIdx = this.fgColorPicker != null && this.fgColorPicker.getSelectedPaletteIndex() != 1979 ? this.fgColorPicker.getSelectedPaletteIndex() : -1;
        if (fgIdx == -1) {
          validColors = false;
        } else {
          val.setStyleA(this.fgColorPicker != null && this.fgColorPicker.getSelectedPaletteIndex() != 1979 ? this.fgColorPicker.getSelectedPaletteIndex() : -1);
        }
        int bgIdx = this.bgColorPicker != null && this.bgColorPicker.getSelectedPaletteIndex() != 1979 ? this.bgColorPicker.getSelectedPaletteIndex() : -1;
        if (bgIdx == -1) {
          validColors = false;
        } else {
          val.setStyleC(this.bgColorPicker != null && this.bgColorPicker.getSelectedPaletteIndex() != 1979 ? this.bgColorPicker.getSelectedPaletteIndex() : -1);
        }
      }
      else if ((this.patternRadio != null) && (this.patternRadio.isSelected()) && (this.patternChooser != null))
      {
        // The pattern offset is 65, and updateState accepts 65 to 88, so a grid width of 0 to 23
        // round-trips. This mode sets no colours, so the result stays true.
        val.setStyleB(65 + this.patternChooser.getGridWidth());
      }
      else if ((this.urlRadio != null) && (this.urlRadio.isSelected()) && (this.urlField != null))
      {
        // URL mode stores the field text on val and does not set a style B code.
        val.setText(this.urlField.getText());
      }
    }
    // true in every mode except none and an undefined colour. A selected radio whose chooser is
    // null leaves val marked non-empty with nothing else set.
    return validColors;
  }
  
  /**
   * Mirrors collectPattern but writes to a Format, marking undefined colours with attributes 14
   * and 15 instead of returning a flag. Any Throwable stops the remaining calls silently, so fmt
   * may be left partly updated.
   */
  public void applyToFormat(Format fmt)
  {
    try
    {
      // None marks attribute 13 undefined and returns before setPatternAuto is touched.
      if ((this.noneRadio != null) && (this.noneRadio.isSelected()))
      {
        fmt.setUndefined((short)13, true);
        return;
      }
      if ((this.autoRadio != null) && (this.autoRadio.isSelected()))
      {
        // A saved pattern that carries text is applied as a URL. Otherwise its style B, A and C
        // become the pattern code and the foreground and background indices.
        if (this.currentPattern.isText())
        {
          fmt.setPatternURL(this.currentPattern.getText());
        }
        else
        {
          fmt.setPattern((short)this.currentPattern.getStyleB());
          fmt.setPatternFGIndex(this.currentPattern.getStyleA());
          fmt.setPatternBGIndex(this.currentPattern.getStyleC());
        }
        fmt.setPatternAuto(true);
        return;
      }
      // Automatic mode is cleared before any explicit setting is written, so every later branch
      // leaves fmt in non-automatic mode.
      fmt.setPatternAuto(false);
      if ((this.noPatternRadio != null) && (this.noPatternRadio.isSelected()))
      {
        fmt.setPattern((short)0);
      }
      else if ((this.foregroundRadio != null) && (this.foregroundRadio.isSelected()))
      {
        fmt.setPattern((short)1);
        // An undefined foreground marks attribute 14 undefined instead of writing -1 as an index.
        // loadFromFormat reads attribute 14 back as -1.
        int fgIdx = this.fgColorPicker != null && this.fgColorPicker.getSelectedPaletteIndex() != 1979 ? this.fgColorPicker.getSelectedPaletteIndex() : -1;
        if (fgIdx == -1) {
          fmt.setUndefined((short)14, true);
        } else {
          fmt.setPatternFGIndex(this.fgColorPicker != null && this.fgColorPicker.getSelectedPaletteIndex() != 1979 ? this.fgColorPicker.getSelectedPaletteIndex() : -1);
        }
      }
      else if ((this.twoColorRadio != null) && (this.twoColorRadio.isSelected()) && (this.twoColorChooser != null))
      {
        // Uses the same 2 + grid width code as collectPattern, narrowed to short for setPattern.
        fmt.setPattern((short)(2 + this.twoColorChooser.getGridWidth()));
        
        int fgIdx = this.fgColorPicker != null && this.fgColorPicker.getSelectedPaletteIndex() != 1979 ? this.fgColorPicker.getSelectedPaletteIndex() : -1;
        if (fgIdx == -1) {
          fmt.setUndefined((short)14, true);
        } else {
          fmt.setPatternFGIndex(this.fgColorPicker != null && this.fgColorPicker.getSelectedPaletteIndex() != 1979 ? this.fgColorPicker.getSelectedPaletteIndex() : -1);
        }
        int bgIdx = this.bgColorPicker != null && this.bgColorPicker.getSelectedPaletteIndex() != 1979 ? this.bgColorPicker.getSelectedPaletteIndex() : -1;
        if (bgIdx == -1) {
          fmt.setUndefined((short)15, true);
        } else {
          fmt.setPatternBGIndex(this.bgColorPicker != null && this.bgColorPicker.getSelectedPaletteIndex() != 1979 ? this.bgColorPicker.getSelectedPaletteIndex() : -1);
        }
      }
      else if ((this.gradientRadio != null) && (this.gradientRadio.isSelected()) && (this.gradientChooser != null))
      {
        // The gradient uses the 51 offset. Attribute 15 marks an undefined background, and
        // loadFromFormat reads it back as -1.
        fmt.setPattern((short)(51 + this.gradientChooser.getGridWidth()));
        int fgIdx = this.fgColorPicker != null && this.fgColorPicker.getSelectedPaletteIndex() != 1979 ? this.fgColorPicker.getSelectedPaletteIndex() : -1;
        if (fgIdx == -1) {
          fmt.setUndefined((short)14, true);
        } else {
          fmt.setPatternFGIndex(this.fgColorPicker != null && this.fgColorPicker.getSelectedPaletteIndex() != 1979 ? this.fgColorPicker.getSelectedPaletteIndex() : -1);
        }
        int bgIdx = this.bgColorPicker != null && this.bgColorPicker.getSelectedPaletteIndex() != 1979 ? this.bgColorPicker.getSelectedPaletteIndex() : -1;
        if (bgIdx == -1) {
          fmt.setUndefined((short)15, true);
        } else {
          fmt.setPatternBGIndex(this.bgColorPicker != null && this.bgColorPicker.getSelectedPaletteIndex() != 1979 ? this.bgColorPicker.getSelectedPaletteIndex() : -1);
        }
      }
      else if ((this.patternRadio != null) && (this.patternRadio.isSelected()) && (this.patternChooser != null))
      {
        // The pattern choice writes only the code, so existing foreground and background indices
        // in fmt are left as they were.
        fmt.setPattern((short)(65 + this.patternChooser.getGridWidth()));
      }
      else if ((this.urlRadio != null) && (this.urlRadio.isSelected()) && (this.urlField != null))
      {
        fmt.setPatternURL(this.urlField.getText());
      }
    }
    catch (Throwable localThrowable) {}
  }
  
  /**
   * Returns true only when the class is found by name, creates an instance, and that instance
   * returns non-empty GIF data. Any failure along the way, including a missing class or a failed
   * cast, gives false.
   */
  private boolean hasImageSupport()
  {
    try
    {
      GIFData ng = (GIFData)Class.forName("com.f1j.paint.images.NewsPrint").newInstance();
      if (ng != null)
      {
        String nData = ng.getGifData();
        if ((nData != null) && (nData.length() > 0)) {
          return true;
        }
      }
    }
    catch (Throwable localThrowable) {}
    return false;
  }
  
  /**
   * The order matters: the choosers must exist before initPanel, and every control must be looked
   * up before applyVisibilityFlags and setPattern touch it.
   */
  private void init(Adapter pAdapter, CellValue pVal, int pFlags)
  {
    this.gradientChooser = new GrayButton(pAdapter);
    this.patternChooser = new PatternButton(pAdapter);
    // Bit 0x100 of the flags is passed to the ShadeButton constructor as a boolean.
    this.twoColorChooser = new ShadeButton(pAdapter, (pFlags & 0x100) != 0);
    
    // With the default mask 65535, bits 0x1, 0x10, 0x200, 0x400 and 0x800 are all set, so
    // isTextPanel is false. A mask such as 0x0E (bits 0x2, 0x4, 0x8) gives a text panel.
    boolean isTextPanel = ((pFlags & 0x1) == 0) && ((pFlags & 0x10) == 0) && ((pFlags & 0x200) == 0) && ((pFlags & 0x400) == 0) && ((pFlags & 0x800) == 0);
    
    // A text panel is laid out from id 540 instead of 539. The "brushChanged" string is passed on
    // to FormatPanel.
    super.initPanel(pAdapter, isTextPanel ? 540 : 539, 539, "brushChanged");
    this.noPatternRadio = this.controls.getRadioButton(62);
    this.foregroundRadio = this.controls.getRadioButton(585);
    this.twoColorRadio = this.controls.getRadioButton(586);
    this.noneRadio = this.controls.getRadioButton(582);
    // Only a non-text panel looks up the automatic, gradient, pattern and URL controls and the
    // border check box. On a text panel these fields stay null.
    if (!isTextPanel)
    {
      this.autoRadio = this.controls.getRadioButton(121);
      this.gradientRadio = this.controls.getRadioButton(588);
      this.patternRadio = this.controls.getRadioButton(590);
      this.urlRadio = this.controls.getRadioButton(592);
      this.urlField = this.controls.getTextField(593);
      this.borderCheckBox = this.controls.getCheckBox(594);
    }
    this.fgLabel = this.controls.getCustomPanel(595);
    this.bgLabel = this.controls.getCustomPanel(597);
    this.fgColorPicker = this.controls.getSpinnerAt(596);
    this.bgColorPicker = this.controls.getSpinnerAt(598);
    // Gives the two grids different starting colours, 1 and 0, before setPattern overrides both
    // from currentPattern.
    if (this.fgColorPicker != null) {
      this.fgColorPicker.setFirstColor(1);
    }
    if (this.bgColorPicker != null) {
      this.bgColorPicker.setFirstColor(0);
    }
    // Visibility flags are applied before the image check, so a missing image source hides the
    // pattern radio and button even when bit 0x400 is set.
    applyVisibilityFlags(pFlags);
    if (!hasImageSupport())
    {
      if (this.patternRadio != null) {
        this.patternRadio.setVisible(false);
      }
      if (this.patternChooser != null) {
        this.patternChooser.setVisible(false);
      }
    }
    // Passes currentPattern itself, so setPattern skips the copy and only primes the pickers and
    // refreshes.
    setPattern(pVal);
  }
  
  /**
   * Package-visible, so it can be called again later to change which parts show. Each bit maps to
   * one control or pair: 0x1 automatic, 0x2 no pattern, 0x4 foreground, 0x8 shade, 0x10 gradient,
   * 0x400 pattern, 0x800 URL, 0x200 border box, 0x20 and 0x40 labels, 0x80 preview.
   */
  void applyVisibilityFlags(int pFlags)
  {
    // The mask is stored even when controls are null, because updateState later checks bits 0x1,
    // 0x400 and 0x1000 against it.
    this.flags = pFlags;
    if (this.autoRadio != null) {
      this.autoRadio.setVisible((pFlags & 0x1) != 0);
    }
    if (this.noPatternRadio != null) {
      this.noPatternRadio.setVisible((pFlags & 0x2) != 0);
    }
    if (this.foregroundRadio != null) {
      this.foregroundRadio.setVisible((pFlags & 0x4) != 0);
    }
    if (this.twoColorRadio != null) {
      this.twoColorRadio.setVisible((pFlags & 0x8) != 0);
    }
    if (this.twoColorChooser != null) {
      this.twoColorChooser.setVisible((pFlags & 0x8) != 0);
    }
    if (this.gradientRadio != null) {
      this.gradientRadio.setVisible((pFlags & 0x10) != 0);
    }
    if (this.gradientChooser != null) {
      this.gradientChooser.setVisible((pFlags & 0x10) != 0);
    }
    if (this.patternRadio != null) {
      this.patternRadio.setVisible((pFlags & 0x400) != 0);
    }
    if (this.patternChooser != null) {
      this.patternChooser.setVisible((pFlags & 0x400) != 0);
    }
    if (this.urlRadio != null) {
      this.urlRadio.setVisible((pFlags & 0x800) != 0);
    }
    if (this.urlField != null) {
      this.urlField.setVisible((pFlags & 0x800) != 0);
    }
    if (this.borderCheckBox != null) {
      this.borderCheckBox.setVisible((pFlags & 0x200) != 0);
    }
    if (this.fgLabel != null) {
      this.fgLabel.setVisible((pFlags & 0x20) != 0);
    }
    if (this.bgLabel != null) {
      this.bgLabel.setVisible((pFlags & 0x40) != 0);
    }
    // preview is inherited, so bit 0x80 controls the FormatPanel preview area rather than a
    // control created here.
    if (this.preview != null) {
      this.preview.setVisible((pFlags & 0x80) != 0);
    }
  }
  
  /**
   * Text insertions and removals only fire a change. They do not refresh the preview the way
   * focusLost does.
   */
  public void insertUpdate(DocumentEvent e)
  {
    fireChanged();
  }
  
  /**
   * false when the box does not exist, as on a text panel.
   */
  public boolean isBorderChecked()
  {
    if ((this.borderCheckBox != null) && (this.borderCheckBox.isSelected())) {
      return true;
    }
    return false;
  }
  
  /**
   * Fills the inset preview rectangle with the current fill. With the border box checked, it
   * shrinks the rectangle by 2 and draws 2-pixel strips along its right and bottom sides. The
   * drawing context from the adapter is released at the end.
   */
  protected void paintPreview(Graphics g)
  {
    Canvas dc = this.adapter.getDC(this.preview, g, this.adapter, false);
    dc.resetFillStyle();
    // One CellValue is reused across repaints and is cleared before each fill is collected into it.
    if (this.labelCellVal == null) {
      this.labelCellVal = getPattern();
    } else {
      this.labelCellVal.copyFrom(new CellValue());
      collectPattern(this.labelCellVal);
    }
    dc.setBrush(this.labelCellVal);
    Dimension size = this.preview.getSize();
    // The fill area is inset 10 pixels left and right, 17 at the top and 11 at the bottom. A
    // 120x80 preview gives w = 100 and h = 80 - 11 - 16 = 53, drawn from (10, 17).
    int w = size.width - 10 - 10;
    int h = size.height - 11 - 16;
    if ((this.borderCheckBox != null) && (this.borderCheckBox.isSelected()))
    {
      // Continuing the example, w becomes 98 and h 51. The right strip starts at x = 108, y = 19,
      // and the bottom strip starts at x = 12, y = 68, both offset 2 from the fill's corner.
      w -= 2;
      h -= 2;
      dc.drawRect(w + 10, 19, 2, h);
      dc.drawRect(12, h + 17, w, 2);
      dc.paintRect(10, 17, w, h);
    }
    else
    {
      dc.paintRect(10, 17, w, h);
    }
    // The context is released only on the normal path. An exception in the drawing calls skips
    // this line.
    this.adapter.release(dc);
  }
  
  public void removeUpdate(DocumentEvent e)
  {
    fireChanged();
  }
  
  /**
   * Copies val into currentPattern unless they are the same object. It then sets both grids' first
   * colour from styles A and C, so automatic mode and the pickers start from the same pattern.
   */
  public void setPattern(CellValue val)
  {
    if (val != this.currentPattern) {
      this.currentPattern.copyFrom(val);
    }
    if (this.fgColorPicker != null) {
      this.fgColorPicker.setFirstColor(this.currentPattern.getStyleA());
    }
    if (this.bgColorPicker != null) {
      this.bgColorPicker.setFirstColor(this.currentPattern.getStyleC());
    }
    refresh();
  }
  
  /**
   * Loads a CellValue into the controls. The automatic radio may show, and an empty value selects
   * it; None is never chosen here.
   */
  public void loadPattern(CellValue val)
  {
    updateState(false, true, val.isEmpty(), val.getStyleB(), val.getStyleA(), val.getStyleC(), val.getText());
  }
  
  public void loadFromFormat(Format fmt)
  {
    try
    {
      // Undefined colours are passed on as -1 and an undefined URL (attribute 18) as an empty
      // string, which is how updateState expects them. Any Throwable, including a failed cast to
      // CellFormat2, leaves the controls unchanged.
      updateState(fmt.isUndefined((short)13), ((CellFormat2)fmt).isUsed((short)38), fmt.isPatternAuto(), fmt.getPattern(), fmt.isUndefined((short)14) ? -1 : fmt.getPatternFGIndex(), fmt.isUndefined((short)15) ? -1 : fmt.getPatternBGIndex(), fmt.isUndefined((short)18) ? "" : fmt.getPatternURL());
    }
    catch (Throwable localThrowable) {}
  }
  
  /**
   * Shared by the URL radio and by updateState for code 89. It disables every colour and chooser
   * control and enables only the URL field, then moves focus there with its text selected for
   * retyping.
   */
  private void selectUrl()
  {
    if (this.fgColorPicker != null) {
      this.fgColorPicker.setEnabled(false);
    }
    if (this.bgColorPicker != null) {
      this.bgColorPicker.setEnabled(false);
    }
    if (this.fgLabel != null) {
      this.fgLabel.setEnabled(false);
    }
    if (this.bgLabel != null) {
      this.bgLabel.setEnabled(false);
    }
    if (this.twoColorChooser != null) {
      this.twoColorChooser.setEnabled(false);
    }
    if (this.gradientChooser != null) {
      this.gradientChooser.setEnabled(false);
    }
    if (this.patternChooser != null) {
      this.patternChooser.setEnabled(false);
    }
    if (this.urlField != null) {
      this.urlField.setEnabled(true);
    }
    if (this.urlRadio != null) {
      this.urlRadio.setSelected(true);
    }
    // Focus and select-all run after the field is enabled, since a disabled field cannot take
    // focus.
    if (this.urlField != null)
    {
      this.urlField.requestFocus();
      this.urlField.selectAll();
    }
  }
  
  /**
   * Resets every picker, chooser and the URL field, then enables and selects the controls for one
   * mode. Precedence is pNone, then pAutoSelected, then the style code ranges 0, 1, 2 to 49, 51 to
   * 64, 65 to 88 and 89. Codes outside these ranges, such as 50 or 90, leave the controls reset
   * with no mode radio selected by this method.
   */
  private void updateState(boolean pNone, boolean pAutoAvailable, boolean pAutoSelected, int pStyleB, int pStyleA, int pStyleC, String pUrl)
  {
    // Clearing the bottom label and setting last colour to -1 removes any undefined entry left by
    // an earlier load. The entry is added again below only when a colour is -1.
    if (this.fgColorPicker != null)
    {
      this.fgColorPicker.setFirstColor(0);
      this.fgColorPicker.setBottomLabel(null);
      this.fgColorPicker.setLastColor(-1);
    }
    if (this.bgColorPicker != null)
    {
      this.bgColorPicker.setFirstColor(0);
      this.bgColorPicker.setBottomLabel(null);
      this.bgColorPicker.setLastColor(-1);
    }
    if (this.twoColorChooser != null)
    {
      this.twoColorChooser.setGridValue(0);
      // When the foreground is undefined, both choosers get offsets 0 and 1 whatever pStyleC is.
      // Otherwise they get A and C; for example A = 4 and C = 9 gives offsets 4 and 9.
      this.twoColorChooser.setOffsets(pStyleA == -1 ? 0 : pStyleA, pStyleA == -1 ? 1 : pStyleC);
    }
    if (this.gradientChooser != null)
    {
      this.gradientChooser.setGridValue(0);
      this.gradientChooser.setOffsets(pStyleA == -1 ? 0 : pStyleA, pStyleA == -1 ? 1 : pStyleC);
    }
    if (this.patternChooser != null) {
      this.patternChooser.setGridValue(0);
    }
    if (this.urlField != null) {
      this.urlField.setText("");
    }
    // The none radio shows only when the loaded value is none and bit 0x1000 is set. The automatic
    // radio needs both a true pAutoAvailable and bit 0x1.
    if (this.noneRadio != null) {
      this.noneRadio.setVisible((pNone) && ((this.flags & 0x1000) != 0));
    }
    if (this.autoRadio != null) {
      this.autoRadio.setVisible((pAutoAvailable) && ((this.flags & 0x1) != 0));
    }
    // pNone wins over automatic and over any style code, so a format with attribute 13 undefined
    // always loads as none.
    if (pNone)
    {
      if (this.fgColorPicker != null) {
        this.fgColorPicker.setEnabled(false);
      }
      if (this.bgColorPicker != null) {
        this.bgColorPicker.setEnabled(false);
      }
      if (this.fgLabel != null) {
        this.fgLabel.setEnabled(false);
      }
      if (this.bgLabel != null) {
        this.bgLabel.setEnabled(false);
      }
      if (this.twoColorChooser != null) {
        this.twoColorChooser.setEnabled(false);
      }
      if (this.gradientChooser != null) {
        this.gradientChooser.setEnabled(false);
      }
      if (this.patternChooser != null) {
        this.patternChooser.setEnabled(false);
      }
      if (this.urlField != null) {
        this.urlField.setEnabled(false);
      }
      if (this.noneRadio != null) {
        this.noneRadio.setSelected(true);
      }
    }
    else if (pAutoSelected)
    {
      if (this.fgColorPicker != null) {
        this.fgColorPicker.setEnabled(false);
      }
      if (this.bgColorPicker != null) {
        this.bgColorPicker.setEnabled(false);
      }
      if (this.fgLabel != null) {
        this.fgLabel.setEnabled(false);
      }
      if (this.bgLabel != null) {
        this.bgLabel.setEnabled(false);
      }
      if (this.twoColorChooser != null) {
        this.twoColorChooser.setEnabled(false);
      }
      if (this.gradientChooser != null) {
        this.gradientChooser.setEnabled(false);
      }
      if (this.patternChooser != null) {
        this.patternChooser.setEnabled(false);
      }
      if (this.urlField != null) {
        this.urlField.setEnabled(false);
      }
      if (this.autoRadio != null) {
        this.autoRadio.setSelected(true);
      }
    }
    else if (pStyleB == 0)
    {
      if (this.fgColorPicker != null) {
        this.fgColorPicker.setEnabled(false);
      }
      if (this.bgColorPicker != null) {
        this.bgColorPicker.setEnabled(false);
      }
      if (this.fgLabel != null) {
        this.fgLabel.setEnabled(false);
      }
      if (this.bgLabel != null) {
        this.bgLabel.setEnabled(false);
      }
      if (this.twoColorChooser != null) {
        this.twoColorChooser.setEnabled(false);
      }
      if (this.gradientChooser != null) {
        this.gradientChooser.setEnabled(false);
      }
      if (this.patternChooser != null) {
        this.patternChooser.setEnabled(false);
      }
      if (this.urlField != null) {
        this.urlField.setEnabled(false);
      }
      if (this.noPatternRadio != null) {
        this.noPatternRadio.setSelected(true);
      }
    }
    else if (pStyleB == 1)
    {
      if (this.fgColorPicker != null) {
        this.fgColorPicker.setEnabled(true);
      }
      if (this.bgColorPicker != null) {
        this.bgColorPicker.setEnabled(false);
      }
      if (this.fgLabel != null) {
        this.fgLabel.setEnabled(true);
      }
      if (this.bgLabel != null) {
        this.bgLabel.setEnabled(false);
      }
      if (this.twoColorChooser != null) {
        this.twoColorChooser.setEnabled(false);
      }
      if (this.gradientChooser != null) {
        this.gradientChooser.setEnabled(false);
      }
      if (this.patternChooser != null) {
        this.patternChooser.setEnabled(false);
      }
      if (this.urlField != null) {
        this.urlField.setEnabled(false);
      }
      String str = this.resources.getPlainText(541);
      if (this.fgLabel != null) {
        this.fgLabel.setTitle(str);
      }
      if (this.foregroundRadio != null) {
        this.foregroundRadio.setSelected(true);
      }
      // An undefined foreground adds the undefined entry with the cached label and selects it.
      // collectPattern and applyToFormat then read the grid as -1 and report the colour as
      // undefined.
      if (pStyleA == -1)
      {
        this.fgColorPicker.setBottomLabel(this.labelString1 != null ? this.labelString1 : (this.labelString1 = this.controls.getString(552)));
        this.fgColorPicker.setLastColor(1979);
        this.fgColorPicker.selectIndex(1979);
      }
      else
      {
        this.fgColorPicker.selectIndex(pStyleA);
      }
    }
    else if ((pStyleB >= 2) && (pStyleB <= 49))
    {
      if (this.fgColorPicker != null) {
        this.fgColorPicker.setEnabled(true);
      }
      if (this.bgColorPicker != null) {
        this.bgColorPicker.setEnabled(true);
      }
      if (this.fgLabel != null) {
        this.fgLabel.setEnabled(true);
      }
      if (this.bgLabel != null) {
        this.bgLabel.setEnabled(true);
      }
      if (this.twoColorChooser != null) {
        this.twoColorChooser.setEnabled(true);
      }
      if (this.gradientChooser != null) {
        this.gradientChooser.setEnabled(false);
      }
      if (this.patternChooser != null) {
        this.patternChooser.setEnabled(false);
      }
      if (this.urlField != null) {
        this.urlField.setEnabled(false);
      }
      String str = this.resources.getPlainText(541);
      if (this.fgLabel != null) {
        this.fgLabel.setTitle(str);
      }
      String str1 = this.resources.getPlainText(542);
      if (this.bgLabel != null) {
        this.bgLabel.setTitle(str1);
      }
      if (this.twoColorRadio != null) {
        this.twoColorRadio.setSelected(true);
      }
      // Turns the code back into the shade grid value. For example, code 7 sets grid value 5, and
      // collectPattern writes 2 + grid width again.
      if (pStyleB >= 0) {
        this.twoColorChooser.setGridValue(pStyleB - 2);
      }
      if (pStyleA == -1)
      {
        this.fgColorPicker.setBottomLabel(this.labelString1 != null ? this.labelString1 : (this.labelString1 = this.controls.getString(552)));
        this.fgColorPicker.setLastColor(1979);
        this.fgColorPicker.selectIndex(1979);
      }
      else
      {
        this.fgColorPicker.selectIndex(pStyleA);
      }
      if (pStyleC == -1)
      {
        this.bgColorPicker.setBottomLabel(this.labelString1 != null ? this.labelString1 : (this.labelString1 = this.controls.getString(552)));
        this.bgColorPicker.setLastColor(1979);
        this.bgColorPicker.selectIndex(1979);
      }
      else
      {
        this.bgColorPicker.selectIndex(pStyleC);
      }
    }
    else if ((pStyleB >= 51) && (pStyleB <= 64))
    {
      if (this.fgColorPicker != null) {
        this.fgColorPicker.setEnabled(true);
      }
      if (this.bgColorPicker != null) {
        this.bgColorPicker.setEnabled(true);
      }
      if (this.fgLabel != null) {
        this.fgLabel.setEnabled(true);
      }
      if (this.bgLabel != null) {
        this.bgLabel.setEnabled(true);
      }
      if (this.twoColorChooser != null) {
        this.twoColorChooser.setEnabled(false);
      }
      if (this.gradientChooser != null) {
        this.gradientChooser.setEnabled(true);
      }
      if (this.patternChooser != null) {
        this.patternChooser.setEnabled(false);
      }
      if (this.urlField != null) {
        this.urlField.setEnabled(false);
      }
      String str = this.resources.getPlainText(543);
      if (this.fgLabel != null) {
        this.fgLabel.setTitle(str);
      }
      String str2 = this.resources.getPlainText(544);
      if (this.bgLabel != null) {
        this.bgLabel.setTitle(str2);
      }
      if (this.gradientRadio != null) {
        this.gradientRadio.setSelected(true);
      }
      if (pStyleB >= 0) {
        // Code 51 gives gradient grid value 0 and code 64 gives 13.
        this.gradientChooser.setGridValue(pStyleB - 51);
      }
      if (pStyleA == -1)
      {
        this.fgColorPicker.setBottomLabel(this.labelString1 != null ? this.labelString1 : (this.labelString1 = this.controls.getString(552)));
        this.fgColorPicker.setLastColor(1979);
        this.fgColorPicker.selectIndex(1979);
      }
      else
      {
        this.fgColorPicker.selectIndex(pStyleA);
      }
      if (pStyleC == -1)
      {
        this.bgColorPicker.setBottomLabel(this.labelString1 != null ? this.labelString1 : (this.labelString1 = this.controls.getString(552)));
        this.bgColorPicker.setLastColor(1979);
        this.bgColorPicker.selectIndex(1979);
      }
      else
      {
        this.bgColorPicker.selectIndex(pStyleC);
      }
    }
    else if ((pStyleB >= 65) && (pStyleB <= 88))
    {
      // Reshows the pattern radio and button by bit 0x400 alone, so a loaded pattern is shown even
      // if init hid them for lack of image support.
      if (this.patternRadio != null) {
        this.patternRadio.setVisible((this.flags & 0x400) != 0);
      }
      if (this.patternChooser != null) {
        this.patternChooser.setVisible((this.flags & 0x400) != 0);
      }
      if (this.fgColorPicker != null) {
        this.fgColorPicker.setEnabled(false);
      }
      if (this.bgColorPicker != null) {
        this.bgColorPicker.setEnabled(false);
      }
      if (this.fgLabel != null) {
        this.fgLabel.setEnabled(false);
      }
      if (this.bgLabel != null) {
        this.bgLabel.setEnabled(false);
      }
      if (this.twoColorChooser != null) {
        this.twoColorChooser.setEnabled(false);
      }
      if (this.gradientChooser != null) {
        this.gradientChooser.setEnabled(false);
      }
      if (this.patternChooser != null) {
        this.patternChooser.setEnabled(true);
      }
      if (this.urlField != null) {
        this.urlField.setEnabled(false);
      }
      if (this.patternRadio != null) {
        this.patternRadio.setSelected(true);
      }
      // Code 65 gives pattern grid value 0 and code 88 gives 23.
      if (pStyleB >= 0) {
        this.patternChooser.setGridValue(pStyleB - 65);
      }
    }
    else if (pStyleB == 89)
    {
      // The URL is set before selectUrl runs, so the select-all it performs covers the loaded
      // text. A null pUrl becomes an empty field.
      if (this.urlField != null) {
        this.urlField.setText(pUrl != null ? pUrl : "");
      }
      selectUrl();
    }
  }
  
  /**
   * Does nothing on a text panel, where the box is never created.
   */
  public void setBorderChecked(boolean pVal)
  {
    if (this.borderCheckBox != null) {
      this.borderCheckBox.setSelected(pVal);
    }
  }
}
