/*
 * Defines two add-in functions by subclassing Func. It checks that formulas call them and that
 * they are recomputed after their inputs change. It also checks that a formula naming a class that
 * is not an add-in does not initialise that class. The add-ins register themselves when
 * constructed, so both are constructed before any formula names them.
 */
package com.f1j.addin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.f1j.swing.JBook;
import org.junit.jupiter.api.Test;

class AddinFunctionTest {

    // An add-in as a program writes one: constructing it registers it under its name.
    static class Hypot extends Func {
        Hypot() {
            super("HYPOT", 2, 2);
        }

        protected void evaluate(FuncContext context) throws Throwable {
            if (!context.getArgument(0).isNumber() || !context.getArgument(1).isNumber()) {
                // A non-numeric argument gives the invalid-value error instead of a number.
                context.setReturnValue(Value.eValueInvalidValue);
                return;
            }
            double x = context.getArgument(0).getNumber();
            double y = context.getArgument(1).getNumber();
            // For example 3 and 4 give sqrt(9 + 16) = 5.
            context.setReturnValue(Math.sqrt(x * x + y * y));
        }
    }

    static class Greet extends Func {
        Greet() {
            super("GREET", 1, 1);
        }

        protected void evaluate(FuncContext context) throws Throwable {
            context.setReturnValue("Hello " + context.getArgument(0).getText());
        }
    }

    @Test
    void registeredFunctionsAnswerFormulas() throws Exception {
        new Hypot();
        new Greet();
        JBook book = new JBook();
        book.setNumber(0, 0, 3);
        book.setNumber(0, 1, 4);
        book.setFormula(1, 0, "HYPOT(A1,B1)");
        assertEquals(5.0, book.getNumber(1, 0));
        book.setText(2, 0, "Bob");
        book.setFormula(3, 0, "GREET(A3)");
        assertEquals("Hello Bob", book.getText(3, 0));
        book.setNumber(0, 0, 6);
        book.setNumber(0, 1, 8);
        // recalc recomputes HYPOT from 6 and 8: sqrt(36 + 64) = 10.
        book.recalc();
        assertEquals(10.0, book.getNumber(1, 0));
    }

    static boolean notAnAddinInitialized;

    @Test
    void formulaNamingAClassLoadsOnlyAddins() throws Exception {
        JBook book = new JBook();
        book.setFormula(0, 0, "com.f1j.addin.NotAnAddin(1)");
        // NotAnAddin's static initializer would set the flag, so it stays false only if the
        // formula never initialised the class.
        assertFalse(notAnAddinInitialized);
    }
}

// A class on the class path that is not an add-in: a formula naming it must not initialise it.
class NotAnAddin {
    static {
        AddinFunctionTest.notAnAddinInitialized = true;
    }
}
