/*
 * Makes a group of buttons report the preferred size of the widest member, so a layout gives them
 * all one width. Each button holds the group head in first; the head reaches the others through
 * next, which callers link themselves after construction.
 */
package com.f1j.swing;

import java.awt.Dimension;

public class EqualWidthButton extends EnterKeyButton {
    
    /**
     * Holds value of property next.
     */
    public EqualWidthButton next;
    
    /**
     * Holds value of property first.
     */
    public EqualWidthButton first;
    
    public EqualWidthButton(String _text, EqualWidthButton _firstButton) {
        super(_text);
        
        first = _firstButton;
        
        if (first == null) {
            first = this;
        }
    }
    
    /**
     * Walks from first along next, comparing each button's own preferred size, and returns the
     * first widest, height included; widths 60, 80, 80 return the second button's Dimension.
     */
    public java.awt.Dimension getPreferredSize() {
        EqualWidthButton theButton = first;
        Dimension _superSize = theButton.getOwnPreferredSize();
        double width = _superSize.width;
        Dimension _maxSize = _superSize;
        
        while ((theButton = theButton.next) != null) {
            _superSize = theButton.getOwnPreferredSize();
            
            if (_superSize.width > width) {
                width = _superSize.width;
                _maxSize = _superSize;
            }
        }
        
        return _maxSize;
    }
    
    public Dimension getOwnPreferredSize() {
        return super.getPreferredSize();
    }
    
}
