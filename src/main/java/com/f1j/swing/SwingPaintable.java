package com.f1j.swing;

import com.f1j.awt.MouseEventHost;

import java.awt.Graphics;

/**
 * Lets a paint override still reach the inherited paint.
 */
public interface SwingPaintable extends MouseEventHost {
    /**
     * Gives access to the paint method of the base class.
     */
    public void superPaint(Graphics g);
}
