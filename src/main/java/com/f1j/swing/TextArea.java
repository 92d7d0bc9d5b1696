package com.f1j.swing;

import com.elrevia.paint.Bounds2;
import com.quavivan.ui.TextComponent2;
import com.quavivan.ui.TextListener2;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

public class TextArea extends JTextField implements TextComponent2, DocumentListener, CaretListener {
    public static final long serialVersionUID = 1L;
    private transient boolean focused;
    private transient Dimension preferredSize;
    private transient Rectangle clipRect = new Rectangle();
    private transient boolean wantsMouse = true;
    private transient Object viewData;
    private transient Vector listeners;

    public TextArea() {
        this.setBorder(BorderFactory.createEtchedBorder());
    }

    public TextArea(com.f1j.swing.TextArea area) {
        this();
        this.setDocument(area.getDocument());
    }

    public void addListener(TextListener2 listener) {
        if (this.indexOfListener(listener) < 0) {
            if (this.listeners == null) {
                this.getDocument().addDocumentListener(this);
                this.addCaretListener(this);
                this.listeners = new Vector();
            }

            this.listeners.addElement(listener);
        }

    }

    private void notifyListeners(int type, int offset, int length) {
        if (this.listeners != null) {
            for(int i = 0; i < this.listeners.size(); ++i) {
                TextListener2 listener = (TextListener2)this.listeners.elementAt(i);
                listener.onActivate();

                try {
                    listener.onEdit(this, offset, length, type);
                } finally {
                    listener.onDeactivate();
                }
            }

        }
    }

    public void caretUpdate(CaretEvent event) {
        if (this.isFocus()) {
            this.notifyListeners(4, event.getDot(), event.getMark() - event.getDot());
        }

    }

    public void changedUpdate(DocumentEvent event) {
        this.notifyListeners(1, event.getOffset(), event.getLength());
    }

    public char charAt(int index) {
        try {
            return this.getDocument().getText(index, 1).charAt(0);
        } catch (BadLocationException e) {
            return '\u0000';
        }
    }

    public void destroy() {
        this.removeAllListeners();
    }

    private int indexOfListener(TextListener2 listener) {
        if (this.listeners != null) {
            for(int i = 0; i < this.listeners.size(); ++i) {
                if (listener == this.listeners.elementAt(i)) {
                    return i;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    public void getBounds(Bounds2 bounds) {
        bounds.setRect(this.clipRect.x, this.clipRect.y, this.clipRect.width, this.clipRect.height);
    }

    public Dimension getPreferredSize() {
        if (this.preferredSize == null) {
            this.preferredSize = super.getPreferredSize();
        }

        return this.preferredSize;
    }

    public Object getViewData() {
        return this.viewData;
    }

    public int indexOf(char ch) {
        return this.getText().indexOf(ch);
    }

    public void insert(int offset, String text) {
        try {
            this.getDocument().insertString(offset, text, null);
        } catch (Exception e) {
        }

    }

    public void insertUpdate(DocumentEvent event) {
        this.notifyListeners(2, event.getOffset(), event.getLength());
    }

    public boolean isFocus() {
        return this.focused;
    }

    public boolean isManagingFocus() {
        return true;
    }

    public void paint(Graphics graphics) {
        Shape oldClip = null;
        if (this.clipRect.width != 0 && this.clipRect.height != 0) {
            Rectangle bounds = this.getBounds();
            if (bounds.intersects(this.clipRect) && !bounds.intersection(this.clipRect).equals(bounds)) {
                oldClip = graphics.getClip();
                graphics.setClip(this.clipRect.x - bounds.x, this.clipRect.y - bounds.y, this.clipRect.width, this.clipRect.height);
            }
        }

        super.paint(graphics);
        if (oldClip != null) {
            graphics.setClip(oldClip);
        }

    }

    protected void processEvent(AWTEvent event) {
        switch(event.getID()) {
        case 1004:
            this.focused = true;
            break;
        case 1005:
            this.focused = false;
        }

        super.processEvent(event);
    }

    public void remove(int offset, int length) {
        try {
            this.getDocument().remove(offset, length);
        } catch (Exception e) {
        }

    }

    public void removeAllListeners() {
        if (this.listeners != null) {
            while(this.listeners.size() > 0) {
                this.listeners.removeElementAt(0);
            }

            this.getDocument().removeDocumentListener(this);
            this.removeCaretListener(this);
            this.listeners = null;
        }

    }

    public void removeListener(TextListener2 listener) {
        if (this.indexOfListener(listener) >= 0) {
            this.listeners.removeElement(listener);
            if (this.listeners.size() < 1) {
                this.getDocument().removeDocumentListener(this);
                this.removeCaretListener(this);
                this.listeners = null;
            }
        }

    }

    public void removeUpdate(DocumentEvent event) {
        this.notifyListeners(3, event.getOffset(), event.getLength());
    }

    public void replaceSelection(String text) {
        super.replaceSelection(text);
        this.setCaretPosition(this.getSelectionEnd());
    }

    public void select(int start, int end) {
        if (start > end) {
            int swap = end;
            end = start;
            start = swap;
        }

        super.select(start, end);
    }

    public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
        this.clipRect.setBounds(clipX, clipY, clipWidth, clipHeight);
        this.setBounds(x, y, width, height);
    }

    public void setCheckedText(String text) {
        if (!this.getText().equals(text)) {
            this.setText(text);
        }

    }

    public void setViewData(Object viewData) {
        this.viewData = viewData;
    }

    public void setWantsMouseEvents(boolean wantsMouse) {
        this.wantsMouse = wantsMouse;
    }

    public boolean wantsMouseEvents() {
        return this.wantsMouse;
    }
}
