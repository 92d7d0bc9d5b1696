/*
 * Modal message box in which a MessageArea draws the message through a Canvas obtained from the
 * adapter under its lock. A panel below the message holds the buttons chosen by type. The dialog's
 * preferred size comes from measuring the text, and positionDialog centres the result on the
 * screen rather than on the parent. The buttons close the dialog through BaseDialog, whose flags
 * tell the caller which one was pressed.
 */
package com.f1j.awt;

import com.elrevia.paint.Bounds;
import com.elrevia.paint.Canvas;
import com.elrevia.paint.Font2;
import com.elrevia.util.TextBuffer;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.WindowEvent;

public class MessageBox extends BaseDialog {
    com.grid.mvc.Adapter adapter;

    String message;

    MessageArea messageArea;

    java.awt.Panel buttonPanel;

    Font2 messageFont;

    public MessageBox(Frame parent, String title, short type, String message, com.grid.mvc.Adapter adapter) {
        super(parent);

        this.adapter = adapter;

        // A null title falls back to a fixed default.
        if (title == null) {
            title = "Formula One";
        }

        setTitle(title);

        messageArea = new MessageArea(message);
        buttonPanel = new java.awt.Panel();

        addComponent(messageArea, 0, 0, 1, 1, 0, 0, 0, 0, new Insets(5, 5, 0, 5), GridBagConstraints.NONE, GridBagConstraints.CENTER);
        addComponent(buttonPanel, 0, 1, 1, 1, 0, 0, 0, 0, new Insets(10, 0, 5, 0), GridBagConstraints.NONE, GridBagConstraints.CENTER);

        addButtons(type);
    }

    Font2 getMessageFont() {
        if (messageFont == null) {
            Font font = this.getFont();
            // Built once from the dialog font with its size multiplied by 20, so the 11-point font
            // set in BaseDialog gives 220.
            messageFont = new Font2(font.getName(), font.getSize() * 20, false, false);
        }

        return (messageFont);
    }

    protected void positionDialog() {
        pack();

        Dimension dsize = this.getPreferredSize();

        setSize(dsize);

        Dimension ppSize = this.getToolkit().getScreenSize();

        // Centres on the screen; unlike the base class, this neither uses the parent nor clamps to
        // 0.
        this.setLocation((ppSize.width - dsize.width) / 2, (ppSize.height - dsize.height) / 2);
    }

    /**
     * Type 1 gives OK, 2 gives Cancel, 3 gives OK and Cancel, 12 gives Yes and No, and 14 gives
     * Yes, No and Cancel. Any other value throws IllegalArgumentException.
     */
    void addButtons(int type) {
        boolean buttonConfig = false;

        if ((type == 1) || (type == 3)) {
            addComponent(buttonPanel, okButton, 0, 0, 1, 1, 0, 0, 42, 0, new Insets(0, 5, 0, 5), GridBagConstraints.NONE,
                GridBagConstraints.CENTER);

            buttonConfig = true;
        }

        if ((type == 2) || (type == 3)) {
            addComponent(buttonPanel, cancelButton, 1, 0, 1, 1, 0, 0, 20, 0, new Insets(0, 5, 0, 5), GridBagConstraints.NONE,
                GridBagConstraints.CENTER);

            buttonConfig = true;
        }

        if ((type == 12) || (type == 14)) {
            addComponent(buttonPanel, yesButton, 0, 0, 1, 1, 0, 0, 35, 0, new Insets(0, 5, 0, 5), GridBagConstraints.NONE,
                GridBagConstraints.CENTER);
            addComponent(buttonPanel, noButton, 1, 0, 1, 1, 0, 0, 42, 0, new Insets(0, 5, 0, 5), GridBagConstraints.NONE,
                GridBagConstraints.CENTER);

            buttonConfig = true;

            if (type == 14) {
                addComponent(buttonPanel, cancelButton, 2, 0, 1, 1, 0, 0, 20, 0, new Insets(0, 5, 0, 5), GridBagConstraints.NONE,
                    GridBagConstraints.CENTER);
            }
        }

        if (buttonConfig) {
            return;
        }

        throw new IllegalArgumentException("Invalid Message Box Style: " + type);
    }

    public void setMessage(String message) {
        // Messages are compared ignoring case, so a message that differs only in letter case is
        // not applied. The first call always applies because the constructor never stores message.
        if ((this.message == null) || !this.message.equalsIgnoreCase(message)) {
            this.message = message;
            messageArea.setText(message);
            this.invalidate();
        }
    }

    public void windowOpened(WindowEvent e) {
        // The panel takes the dialog background only once the window opens.
        buttonPanel.setBackground(this.getBackground());
    }

    /**
     * Component that measures and paints the message. size holds the measured box, and dirty says
     * it must be measured again.
     */
    class MessageArea extends java.awt.Component {
        boolean dirty = true;

        TextBuffer textLayout;

        Bounds size;

        MessageArea(String message) {
            textLayout = new TextBuffer(message);
        }

        /**
         * Recomputes size only when it is missing or the text has changed. It does this with a
         * measuring pass over a 400 by 14 box, after which the width is raised to at least 216.
         */
        void paintIfDirty(Graphics g) {
            if ((size != null) && !dirty) {
                return;
            }

            if (size == null) {
                size = new Bounds();
            }

            dirty = false;

            size.set(0, 0, 400, 14);
            drawText(g, true);

            if (size.right < 216) {
                size.right = 216;
            }
        }

        void drawText(Graphics g, boolean forMeasureOnly) {
            /* make sure we have the adapter lock before drawing */
            adapter.getLock();

            // The lock is released in finally even if drawing throws. adapter must be a
            // com.f1j.awt.Adapter for the cast.
            try {
                // With no Graphics given, the component's own Graphics is fetched and the last
                // argument is true.
                Canvas dc = ((Adapter) adapter).getDC(this, (g == null ? this.getGraphics() : g), g == null);

                if (dc != null) {
                    dc.setFont(getMessageFont());

                    int flags = 290;

                    // Extra flag bits are added when measuring or when drawing without a caller
                    // Graphics.
                    if (g == null || forMeasureOnly) {
                        flags |= 0x200 | 0x800;
                    }

                    dc.drawText(textLayout, size, flags);
                    dc.release();
                }
            } finally {
                adapter.releaseLock();
            }
        }

        public Dimension getPreferredSize() {
            // Measuring with no Graphics lets layout size the component before it is ever painted.
            paintIfDirty(null);

            return (new Dimension(size.right, size.bottom));
        }

        public void paint(Graphics g) {
            // Measures first if the text has changed, then draws for real.
            paintIfDirty(g);
            drawText(g, false);
        }

        public void setText(String txt) {
            // Marking the area dirty makes the next paint or size query measure again.
            dirty = true;
            textLayout.setText(txt);
            repaint();
        }
    }
}
