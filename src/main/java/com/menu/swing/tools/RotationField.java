/*
 * Builds a spinner: a NumericField in the centre and two stacked arrow buttons on the right, both
 * buttons wired to this panel. An arrow click reads the field, adds or subtracts the step, clamps
 * the result to the range, writes it back and then notifies the registered action listeners. Typed
 * edits and the setters don't notify them.
 */
package com.menu.swing.tools;

import com.elrevia.util.Group;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Numeric field with up and down arrows that step its value by a fixed increment within a range.
 * Each step tells the action listeners.
 */
public class RotationField extends JPanel implements ActionListener {
    public NumericField textField;
    private BasicArrowButton upButton;
    private BasicArrowButton downButton;
    private double minValue;
    private double maxValue;
    private double step;
    private Vector listeners;

    public RotationField(Group group, double value, double minValue, double maxValue, double step) {
        super(new BorderLayout());
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
        // An integer step gives an integer-only field.
        textField = new NumericField(group, step == Math.floor(step), minValue, maxValue);
        upButton = new BasicArrowButton(SwingConstants.NORTH);
        downButton = new BasicArrowButton(SwingConstants.SOUTH);
        upButton.addActionListener(this);
        downButton.addActionListener(this);
        JPanel arrows = new JPanel(new GridLayout(2, 1));
        arrows.add(upButton);
        arrows.add(downButton);
        add(textField, BorderLayout.CENTER);
        add(arrows, BorderLayout.EAST);
        // The starting value goes through the field's own setValue, not through the clamp in
        // actionPerformed.
        setValue(value);
    }

    /**
     * An arrow steps the value, kept inside the range; text that doesn't parse starts from the
     * minimum.
     */
    public void actionPerformed(ActionEvent event) {
        double value;
        try {
            value = getValue();
        } catch (InvalidValueException e) {
            value = minValue;
        }
        // Example with range 0 to 90, step 15 and value 85: up gives 100, which is clamped to 90.
        // Text that fails to parse, with down, gives 0 - 15 = -15, which is clamped to 0.
        value += event.getSource() == upButton ? step : -step;
        setValue(Math.max(minValue, Math.min(maxValue, value)));
        if (listeners != null) {
            // The event's source is this field, not the arrow button, and its command is null.
            ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
            for (int i = 0; i < listeners.size(); i++)
                ((ActionListener)listeners.elementAt(i)).actionPerformed(e);
        }
    }

    public void addActionListener(ActionListener listener) {
        if (listeners == null)
            listeners = new Vector(1);
        listeners.addElement(listener);
    }

    public void removeActionListener(ActionListener listener) {
        if (listeners != null)
            listeners.removeElement(listener);
    }

    /**
     * Throws when the field's text doesn't parse; actionPerformed relies on this to fall back to
     * the minimum.
     */
    public double getValue() throws InvalidValueException {
        return textField.getValue();
    }

    public void setValue(double value) {
        textField.setValue(value);
    }

    public String getValueText() {
        return textField.getText();
    }

    /**
     * Sets the raw text with no range check here and no listener call.
     */
    public void setValueText(String text) {
        textField.setText(text);
    }

    /**
     * Disabling a Swing panel doesn't disable its children, so the field and both arrows are set
     * as well.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textField.setEnabled(enabled);
        upButton.setEnabled(enabled);
        downButton.setEnabled(enabled);
    }
}
