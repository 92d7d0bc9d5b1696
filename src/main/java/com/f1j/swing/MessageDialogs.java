/*
 * Builds its own option buttons from localized resources, links them into an EqualWidthButton
 * chain so they share one width, and listens to them for clicks and mnemonic keys.
 * showConfirmDialog creates the pane, wraps it in a non-resizable JDialog stored in dialog, makes
 * the first button the default, shows it and maps the chosen button back to its index. dialog must
 * be set before any button event arrives, because actionPerformed and keyTyped both hide it.
 */
package com.f1j.swing;

import com.f1j.stdgui.Resources;
import com.elrevia.util.RscBase;
import com.elrevia.util.LocaleUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;

public class MessageDialogs extends JOptionPane implements ActionListener, KeyListener {
    
     /**
      * Assigned only by showConfirmDialog. A pane built with the constructor alone has no dialog
      * for the listeners to hide.
      */
     JDialog dialog;
    
    /**
     * showConfirmDialog makes this the root pane's default button, so pressing Enter picks it.
     */
    private Object firstButton;
    private Object lastButton;
    
    /** Creates a new instance of MessageDialogs */
    public MessageDialogs(Object message, int messageType, int optionType) {
        super(message, messageType);
        // The option type is not passed to JOptionPane; createButtons consumes it and supplies the
        // buttons that replace the pane's default options.
        setOptions(createButtons(optionType));
    }
    
    public void actionPerformed(ActionEvent event) {
        // Storing the clicked button as the value is what showConfirmDialog later matches against
        // getOptions. Hiding the dialog lets the blocking show() call return.
        setValue(event.getSource());
        dialog.hide();
    }
    
    private EqualWidthButton createOptionButton(int policy, EqualWidthButton first) {
        // One resource id supplies both the label and the mnemonic, read from the resources for
        // the default locale id.
        RscBase base = Resources.getResources(null, LocaleUtil.factory.defaultLcid());
        
        EqualWidthButton button = new EqualWidthButton(base.getPlainText(policy), first);
        
        char c = base.getMnemonic(policy);
        
        // A zero character means the resources give no mnemonic, so the button keeps its default.
        if (c != 0) {
            button.setMnemonic(c);
        }
        
        // Registering this pane on every button lets actionPerformed and keyTyped close the dialog
        // from any of them.
        button.addActionListener(this);
        button.addKeyListener(this);
        
        return button;
    }
    
    /**
     * Each later button is given buttons[0] as its head and is appended through next. Any option
     * type other than the three listed, DEFAULT_OPTION for instance, yields a single OK button.
     */
    private Object [] createButtons(int btnType) {
        EqualWidthButton [] buttons = null;
        
        // resource ids: 15 = OK, 16 = Cancel, 18 = Yes, 19 = No
        switch (btnType) {
            case JOptionPane.YES_NO_OPTION: {
                buttons = new EqualWidthButton[2];
                buttons[0] = createOptionButton(18, null);
                firstButton = buttons[0];
                
                buttons[1] = createOptionButton(19, buttons[0]);
                buttons[0].next = buttons[1];
                
                break;
            }
            case JOptionPane.YES_NO_CANCEL_OPTION: {
                buttons = new EqualWidthButton[3];
                buttons[0] = createOptionButton(18, null);
                firstButton = buttons[0];
                
                buttons[1] = createOptionButton(19, buttons[0]);
                buttons[0].next = buttons[1];
                
                buttons[2] = createOptionButton(16, buttons[0]);
                buttons[1].next = buttons[2];
                
                lastButton = buttons[2];
                
                break;
            }
            case JOptionPane.OK_CANCEL_OPTION: {
                buttons = new EqualWidthButton[2];
                buttons[0] = createOptionButton(15, null);
                firstButton = buttons[0];
                
                buttons[1] = createOptionButton(16, buttons[0]);
                buttons[0].next = buttons[1];
                
                lastButton = buttons[1];
                
                break;
            }
            default: {
                buttons = new EqualWidthButton[1];
                buttons[0] = createOptionButton(15, null);
                firstButton = buttons[0];
                lastButton = buttons[0];
            }
        }
        
        return buttons;
    }
    
    public void keyPressed(KeyEvent e) {
    }
    
    public void keyReleased(KeyEvent e) {
    }
    
    public void keyTyped(KeyEvent e) {
        // Characters typed with Alt or Control held are ignored.
        if (e.isAltDown() || e.isControlDown()) {
            return;
        }
        
        char keyChar = Character.toUpperCase(e.getKeyChar());
        
        Object [] options = getOptions();
        
        int len = options.length;
        
        for (int i = 0; i < len; i++) {
            // Matching ignores case. Typing 'y' over a button whose mnemonic is 'Y' selects that
            // button, consumes the event and closes the dialog; the first match wins.
            if (keyChar == Character.toUpperCase((char)((JButton)options[i]).getMnemonic())) {
                e.consume();
                setValue(options[i]);
                dialog.hide();
                return;
            }
        }
    }
    
    
    /** Shows a modal dialog with the given message over parent and returns
     *  the index of the chosen option, or CLOSED_OPTION.
     */
    public static int showConfirmDialog(java.awt.Component parent, Object message,
    String title, int optionType, int messageType) {
        MessageDialogs dialog = new MessageDialogs(message, messageType, optionType);
        
        // createDialog returns a modal dialog, so show() below blocks until a listener hides it or
        // the window is closed.
        dialog.dialog = dialog.createDialog(parent, title);
        dialog.dialog.setResizable(false);
        
        // Listening on the window as well means keyTyped also sees characters typed while the
        // dialog itself has focus.
        dialog.dialog.addKeyListener(dialog);
        
        if (dialog.firstButton != null) {
            JRootPane root = dialog.dialog.getRootPane();
            root.setDefaultButton((JButton)dialog.firstButton);
        }
        
        dialog.dialog.show();
        
        Object selected = dialog.getValue();
        
        // A null value, as when the window is closed without a button, gives CLOSED_OPTION.
        if (selected == null) {
            return JOptionPane.CLOSED_OPTION;
        }
        
        Object options [] = dialog.getOptions();
        
        int len = options.length;
        
        // The index follows creation order: in YES_NO_CANCEL_OPTION, Yes is 0, No is 1 and Cancel
        // is 2. A value that matches no option also ends as CLOSED_OPTION.
        for (int counter = 0; counter < len; counter++) {
            if (options[counter].equals(selected)) {
                return counter;
            }
        }
        
        return JOptionPane.CLOSED_OPTION;
    }
}
