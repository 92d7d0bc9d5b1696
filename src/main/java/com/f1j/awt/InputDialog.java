/*
 * Modal prompt for one text value with OK and Cancel. After show() returns, the caller checks
 * isCancelled() and reads getText().
 */
package com.f1j.awt;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.KeyEvent;

public class InputDialog extends BaseDialog {
    private Label label;

    private TextComponent textComponent;

    public InputDialog(Frame parent, String prompt, String txt, int rows, int cols, int selStart, int selEnd) {
        super(parent);

        setTitle(prompt);

        label = new Label(prompt, Label.LEFT);

        if (txt == null) {
            txt = "";
        }

        // A rows value of 1 gives a single-line field, and any other value gives an area that
        // scrolls vertically.
        if (rows == 1) {
            textComponent = new TextField(txt, cols);
        } else {
            textComponent = new java.awt.TextArea(txt, rows, cols, java.awt.TextArea.SCROLLBARS_VERTICAL_ONLY);
        }

        // A selStart of -1 selects all of txt.
        if (selStart == -1) {
            selStart = 0;
            selEnd = txt.length();
        }

        textComponent.setSelectionStart(selStart);
        textComponent.setSelectionEnd(selEnd);
    }

    String getText() {
        return (textComponent.getText());
    }

    public void keyPressed(KeyEvent e) {
        // Enter inside a multi-line text area inserts a line instead of closing the dialog
        if ((e.getSource() != textComponent) || !(textComponent instanceof java.awt.TextArea) || (e.getKeyCode() != KeyEvent.VK_ENTER)) {
            super.keyPressed(e);
        }
    }

    public void show() {
        // Components are added at show() time. The text field at column 0, row 1 is the only
        // component with weight, so it takes the spare space. OK and Cancel stack in column 1,
        // each 20 pixels wider than its natural size.
        addComponent(label, 0, 0, 1, 1, 0, 0, 0, 0, new Insets(0, 0, 0, 0), GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        addComponent(textComponent, 0, 1, 1, 1, 1, 1, 0, 0, new Insets(0, 0, 0, 0), GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        addComponent(okButton, 1, 0, 1, 1, 0, 0, 20, 0, new Insets(0, 15, 0, 0), GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);

        addComponent(cancelButton, 1, 1, 1, 1, 0, 0, 20, 0, new Insets(5, 15, 0, 0), GridBagConstraints.HORIZONTAL,
            GridBagConstraints.NORTH);

        super.show();
    }
}
