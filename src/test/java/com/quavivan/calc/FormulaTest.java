/*
 * Checks formula handling in BookModelImpl with no window. It covers parsing and display,
 * functions, error values, recalculation modes, array formulas, reference changes on insert,
 * delete and copy, and Database extract. Every test starts from book(), which seeds A1:A3 with 2,
 * 3 and 4. eval and evalText write into J10 and read back the number or the shown text, so each
 * call replaces the last.
 */
package com.quavivan.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elrevia.util.F1Exception;
import com.elrevia.util.Setup;
import com.elrevia.util.TextBuffer;
import com.f1j.spreadsheet.BookModelImpl;
import com.f1j.spreadsheet.Constants;
import org.junit.jupiter.api.Test;

class FormulaTest {

    /**
     * Cells are indexed (row, column), so (0,0) is A1 and (2,0) is A3.
     */
    private static BookModelImpl book() throws F1Exception {
        Setup.initialize();
        BookModelImpl book = new BookModelImpl();
        book.setNumber(0, 0, 2);
        book.setNumber(1, 0, 3);
        book.setNumber(2, 0, 4);
        return book;
    }

    private static double eval(BookModelImpl book, String formula) throws F1Exception {
        book.setFormula(9, 9, formula);
        return book.getNumber(9, 9);
    }

    @Test
    void typedFormulaIsParsedShownAndEvaluated() throws Exception {
        BookModelImpl book = book();
        book.setFormula(5, 1, "-(A1+A2)*A3^2/4");
        assertEquals("-(A1+A2)*A3^2/4", book.getFormula(5, 1));
        // With the seeds, -(2+3)*4^2/4 = -5*16/4 = -20.
        assertEquals(-20.0, book.getNumber(5, 1));
        book.setFormula(6, 1, "sum($A$1:A3)");
        // Function names are shown upper-cased, and the sum of 2, 3 and 4 is 9.
        assertEquals("SUM($A$1:A3)", book.getFormula(6, 1));
        assertEquals(9.0, book.getNumber(6, 1));
        assertEquals(1.0, eval(book, "A2>=A1"));
        assertEquals("ab", evalText(book, "\"a\"&\"b\""));
        // The space is the intersection operator, so A1:A3 meets A2 only, giving 3. The inner
        // parentheses make (A1,A3) a union, so the sum is 2+4 = 6.
        assertEquals(3.0, eval(book, "A1:A3 A2"));
        assertEquals(6.0, eval(book, "SUM((A1,A3))"));
        book.setDefinedName("Rate", "$A$1:$A$2");
        // Rate names A1:A2, so the result is (2+3)*2 = 10.
        assertEquals(10.0, eval(book, "SUM(Rate)*2"));
        book.setNumSheets(2);
        book.setSheetName(0, "Main");
        book.setSheetName(1, "Data");
        // This form takes the sheet index first and puts 5 into Data!A1. Data!A1+A1 is then 5+2 =
        // 7, and the 3D sum over Main:Data!A1 adds the same two cells.
        book.setNumber(1, 0, 0, 5);
        book.setFormula(7, 1, "Data!A1+A1");
        assertEquals("Data!A1+A1", book.getFormula(7, 1));
        assertEquals(7.0, book.getNumber(7, 1));
        assertEquals(7.0, eval(book, "SUM(Main:Data!A1)"));
    }

    private static String evalText(BookModelImpl book, String formula) throws F1Exception {
        book.setFormula(9, 9, formula);
        return book.getText(9, 9);
    }

    @Test
    void functionsOfEachGroupEvaluate() throws Exception {
        BookModelImpl book = book();
        assertEquals(2.35, eval(book, "ROUND(2.345,2)"));
        // The STDEV of 2, 3 and 4 is 1. LINEST with only y values pairs them with x = 1, 2, 3, so
        // its first entry, the slope, is 1.
        assertEquals(1.0, eval(book, "STDEV(A1:A3)"));
        assertEquals(0.8413447460685429, eval(book, "NORMSDIST(1)"), 1e-12);
        assertEquals(0.0227501319481792, eval(book, "NORMSDIST(-2)"), 1e-12);
        assertEquals(1.0, eval(book, "INDEX(LINEST(A1:A3),1)"), 1e-12);
        assertEquals(-162.745394882512, eval(book, "PMT(0.1,10,1000)"), 1e-9);
        // MATCH finds 4 at position 3, minus 1 gives 2, and INDEX returns A2 = 3.
        assertEquals(3.0, eval(book, "INDEX(A1:A3,MATCH(4,A1:A3,0)-1)"));
        assertEquals(2020.0, eval(book, "YEAR(DATE(2020,1,31))"));
        // DATE(2020,1,31) is serial 43861. February has no 31st, so EDATE gives its last day,
        // 43861+29 = 43890.
        assertEquals(43890.0, eval(book, "EDATE(DATE(2020,1,31),1)"));
        assertEquals("ell", evalText(book, "MID(\"hello\",2,3)"));
        assertEquals("y", evalText(book, "IF(AND(A1>1,A2>1),\"y\",\"n\")"));
        // FACTDOUBLE(5) is 5*3*1 = 15. The product (3+4i)(1-2i) = 3-6i+4i+8 = 11-2i, and the sum
        // 3+4i + 1-2i + 2 = 6+2i.
        assertEquals(15.0, eval(book, "FACTDOUBLE(5)"));
        assertEquals("11-2i", evalText(book, "IMPRODUCT(\"3+4i\",\"1-2i\")"));
        assertEquals("6+2i", evalText(book, "IMSUM(\"3+4i\",\"1-2i\",2)"));
        book.setText(0, 3, "Key");
        book.setText(1, 3, "x");
        book.setNumber(1, 4, 10);
        book.setText(2, 3, "x");
        book.setNumber(2, 4, 20);
        book.setText(0, 4, "Val");
        book.setText(0, 6, "Key");
        book.setText(1, 6, "x");
        // D1:E3 has the headers Key and Val and the records x/10 and x/20, and G1:G2 asks for Key
        // = x. DSUM adds both values, 30, while DGET over D1:E2 sees one record and returns 10.
        assertEquals(30.0, eval(book, "DSUM(D1:E3,2,G1:G2)"));
        assertEquals(10.0, eval(book, "DGET(D1:E2,2,G1:G2)"));
    }

    @Test
    void equalFractionalValuesHaveNoSpread() throws Exception {
        BookModelImpl book = book();
        // Five equal values must give exactly 0, with no rounding leftover from 0.7.
        assertEquals("0", evalText(book, "STDEV(0.7,0.7,0.7,0.7,0.7)"));
    }

    @Test
    void decliningBalanceEndsAtTheSalvageValue() throws Exception {
        BookModelImpl book = book();
        // The total depreciation over the whole life is the cost minus the salvage, 2400-10 =
        // 2390.
        assertEquals(2390.0, eval(book, "VDB(2400,10,10,0,10)"), 1e-9);
    }

    @Test
    void databaseCriteriaPassOverEmptyText() throws Exception {
        BookModelImpl book = book();
        book.setText(0, 3, "Key");
        book.setText(1, 3, "x");
        book.setFormula(2, 3, "\"\"");
        book.setText(0, 6, "Key");
        book.setText(1, 6, "x");
        // D3 holds empty text from a formula, so only D2 matches x.
        assertEquals(1.0, eval(book, "DCOUNTA(D1:D3,1,G1:G2)"));
    }

    @Test
    void errorsAreValuesAndBadTextIsRefused() throws Exception {
        BookModelImpl book = book();
        book.setFormula(5, 1, "A1/0");
        // An error result is reported as the negated eTypeError. The ERROR.TYPE codes used here
        // are 2 #DIV/0!, 3 #VALUE!, 4 #REF! and 7 #N/A.
        assertEquals(-Constants.eTypeError, book.getType(5, 1));
        assertEquals(2.0, eval(book, "ERROR.TYPE(B6)"));
        assertEquals(1.0, eval(book, "ISERROR(\"a\"+1)"));
        assertEquals(4.0, eval(book, "ERROR.TYPE(INDIRECT(\"no such\"))"));
        assertEquals(3.0, eval(book, "ERROR.TYPE(VLOOKUP(1,5,1))"));
        assertEquals(3.0, eval(book, "ERROR.TYPE(MID(\"abc\",2,-1))"));
        book.setFormula(6, 1, "Unknown+1");
        assertEquals(-Constants.eTypeError, book.getType(6, 1));
        // An unknown name still stores a formula whose value is an error, but unparsable text such
        // as "1+" throws.
        assertThrows(F1Exception.class, () -> book.setFormula(7, 1, "1+"));
    }

    @Test
    void recalculationAutomaticManualAndIterative() throws Exception {
        BookModelImpl book = book();
        book.setFormula(5, 1, "A1*10");
        book.setNumber(0, 0, 4);
        assertEquals(40.0, book.getNumber(5, 1));
        book.setAutoRecalc(false);
        book.setNumber(0, 0, 5);
        // With automatic recalculation off, B6 stays at 40 until recalc gives 50.
        assertEquals(40.0, book.getNumber(5, 1));
        book.recalc();
        assertEquals(50.0, book.getNumber(5, 1));
        book.setAutoRecalc(true);
        // a formula brought back by a rollback still follows its inputs
        book.transactStart();
        book.setNumber(5, 1, 7);
        // The rollback restores B6's formula, which then gives 6*10 = 60.
        book.transactRollback();
        book.setNumber(0, 0, 6);
        assertEquals(60.0, book.getNumber(5, 1));
        book.setFormula(6, 0, "B7/2+1");
        book.setFormula(6, 1, "A7");
        // without iteration each recalculation goes once around the circle
        double once = book.getNumber(6, 0);
        // A7 = B7/2+1 and B7 = A7 form a circle, so one recalc applies the step once. Iterating
        // until the change falls under 0.0001 or 100 passes nears the fixed point of x = x/2+1,
        // which is 2.
        book.recalc();
        assertEquals(once / 2 + 1, book.getNumber(6, 0));
        book.setIterationEnabled(true);
        book.setIterationMax(100);
        book.setIterationMaxChange(0.0001);
        book.recalc();
        assertEquals(2.0, book.getNumber(6, 0), 0.001);
    }

    @Test
    void arrayFormulaFillsItsRange() throws Exception {
        BookModelImpl book = book();
        // as the editor enters a formula over the selection with Ctrl+Shift+Enter
        book.getEditor().applyFormatRange(null, 0, 1, 3, 2, new TextBuffer("=A1:A3*{1,2}"));
        assertEquals("{=A1:A3*{1,2}}", book.getEntry(2, 2));
        assertEquals(3.0, book.getNumber(1, 1));
        assertEquals(8.0, book.getNumber(2, 2));
        assertEquals(-Constants.eTypeError, book.getType(3, 1));
        book.setNumber(1, 0, 5);
        assertEquals(10.0, book.getNumber(1, 2));
        // TRANSPOSE over A6:B6 puts A2, now 5, into B6.
        book.getEditor().applyFormatRange(null, 5, 0, 5, 1, new TextBuffer("=TRANSPOSE(A1:A2)"));
        assertEquals(5.0, book.getNumber(5, 1));
    }

    @Test
    void insertAndDeleteFixUpReferences() throws Exception {
        BookModelImpl book = book();
        book.setFormula(4, 1, "SUM(A1:A3)+$A$3");
        // Inserting row 2 moves the formula to B6. A1:A3 stretches to A1:A4, and $A$3 follows its
        // cell to $A$4.
        book.insertRange(1, 0, 1, 3, Constants.eShiftRows);
        assertEquals("SUM(A1:A4)+$A$4", book.getFormula(5, 1));
        book.insertRange(0, 0, 7, 0, Constants.eShiftColumns);
        // The column shift moves A1:A8, the data and the formula, into column B and C, and
        // deleting row 1 moves everything up. That leaves B2 = 3 and B3 = 4, so C5 gives 3+4+4 =
        // 11.
        book.deleteRange(0, 0, 0, 3, Constants.eShiftRows);
        assertEquals("SUM(B1:B3)+$B$3", book.getFormula(4, 2));
        assertEquals(11.0, book.getNumber(4, 2));
        book.setNumSheets(2);
        book.setSheetName(0, "Main");
        book.setSheetName(1, "Data");
        book.setNumber(0, 0, 1, 4);
        book.setFormula(1, 0, 0, "Main!B1*2");
        // Main!B1 = 4 is doubled, and the reference survives the new sheet at index 0. Deleting
        // index 1, now Main, turns the formula into an error.
        book.insertSheets(0, 1);
        assertEquals("Main!B1*2", book.getFormula(2, 0, 0));
        assertEquals(8.0, book.getNumber(2, 0, 0));
        book.deleteSheets(1, 1);
        assertEquals(-Constants.eTypeError, book.getType(1, 0, 0));
    }

    @Test
    void operatorsBindAndCoerceByTheRules() throws Exception {
        BookModelImpl book = book();
        // Unary minus binds tighter than ^, giving (-2)^2 = 4. ^ groups from the left, giving 8^2
        // = 64. The last line works out as 1+0.5*2*3*4 = 13.
        assertEquals(4.0, eval(book, "-2^2"));
        assertEquals(64.0, eval(book, "2^3^2"));
        assertEquals(13.0, eval(book, "1+50%*2*3*2^2"));
        book.setText(3, 0, "7");
        // Arithmetic converts the text "7", giving 14, but SUM skips it through a reference,
        // giving 1. Numbers sort below text, text compares without regard to case, and a number
        // never equals its text.
        assertEquals(14.0, eval(book, "A4*2"));
        assertEquals(1.0, eval(book, "SUM(A4,1)"));
        assertEquals(0.0, eval(book, "2>\"10\""));
        assertEquals(1.0, eval(book, "\"a\"<\"B\""));
        assertEquals(0.0, eval(book, "3=\"3\""));
    }

    @Test
    void errorsPropagateFromTheLeftAndSkipUntakenBranches() throws Exception {
        BookModelImpl book = book();
        // The left error wins, 2 for #DIV/0! and then 7 for #N/A. IF with a true test ignores the
        // error in its other branch.
        assertEquals(2.0, eval(book, "ERROR.TYPE(1/0+NA())"));
        assertEquals(7.0, eval(book, "ERROR.TYPE(NA()+1/0)"));
        book.setFormula(3, 0, "1/0");
        assertEquals(2.0, eval(book, "ERROR.TYPE(SUM(A1:A4))"));
        assertEquals(2.0, eval(book, "IF(1,2,1/0)"));
        book.setFormula(3, 0, "A1*2");
        book.setFormula(4, 0, "SUBTOTAL(9,A1:A4)");
        // A4 = 4 and A5 is a SUBTOTAL worth 13. The outer SUBTOTAL skips A5, giving 2+3+4+4 = 13
        // rather than 26.
        assertEquals(13.0, eval(book, "SUBTOTAL(9,A1:A5)"));
    }

    @Test
    void copiedReferencesMoveOnlyTheirRelativeParts() throws Exception {
        BookModelImpl book = book();
        book.setFormula(5, 2, "$A1+A$1+A1");
        // Copying C6 to D7 moves one row down and one column right. Only the parts without $
        // shift, and the value is A2 = 3 plus two empty cells.
        book.copyRange(6, 3, 6, 3, book, 5, 2, 5, 2);
        assertEquals("$A2+B$1+B2", book.getFormula(6, 3));
        assertEquals(3.0, book.getNumber(6, 3));
    }

    @Test
    void wildcardStarAlsoStandsForNoCharacters() throws Exception {
        BookModelImpl book = book();
        book.setText(0, 1, "xy");
        book.setText(1, 1, "ab");
        book.setText(2, 1, "acb");
        // "ab" in B2 matches first, with the star standing for no characters.
        assertEquals(2.0, eval(book, "MATCH(\"a*b\",B1:B3,0)"));
    }

    @Test
    void tenDigitBinaryMinimumIsNegative() throws Exception {
        BookModelImpl book = book();
        // the conversion's own name is hidden in this build, so the test gives it one as an add-in would
        FormulaFunction function = new AnalysisFunction((byte) 0, "BinValueT", 255, 1, 1);
        function.setArgumentType(1, (short) 32);
        function.flags = 4128;
        // The top of ten bits acts as the sign, so 1000000000 is -512 and 1111111111 is -1,
        // whether given as a number or as text.
        assertEquals(-512.0, eval(book, "BinValueT(1000000000)"));
        assertEquals(-512.0, eval(book, "BinValueT(\"1000000000\")"));
        assertEquals(-1.0, eval(book, "BinValueT(1111111111)"));
    }

    @Test
    void multinomialTakesZeroTerms() throws Exception {
        BookModelImpl book = book();
        // MULTINOMIAL(2,0,1) = 3!/(2!*0!*1!) = 3, and 0!/0! = 1.
        assertEquals(3.0, eval(book, "MULTINOMIAL(2,0,1)"), 1e-9);
        assertEquals(1.0, eval(book, "MULTINOMIAL(0)"), 1e-9);
    }

    @Test
    void extractRefusesMoreMatchesThanItsRangeHolds() throws Exception {
        BookModelImpl book = book();
        book.setText(0, 3, "Key");
        book.setText(1, 3, "x");
        book.setText(2, 3, "x");
        book.setText(3, 3, "x");
        book.setText(0, 5, "Key");
        book.setText(1, 5, "x");
        book.setText(0, 7, "Key");
        com.f1j.spreadsheet.Sheet sheet = book.getBook().getSheet(0);
        Database database = new Database();
        // Three records match Key = x. H1:H3 holds only two rows below its header, so extract
        // throws 28, while H1:H4 fits all three.
        database.setDatabase(sheet, "D1:D4");
        database.setCriteria(sheet, "F1:F2");
        database.setExtract(sheet, "H1:H3");
        F1Exception full = assertThrows(F1Exception.class, database::extract);
        assertEquals(28, full.getError());
        database.setExtract(sheet, "H1:H4");
        database.extract();
        assertEquals(3, database.getCountLastRowsSelected());
        assertEquals("x", book.getText(3, 7));
    }
}
