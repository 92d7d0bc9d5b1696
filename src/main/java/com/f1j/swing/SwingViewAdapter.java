/*
 * Supplies the Swing versions of the controls, dialogs, clipboard edits and repaint scheduling
 * that the Adapter base class asks for. The factory methods build controls of this package bound
 * to the inherited view. messageBox turns a packed style code into a MessageDialogs confirm dialog
 * and the chosen button into a result code, saving and restoring the group lock and focus state
 * around it. updateGUILater queues this adapter on the event dispatch thread, and updateView
 * paints the dirty regions of the repaint manager captured in setContainer.
 */
package com.f1j.swing;

import com.f1j.awt.Adapter;
import com.grid.mvc.Model;
import com.grid.mvc.View2;
import com.grid.mvc.BaseController;
import com.f1j.stdgui.Resources;
import com.quavivan.ui.Control;
import com.quavivan.ui.WizardView;
import com.quavivan.ui.TextComponent2;
import com.quavivan.ui.CellTextField;
import com.quavivan.ui.LabelControl;
import com.quavivan.ui.ViewControl;
import com.quavivan.ui.ImageControl;
import com.quavivan.ui.ComboBox;
import com.quavivan.ui.ScrollBar;
import com.elrevia.util.Group;
import com.elrevia.util.Mapper;
import com.elrevia.util.FormatInfo;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.InputEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SwingViewAdapter extends Adapter {
    
    static {
        // Runs once when the class loads, before any adapter instance exists.
        RepaintManager.install();
    }
    
    /**
     * Captured by setContainer; transient, so it is not serialized with the adapter.
     */
    transient javax.swing.RepaintManager repaintManager;
    
    public void checkSafeThread() {
    }
    
    /**
     * t must be this package's TextArea, which createTextArea returns; the copy goes through the
     * text component itself.
     */
    protected void copyText(TextComponent2 t, Clipboard c) {
        ((TextArea)t).copy();
    }
    
    public LabelControl createButton() {
        return new Button(view);
    }
    
    public WizardView createChart(Model model) {
        try {
            // Loads the chart class by a name read from Mapper.m_strMap and calls its two-argument
            // constructor, whose parameter types come from the same table, with the model and
            // controller. Any failure, a missing class included, makes the method return null.
            Class cls = Class.forName(Mapper.m_strMap[29]);
            java.lang.reflect.Constructor constructor = cls.getConstructor(
                Class.forName(Mapper.m_strMap[30]),
                Class.forName(Mapper.m_strMap[31]));
            return (WizardView)constructor.newInstance(model,
                this.getController());
        } catch (Throwable t) {
        }
        return null;
    }
    
    public com.quavivan.ui.CheckBox createCheckBox() {
        return new CheckBox(view);
    }
    
    public ComboBox createDropDown() {
        return new com.f1j.awt.DropDown(view);
    }
    
    public ImageControl createImage() {
        return new com.f1j.awt.Image(view);
    }
    
    public Control createLightWeightComponent() {
        return new Component(view);
    }
    
    public com.quavivan.ui.ListBox createListBox() {
        return new ListBox(view);
    }
    
    public CellTextField createMultiFontTextArea(int maxLength) {
        // The multi-font area, limited to maxLength, is wrapped in a CellTextField together with
        // this adapter's palette.
        return new CellTextField(this,new MFTextArea(this,maxLength),
            getPalette());
    }
    
    public ViewControl createPanel(View2 view, BaseController controller) {
        Panel panel = new Panel();
        // The view parameter hides the inherited view field, so the panel's adapter is bound to
        // the view passed in.
        panel.adapter.init(view,controller);
        return panel;
    }

    public com.quavivan.ui.RadioButton createRadioButton() {
        return new RadioButton(view);
    }
    
    public ScrollBar createScrollbar(boolean vertical) {
        return new Scrollbar(view, vertical);
    }
    
    public TextComponent2 createTextArea() {
        return new TextArea();
    }
    
    protected void cutText(TextComponent2 t, Clipboard c) {
        ((TextArea)t).cut();
    }
    
    public String editText(String title, String inString, int mode,
            int maxLength, int offsetX, int offsetY) {
        String retString = null;
        
        try {
            // mode becomes the line count, and columns are 60 percent of maxLength in integer
            // arithmetic: maxLength 50 gives 30 columns, and maxLength 1 gives 0.
            TextInputDialog dialog = new TextInputDialog(container, this,
                Resources.getResources(getGroup()),
                title, inString, mode, maxLength * 60 / 100, offsetX, offsetY);
            doModal(dialog);
            // Cancelling, or any Throwable while building or running the dialog, returns null
            // rather than text.
            if (!dialog.wasCanceled()) {
                retString = dialog.getText();
            }
        } catch(Throwable t) {
            retString = null;
        }
        
        return retString;
    }
    
    public FormatInfo getBasicLocaleInfo() {
        return getGroup().getFormatInfo();
    }
    
    public boolean getStatus(InputEvent ev) {
        return super.getStatus(ev);
    }
    
    public int getUILocale() {
        return getGroup().getLcid();
    }
    
    public boolean isInvertOnDrag() {
        return true;
    }
    
    protected boolean isPaintReady() {
        // Paints only with positive extents, a container that is showing, and on the event
        // dispatch thread.
        if (extentX > 0 && extentY > 0 && container != null)
            return container.isShowing() && SwingUtilities.isEventDispatchThread();
        else
            return false;
    }
    
    public int messageBox(String message, String title, short msgStyle) {
        getLock();
        try {
            boolean savedFocus = isFocus();
            Group group = getGroup();
            // The count returned by unwindLock goes back to lockTimes in the finally block, even
            // when the dialog throws or the style is rejected.
            int saveLockCount = group.unwindLock();
            boolean saveFocused = childFocused;

            try {
                // the high byte selects the icon
                int style = -1;
                // Style 0x0203, for example, has 512 in its high byte and gives ERROR_MESSAGE; its
                // low byte, 3, selects OK and Cancel.
                switch (msgStyle & 0xFF00) {
                    case 256:
                        style = JOptionPane.INFORMATION_MESSAGE;
                        break;
                    case 512:
                        style = JOptionPane.ERROR_MESSAGE;
                        break;
                    case 768:
                        style = JOptionPane.QUESTION_MESSAGE;
                        break;
                    case 1024:
                        style = JOptionPane.WARNING_MESSAGE;
                        break;
                    default:
                        break;
                }
                
                // the low byte selects the buttons
                short type = (short)(msgStyle & 0xFF);

                // When the high byte matches no case, a single-button box shows the information
                // icon and every other type shows the question icon.
                if (style == -1) {
                    if (type == 1) {
                        style = JOptionPane.INFORMATION_MESSAGE;
                    } else {
                        style = JOptionPane.QUESTION_MESSAGE;
                    }
                }

                childIsActive();
                // results: 1 = OK, 2 = Cancel, 4 = Yes, 8 = No
                switch(type) {
                    case 1: {
                        Toolkit.getDefaultToolkit().beep();
                        MessageDialogs.showConfirmDialog(container,
                                message, title, JOptionPane.DEFAULT_OPTION,
                                style);
                        // The dialog's result is ignored, so this box returns 1 even when it is
                        // closed without a button.
                        return 1;
                    }

                    case 3: {
                        Toolkit.getDefaultToolkit().beep();
                        // Closing the window returns CLOSED_OPTION, which is not 0, so it counts
                        // as Cancel and returns 2.
                        if (MessageDialogs.showConfirmDialog(container,
                                message, title, JOptionPane.OK_CANCEL_OPTION,
                                style) == 0)
                            return 1;
                        else
                            return 2;
                    }

                    case 12: {
                        Toolkit.getDefaultToolkit().beep();
                        // Closing the window counts as No and returns 8.
                        if (MessageDialogs.showConfirmDialog(container,
                                message, title, JOptionPane.YES_NO_OPTION,
                                style) == 0)
                            return 4;
                        else
                            return 8;
                    }

                    case 14: {
                        Toolkit.getDefaultToolkit().beep();
                        int option = MessageDialogs.showConfirmDialog(container,
                                message, title, JOptionPane.YES_NO_CANCEL_OPTION,
                                style);
                        // Cancel and closing the window both fall through to 2.
                        switch(option) {
                            case 0: {
                                return 4;
                            }
                            case 1: {
                                return 8;
                            }
                            default:
                                break;
                        }
                        return 2;
                    }
                    
                    // The exception is thrown before any beep or dialog; the finally blocks still
                    // restore the lock count and focus.
                    default: throw new IllegalArgumentException(
                        "Invalid Message Box Style: " + type);
                }
            } finally {
                group.lockTimes(saveLockCount);
                childFocused = saveFocused;
                // Focus is requested back only if this adapter had it before; otherwise only the
                // active state is refreshed.
                if (savedFocus) {
                    requestFocus();
                } else {
                    updateActiveState();
                }
            }
        } finally {
            releaseLock();
        }
    }
    
    protected void pasteText(TextComponent2 t, Clipboard c) {
        ((TextArea)t).paste();
    }
    
    public void setContainer(Container container) {
        if (container != null) {
            // updateView relies on this, so a non-null container must be set before the first
            // repaint.
            repaintManager = javax.swing.RepaintManager.currentManager(container);
        }
        super.setContainer(container);
    }
    
    public void updateGUILater() {
        // Repeated calls while an update is pending do nothing. When not attached, only the flag
        // is set.
        if (!updatePending) {
            updatePending = true;
            
            if (attached) {
                SwingUtilities.invokeLater(this);
            }
        }
    }

    /**
     * Paints the regions the repaint manager has marked dirty.
     */
    public void updateView() {
        repaintManager.paintDirtyRegions();
    }
}
