package com.f1j.swing;

import java.awt.BorderLayout;

import javax.swing.JApplet;

/**
 * An applet that holds a JBook filling its content pane. The applet's host calls init, start and
 * stop; subclasses such as the InfoBus book hook them.
 */
public class JBookApplet extends JApplet {
    private JBook jbook;

    public JBookApplet() {
        // Built in the constructor, so getJBook returns it before init runs.
        jbook = new JBook();
        getContentPane().add(jbook, BorderLayout.CENTER);
    }

    public JBook getJBook() {
        return jbook;
    }
}
