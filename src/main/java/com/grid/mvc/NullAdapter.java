/*
 * Adapter that does nothing: every action is an empty method, every factory returns null, and the
 * queries return false, zero or null. Views and controllers built on it therefore get no
 * components, no input and no drawing. Only getPreferredSize and the two locale methods give
 * non-empty results.
 */
package com.grid.mvc;

import com.elrevia.paint.Canvas;
import com.elrevia.paint.Bounds2;
import com.elrevia.paint.TextPainter;
import com.elrevia.paint.RenderSettings;
import com.elrevia.paint.PrintSetup;
import com.quavivan.ui.Control;
import com.quavivan.ui.WizardView;
import com.quavivan.ui.TextComponent2;
import com.quavivan.ui.CellTextField;
import com.quavivan.ui.LabelControl;
import com.quavivan.ui.ViewControl;
import com.quavivan.ui.CheckBox;
import com.quavivan.ui.ImageControl;
import com.quavivan.ui.ComboBox;
import com.quavivan.ui.ListBox;
import com.quavivan.ui.RadioButton;
import com.quavivan.ui.ScrollBar;
import com.elrevia.util.LocaleUtil;
import com.elrevia.util.FormatInfo;

import java.awt.Dialog;
import java.awt.Dimension;

class NullAdapter
    extends Adapter
{

    public void add(Object comp, boolean opaque, int layerid)
    {
    }

    public void addListeners(Object comp)
    {
    }

    public void childIsActive()
    {
    }

    /**
     * Callers get null for each component; a ScrollableRowView built on this adapter, for example,
     * receives null for all three scroll bars.
     */
    public Control createLightWeightComponent()
    {
        return null;
    }

    public LabelControl createButton()
    {
        return null;
    }

    public WizardView createChart(Model model)
    {
        return null;
    }

    public CheckBox createCheckBox()
    {
        return null;
    }

    public ComboBox createDropDown()
    {
        return null;
    }

    public ImageControl createImage()
    {
        return null;
    }

    public ListBox createListBox()
    {
        return null;
    }

    public CellTextField createMultiFontTextArea(int height)
    {
        return null;
    }

    public PrintSetup createPreviewJob(RenderSettings cfg)
    {
        return null;
    }

    public PrintSetup createPrintJob(RenderSettings cfg, Object pd)
    {
        return null;
    }

    public RadioButton createRadioButton()
    {
        return null;
    }

    public ScrollBar createScrollbar(boolean horizontal)
    {
        return null;
    }

    public TextComponent2 createTextArea()
    {
        return null;
    }

    public TextPainter createTextLayout()
    {
        return null;
    }

    public void doModal(Dialog d)
    {
    }

    public void drawScrollAnchor(int x, int y)
    {
    }

    public String editText(String stringLabel, String value,
        int rows, int columns, int boxWidth, int boxHeight)
    {
        // Null is how CellEditHandler.canBegin reads a cancelled prompt, so row text is never
        // changed through this adapter.
        return null;
    }

    public Canvas getDC()
    {
        return null;
    }

    public ViewControl createPanel(View2 w, BaseController c)
    {
        return null;
    }

    public boolean isAltDown()
    {
        // With every modifier reported up, BaseController's modifier queries return false, and
        // CellEditHandler.begin always takes its plain-press branch.
        return false;
    }

    public boolean isControlDown()
    {
        return false;
    }

    public boolean isShiftDown()
    {
        return false;
    }

    public boolean isFocus()
    {
        return false;
    }

    public int getMouseX()
    {
        // The pointer always reads as (0, 0).
        return 0;
    }

    public int getMouseY()
    {
        return 0;
    }

    public int getMouseButton()
    {
        return 0;
    }

    public Control getMouseComponent()
    {
        return null;
    }

    public boolean isInvertOnDrag()
    {
        return false;
    }

    public boolean isMouseClick()
    {
        // No press ever counts as a click, and isMouseDown and isPopupTrigger below are false too.
        return false;
    }

    public boolean isMouseDown()
    {
        return false;
    }

    public boolean isPopupTrigger()
    {
        return false;
    }

    /**
     * Returns 0 without showing anything.
     */
    public int messageBox(String message, String title, short flags)
    {
        return 0;
    }

    public void printButton(Canvas gc, int x, int y, String text)
    {
    }

    public void printCheckBox(Canvas gc, int x, int y, String text, int state)
    {
    }

    public void printDropDown(Canvas gc, int x, int y, String text)
    {
    }

    public void printListBox(Canvas gc, int x, int y, String text)
    {
    }

    public void printRadioButton(Canvas gc, int x, int y, String text,
        boolean selected)
    {
    }

    public void release(Canvas gc)
    {
    }

    public void remove(Object c, boolean internal)
    {
    }

    public void removeListeners(Object comp)
    {
    }

    public void repaint(int x, int y, int width, int height)
    {
    }

    public void requestFocus()
    {
    }

    public void killTimer()
    {
    }

    public void setBounds(int x, int y, int width, int height)
    {
    }

    public short setCursor(short cursorKind)
    {
        // Returns 0 and leaves the cursor as it is.
        return 0;
    }

    public void setTimer()
    {
    }

    public void setVisible(boolean visible)
    {
    }

    public boolean isActive()
    {
        return false;
    }

    public void updateGUILater()
    {
    }

    public Dimension getPreferredSize()
    {
        // A new Dimension is zero by zero, so layouts give this adapter no space.
        return new Dimension();
    }

    public void getBounds(Bounds2 r)
    {
    }

    public ViewControl getPanel()
    {
        return null;
    }

    public boolean isShowing()
    {
        return false;
    }

    public void setAllowChangeSelection(boolean doNotify)
    {
    }

    public void setAnchor(int left, int right, short anchor)
    {
    }

    public FormatInfo getBasicLocaleInfo()
    {
        // Builds format info from LocaleUtil's factory rather than returning null.
        return LocaleUtil.factory.createFormat(null, 0, 0);
    }

    /**
     * The default locale id from LocaleUtil's factory, which ScrollableRowView uses for its font
     * and CellEditHandler for its resources.
     */
    public int getUILocale()
    {
        return LocaleUtil.factory.defaultLcid();
    }

}
