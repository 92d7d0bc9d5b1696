/*
 * These tests check that a numeric field accepts only numbers inside its bounds and refuses typed
 * letters. They also check that a rotation field's up button stops at the upper bound while still
 * notifying listeners on every press.
 */
package com.menu.swing.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elrevia.util.Group;
import com.elrevia.util.Setup;

import java.awt.event.ActionEvent;

import org.junit.jupiter.api.Test;

class FieldsTest {

    @Test
    void numericFieldTakesOnlyNumbersInItsRange() throws Throwable {
        // Each test calls this itself before building a field, so neither test relies on the other
        // running first.
        Setup.initialize();
        NumericField field = new NumericField(new Group(), 0, 100);
        field.setText("12.5");
        assertEquals(12.5, field.getValue());
        // 101 is just past the bound of 100, so reading it fails, as reading empty text does.
        field.setText("101");
        assertThrows(InvalidValueException.class, field::getValue);
        field.setText("");
        assertThrows(InvalidValueException.class, field::getValue);
        // Typing a letter is refused: the text stays as it was.
        field.setText("7");
        field.replaceSelection("x");
        assertEquals("7", field.getText());
    }

    @Test
    void rotationFieldStepsWithinItsRange() throws Throwable {
        Setup.initialize();
        RotationField field = new RotationField(new Group(), 0, -90, 90, 45);
        StringBuilder heard = new StringBuilder();
        field.addActionListener(e -> heard.append('*'));
        // The up button is reached as the first child of the field's second child.
        java.awt.Component up = ((java.awt.Container) field.getComponent(1)).getComponent(0);
        for (int i = 0; i < 3; i++)
            field.actionPerformed(new ActionEvent(up, ActionEvent.ACTION_PERFORMED, null));
        // Three presses from 0 reach 90 and then stay there, yet the listener is told of all
        // three.
        assertEquals(90.0, field.getValue());
        assertEquals("***", heard.toString());
    }
}
