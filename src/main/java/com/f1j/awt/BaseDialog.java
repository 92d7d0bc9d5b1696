/*
 * Modal AWT dialog base that places components with one shared GridBagLayout, wires them to its
 * own key and action listeners, and records how it was closed. Subclasses add controls with
 * addComponent and then call show(), which packs, positions and blocks until dispose(). OK,
 * Cancel, Yes and No all dispose the dialog. cancel, yes and no also set a flag that the caller
 * reads afterwards through isCancelled, isYesChosen and isNoChosen, so OK is the case where all
 * three stay false.
 */
package com.f1j.awt;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class BaseDialog extends Dialog implements KeyListener, WindowListener, ActionListener, FocusListener {
    /**
     * positionDialog reads this component's size and on-screen location, so the parent must be
     * showing when show() runs.
     */
    protected transient java.awt.Component parent;

    protected transient java.awt.Button okButton;

    protected transient java.awt.Button cancelButton;

    protected transient java.awt.Button yesButton;

    protected transient java.awt.Button noButton;

    /**
     * One layout and one constraints object serve every addComponent call, including calls aimed
     * at other containers.
     */
    transient GridBagLayout layout;

    transient GridBagConstraints constraints;

    /**
     * Set by cancel() and, like yesChosen and noChosen, never cleared afterwards.
     */
    transient boolean cancelled;

    transient boolean yesChosen;

    transient boolean noChosen;

    public BaseDialog(Frame parent) {
        super(parent, true /*modal*/);

        this.parent = parent;
        okButton = new java.awt.Button("OK");
        cancelButton = new java.awt.Button("Cancel");
        yesButton = new java.awt.Button("Yes");
        noButton = new java.awt.Button("No");
        layout = new GridBagLayout();
        constraints = new GridBagConstraints();

        setBackground(Adapter.scControl);

        setFont(new Font("SansSerif", Font.PLAIN, 11));

        this.addWindowListener(this);
        this.addFocusListener(this);
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if (source == okButton) {
            ok();
        } else if (source == cancelButton) {
            cancel();
        } else if (source == yesButton) {
            yes();
        } else if (source == noButton) {
            no();
        }
    }

    protected void cancel() {
        cancelled = true;
        dispose();
    }

    public void focusGained(FocusEvent e) {
    }

    public void focusLost(FocusEvent e) {
    }

    /**
     * Adds 10 pixels on every side, so a platform top inset of 30 becomes 40.
     */
    public Insets getInsets() {
        Insets insets = super.getInsets();
        return (new Insets(insets.top + 10, insets.left + 10, insets.bottom + 10, insets.right + 10));
    }

    protected void addComponent(java.awt.Component comp, int x, int y, int width, int height, int weightx, int weighty, int ipadx, int ipady,
            Insets insets, int fill, int anchor) {
        addComponent(this, comp, x, y, width, height, weightx, weighty, ipadx, ipady, insets, fill, anchor);
    }

    /**
     * Every field of the shared constraints is overwritten on each call.
     * GridBagLayout.setConstraints keeps its own copy, so reusing the object does not disturb
     * components added earlier. A Panel passed as container adopts the shared layout.
     */
    protected void addComponent(Container container, java.awt.Component comp, int x, int y, int width, int height, int weightx, int weighty,
            int ipadx, int ipady, Insets insets, int fill, int anchor) {
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.gridwidth = width;
        constraints.gridheight = height;
        constraints.weightx = weightx;
        constraints.weighty = weighty;
        constraints.ipadx = ipadx;
        constraints.ipady = ipady;
        constraints.insets = insets;
        constraints.fill = fill;
        constraints.anchor = anchor;

        layout.setConstraints(comp, constraints);
        container.setLayout(layout);
        container.add(comp);

        // Labels get no listeners. Every other component sends its keys to keyPressed, and buttons
        // also send their clicks to actionPerformed.
        if (comp instanceof Label) {
            return;
        }
        comp.addKeyListener(this);

        // set background/foreground colors:
        if (comp instanceof TextComponent) {
            comp.setBackground(Adapter.scWindow);
            comp.setForeground(Adapter.scWindowText);
        } else if (comp instanceof java.awt.Button) {
            ((java.awt.Button) comp).addActionListener(this);
        }
    }

    public boolean isCancelled() {
        return (cancelled);
    }

    public boolean isNoChosen() {
        return (noChosen);
    }

    public boolean isYesChosen() {
        return (yesChosen);
    }

    public void keyPressed(KeyEvent e) {
        int code = e.getKeyCode();

        // Escape cancels from any component. Enter acts as the focused Yes, No or Cancel button,
        // and as OK everywhere else.
        if (code == KeyEvent.VK_ESCAPE) {
            cancel();
        } else if (code == KeyEvent.VK_ENTER) {
            Object source = e.getSource();

            if (source == cancelButton) {
                cancel();
            } else if (source == yesButton) {
                yes();
            } else if (source == noButton) {
                no();
            } else {
                ok();
            }
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    protected void no() {
        noChosen = true;
        dispose();
    }

    protected void ok() {
        dispose();
    }

    /**
     * Places the dialog offset from the parent's top-left corner, kept inside the screen
     */
    protected void positionDialog() {
        pack();
        setSize(getPreferredSize());

        Dimension ppSize = this.getToolkit().getScreenSize();
        Dimension dsize = this.getSize();
        Dimension psize = parent.getSize();
        Point pos = parent.getLocationOnScreen();

        // Starts 20% of the parent's size in from its corner, then pulls back to keep a margin of
        // 10% of the screen at the right and bottom. For a parent of 800 by 600 at (100, 50) on a
        // 1280 by 1024 screen, x starts at 260. A 1000-wide dialog fails the check 1280 - 260 -
        // 128 = 892 and moves to x = 152.
        int x = (int) (0.2 * (double) psize.width) + pos.x;
        int y = (int) (0.2 * (double) psize.height) + pos.y;

        int right = (int) (0.1 * (double) ppSize.width);
        int bottom = (int) (0.1 * (double) ppSize.height);

        if (((ppSize.width - x) - right) < dsize.width) {
            x = (ppSize.width - dsize.width) - right;
        }

        if (((ppSize.height - y) - bottom) < dsize.height) {
            y = (ppSize.height - dsize.height) - bottom;
        }

        // Negative positions, which come from a dialog larger than the screen, are clamped to 0.
        setLocation(Math.max(x, 0), Math.max(y, 0));
    }

    /**
     * The modal super.show() blocks until dispose(), so positioning must come first.
     */
    public void show() {
        positionDialog();
        setResizable(false);
        super.show();
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    /**
     * Closing from the title bar counts as Cancel.
     */
    public void windowClosing(WindowEvent e) {
        cancel();
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    protected void yes() {
        yesChosen = true;
        dispose();
    }
}
