/*
 * Places components in a container through one shared GridBagLayout and one reused
 * GridBagConstraints, attaching a listener to buttons and text fields as they are added and
 * detaching it as they are removed. addToGrid rewrites every constraint field on each call and
 * installs the same layout instance on whichever parent it is given. removeAllFrom empties a
 * container tree from the inside out, using the Dialog found above each component as the listener
 * to detach.
 */
package com.f1j.swing;

import com.elrevia.util.Obj;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.util.EventListener;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

public class GridBagHelper extends Obj {
    private GridBagLayout gridBagLayout;
    private GridBagConstraints gbc;
    
    public GridBagHelper() {
        gridBagLayout = new GridBagLayout();
        gbc = new GridBagConstraints();
    }
    
    /**
     * Buttons need an ActionListener; text fields need a listener that is both a FocusListener and
     * a DocumentListener, or the cast throws ClassCastException. Any other component gets nothing
     * and the method returns false.
     */
    protected boolean attachListener(EventListener _listener, java.awt.Component _c) {
        
        if (_c instanceof AbstractButton) {
            ((AbstractButton)_c).addActionListener((ActionListener)_listener);
        } else if (_c instanceof JTextField) {
            JTextField _tf = (JTextField)_c;
            _tf.addFocusListener((FocusListener)_listener);
            _tf.getDocument().addDocumentListener((DocumentListener)_listener);
        } else {
            return false;
        }
        
        return true;
    }
    
    /**
     * Climbs the parent chain until it reaches this package's Dialog and casts it to
     * EventListener; if no ancestor is a Dialog, the result is null.
     */
    protected EventListener findDialog(java.awt.Component _c) {
        
        while (_c != null && ! (_c instanceof Dialog)) {
            _c = _c.getParent();
        }
        
        return (EventListener)_c;
    }
    
    public void addToGrid(EventListener _l, Container _p,
            java.awt.Component _c, int _x, int _y, int _sizeX, int _sizeY,
            int _wX, int _wY, int _iX, int _iY,
            Insets _iSet, int _af, int _ai) {
        
        // gbc is shared across calls, so every field is assigned here to keep values from an
        // earlier placement out of this one.
        gbc.gridx = _x;
        gbc.gridy = _y;
        gbc.gridwidth = _sizeX;
        gbc.gridheight = _sizeY;
        gbc.weightx = _wX;
        gbc.weighty = _wY;
        gbc.ipadx = _iX;
        gbc.ipady = _iY;
        gbc.insets = _iSet;
        gbc.fill = _af;
        gbc.anchor = _ai;
        
        // GridBagLayout stores a copy of the constraints, so changing gbc on the next call does
        // not alter this component's placement.
        gridBagLayout.setConstraints(_c, gbc);
        
        _p.setLayout(gridBagLayout);
        
        _p.add(_c);
        
        // A key listener is added only when attachListener accepted the component. A JLabel, for
        // example, gets no listener of any kind.
        if (attachListener(_l, _c) && _l instanceof KeyListener) {
            _c.addKeyListener((KeyListener)_l);
        }
    }
    
    public void addToGridCell(EventListener _l, Container _p,
            java.awt.Component _c, int _x, int _y) {
        // One cell, no weight, padding or insets, no fill, anchored to the west edge.
        addToGrid(_l, _p, _c, _x, _y, 1, 1, 0, 0, 0, 0, new Insets(0,0,0,0),
            java.awt.GridBagConstraints.NONE,
            java.awt.GridBagConstraints.WEST);
    }
    
    public void removeFromGrid(EventListener _l, Container _e, java.awt.Component _c) {
        _e.remove(_c);
        
        // Mirrors addToGrid, so a component loses exactly the listeners it gained there.
        if (detachListener(_l, _c) && _l instanceof KeyListener) {
            _c.removeKeyListener((KeyListener)_l);
        }
    }
    
    protected void removeAllFrom(Container _cont) {
        int num = _cont.getComponentCount();
        java.awt.Component comp;
        
        // Counts down from the last index, so removing a component never shifts the positions
        // still to be visited.
        while (num-- > 0) {
            if ((comp = _cont.getComponent(num)) != null) {
                if (comp instanceof Container) {
                    // Recursing first detaches a nested container's children before the container
                    // itself is removed.
                    removeAllFrom((Container)comp);
                }
                
                // findDialog runs before removeFromGrid, while comp is still inside _cont, so its
                // parent chain still leads up to the dialog.
                removeFromGrid(findDialog(comp), _cont, comp);
            }
        }
    }
    
    
    /**
     * Returns false and removes nothing for components other than buttons and text fields,
     * matching attachListener.
     */
    protected boolean detachListener(EventListener _listener, java.awt.Component _c) {
        
        if (_c instanceof AbstractButton) {
            ((AbstractButton)_c).removeActionListener((ActionListener)_listener);
        } else if (_c instanceof JTextField) {
            JTextField _tf = (JTextField)_c;
            
            _tf.removeFocusListener((FocusListener)_listener);
            _tf.getDocument().removeDocumentListener((DocumentListener)_listener);
        } else {
            return false;
        }
        
        return true;
    }
}
