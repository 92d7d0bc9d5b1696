/*
 * Tests database rows against one criterion. setCriterion turns the criterion into an operator
 * index and a comparison value, splitting text like "<=5" into an operator and a parsed remainder.
 * matches reads the row's cell in criteriaCol, requires the same nonzero type, and compares it
 * with the criterion. For operator 6, matches instead evaluates a formula for each row. A logical
 * result decides the match directly, while a number or text result is installed as the criterion
 * for that row only and the formula is restored afterwards.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.Operand;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetView;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;
import com.elrevia.util.TextCursor;

final class CriteriaMatcher
{
    TextCursor                operatorParser;
    /**
     * Stays -1 until setCriterion runs; 0 to 5 index the operators table, and 6 marks a formula
     * criterion held in formula.
     */
    short                     operator     = -1;
    short                     criteriaCol;
    ValueComparator           criterion    = new ValueComparator();
    FormatSample              scratch      = new FormatSample();
    SheetView                 formula;
    /**
     * These hold the formula criterion while matches replaces it with the formula's result for a
     * single row.
     */
    SheetView                 savedFormula;
    short                     savedOperator;

    /**
     * Order matters: the two-character operators come first, so "<=5" matches "<=" rather than
     * stopping at "<".
     */
    static final String[] operators = new String[] { "<=", ">=", "<>", "<", "=", ">" };

    CriteriaMatcher(Group symbolTable)
    {
        operatorParser = new TextCursor(symbolTable);
        formula = savedFormula = null;
        savedOperator = 0;
    }
    
    void reset()
    {
        operator = -1;
        criterion.clear();
        operatorParser.clear();
        formula = null;
    }

    void setCriterion(SheetImpl criteriaSheet, FormatSample begin, short endCol)
    {
        // Defaults to equality and clears formula. A number criterion keeps this operator and is
        // copied as it is.
        operator = 4; // '='
        criteriaCol = endCol;
        formula = null;

        if (begin.type == 1)
        {
            FormatSample target = criterion;
            double number = begin.number;
            target.type = 1;
            target.number = number;
            return;
        }

        operatorParser.useBuffer(begin.text);

        /*
         * The string might start with an operator.
         */
        for (short idx = 0; idx < operators.length; idx++)
        {
            // The first match wins and sets operator to its index; if none matches, the operator
            // stays 4.
            if (operatorParser.matchWord(operators[idx]))
            {
                operator = idx;
                break;
            }
        }

        /*
         * Turn the rest of the string into a value using the parser we have set
         * up.
         */
        if (criterion.parseText(criteriaSheet.book.getGroup(), operatorParser, null) == false)
        {
            /*
             * Otherwise, turn the whole criterion into a text value.
             */
            criterion.setText(operatorParser.toString());
        }
    }

    boolean matches(short row, short col, SheetImpl dbSheet)
    {
        /*
         * Evaluate a formula criterion for the current row.
         */
        if (operator == 6)
        {
            // Evaluates formula for this row. A logical result decides the match directly, and a
            // result that is neither a number nor text fails.
            Operand result = dbSheet.book.calcEngine().evaluate(formula, dbSheet, row, col, true);

            if (result.isLogical()) { return result.isTrue(); }
            if ((result.isNumber() || result.isText()) == false) { return false; }

            /*
             * Install the current value as criterion.
             */
            criterion.assignFrom((FormatSample)result);
            savedFormula = formula;
            savedOperator = operator;
            // setCriterion overwrites operator and formula, which is why both are saved first and
            // restored after the comparison.
            setCriterion(dbSheet, criterion, criteriaCol);
        }

        FormatSample sample = dbSheet.getCell(row, criteriaCol);
        boolean out;

        // Every exit after the swap restores the saved formula; otherwise the next row would be
        // tested against this row's value.
        if (sample == null) { restoreFormula(); return false; }

        /*
         * To match, types must be equal.
         */
        if (sample.type != 0 && (short)sample.type == (short)((FormatSample)criterion).type)
        {
            // The result is the criterion compared with the cell. Operator 0 accepts result >= 0,
            // operator 3 accepts result > 0, and the default branch covers operator 5.
            int result = criterion.compareTo((Object)sample);

            switch (operator)
            {
                case 0:
                    out = result >= 0;
                    break;
                case 1:
                    out = result <= 0;
                    break;
                case 2:
                    out = result != 0;
                    break;
                case 3:
                    out = result > 0;
                    break;
                case 4:
                case 6:
                    out = result == 0;
                    break;
                default:
                    out = result < 0;
                    break;
            }

            if (savedFormula != null)
            {
                formula = savedFormula;
                operator = savedOperator;
                savedFormula = null;
            }
            return out;
        }
        else
        {
            restoreFormula();
            return false;
        }
    }

    private void restoreFormula()
    {
        if (savedFormula != null)
        {
            formula = savedFormula;
            operator = savedOperator;
            savedFormula = null;
        }
    }
}
