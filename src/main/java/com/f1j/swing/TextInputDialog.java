/*
 * Edits one string: a one-line text field when nLines is 1, otherwise a wrapping text area inside
 * a scroll pane. The title label sits above the editor in the first column, with OK and Cancel
 * beside them in the second. The Dialog superclass supplies the buttons, the grid helper and the
 * listener role; getText reads the current text back afterwards.
 */
package com.f1j.swing;

import com.grid.mvc.Adapter;
import com.f1j.stdgui.Resources;

import java.awt.Container;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

public class TextInputDialog extends Dialog {
    
    private JTextComponent textComponent;
    
    public TextInputDialog(java.awt.Component _frame, Adapter _adapt,
        Resources resources,
        String _title, String _value, int nLines, int nCols,
        int offsetx, int offsety) {
        super(_frame, _adapt, resources, _title, true);
        
        //
        // Text area for cell editing.
        //
        
        JComponent _component;
        
        if (_value == null) {
            // A null starting value is treated as empty, so the editor always starts with a
            // non-null string.
            _value = "";
        }
        
        if (nLines == 1) {
            _component = textComponent = new JTextField(_value,nCols);
        } else {
            JTextArea textArea = new JTextArea(nLines, nCols);
            textArea.setLineWrap(true);
            textArea.setText(_value);
            // The text area needs its focus and document listeners attached here: GridBagHelper
            // adds them only to a JTextField, and the scroll pane placed in the grid is not one.
            textArea.addFocusListener(this);
            textArea.getDocument().addDocumentListener(this);
            textComponent = textArea;
            
            //
            // Scroll pane surrounding the text area.
            //
            _component = new JScrollPane(textArea);
        }
        
        if (offsetx == -1) {
            int clipLength = 0;
            _value.length();
        }
        
        //
        // Setup the layout of panel.
        //
        
        Container _p = this.getContentPane();
        
        GridBagHelper _gridBag = getGridBagHelper();
        
        // With one-cell, west-anchored placement, the label is at (0,0) and the editor at (0,1)
        // beneath it.
        _gridBag.addToGridCell(this, _p, new JLabel(_title + ":"), 0, 0);
        
        _gridBag.addToGridCell(this, _p, _component, 0, 1);
        
        // The buttons fill their column horizontally and sit at the top of their cells, 5 pixels
        // down and 10 to the right of the first column.
        _gridBag.addToGrid(this, _p, okButton, 1, 0, 1, 1,
            0, 0, 0, 0,
            new Insets(5, 10, 0, 0),
            java.awt.GridBagConstraints.HORIZONTAL,
            java.awt.GridBagConstraints.NORTH);
        
        _gridBag.addToGrid(this, _p, cancelButton, 1, 1, 1, 1,
            0, 0, 0, 0,
            new Insets(5, 10, 0, 0),
            java.awt.GridBagConstraints.HORIZONTAL,
            java.awt.GridBagConstraints.NORTH);
    }
    
    protected JComponent getInputComponent() {
        return textComponent;
    }
    
    String getText() {
        return textComponent.getText();
    }
    
}
