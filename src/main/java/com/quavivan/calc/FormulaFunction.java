/*
 * Keeps a registry of formula functions: each constructor call records a function's name, resource
 * id, numeric code and argument limits, links it into a list ordered by first letter and, unless
 * it is a code-255 entry other than "*", stores it in functionTable at its code. The static block
 * registers the built-in set, and entries with a nonzero addinId are placeholders: getFunction and
 * evaluate load a class from addinClassNames and count the load as done only if that class's
 * construction put a different object in the same table slot. Name lookup goes through
 * findFunction against a prebuilt FunctionNameIndex, while findAddinFunction loads a class named
 * by the text and rebuilds that index when registrationCount has moved past its buildEpoch.
 * formatFormula turns argument text buffers back into a call expression, and the argument-type
 * helpers pack a two-bit class per argument into argTypes. Every registration runs under the lock
 * of the shared Registry.
 */
package com.quavivan.calc;

import com.f1j.spreadsheet.AddinHelper;
import com.elrevia.util.CharBuffer;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;
import com.elrevia.util.Mapper;
import com.elrevia.util.Obj;
import com.elrevia.util.SortTable;
import com.elrevia.util.SortTableBase;
import com.elrevia.util.TextBuffer;

public class FormulaFunction extends Base {
    /**
     * Index of this entry in functionTable; code 255 is shared by the "*" entry and by every macro
     * entry, and only "*" gets the table slot.
     */
    public short functionCode;
    /**
     * Indexed by function code and holding the latest registration for each code; init swaps in a
     * larger array when it meets a code past the end.
     */
    public static FormulaFunction[] functionTable;
    /**
     * Fewest arguments; the one-argument evaluate uses it as the operand count, and the
     * four-argument constructor sets maxArgs to the same value.
     */
    public byte minArgs;
    /**
     * Written by formatFormula unless a localized resource name applies, and the key for the
     * first-letter ordering of the registry lists.
     */
    char[] nameChars;
    /**
     * Resource id for a localized name; a negative value makes formatFormula write nameChars
     * instead.
     */
    int nameId;
    /**
     * Link to the next entry in whichever Registry list init placed this one on.
     */
    FormulaFunction next;
    /**
     * Set true by the five-argument constructor and false by the four-argument one; the copy
     * constructor carries it over.
     */
    boolean isAddin;
    /**
     * Reported as the value-1 bit of getOptionFlags. init clears it, so it has to be set after
     * construction, as the static block does.
     */
    boolean isVolatile;
    /**
     * True after every constructor except the copy constructor, which leaves it false.
     */
    boolean isBuiltin;
    /**
     * Copied by the copy constructor; no other code here assigns it.
     */
    byte valueClass;
    /**
     * Nonzero marks a placeholder; the value indexes addinClassNames, and loadAddin resets it to 0
     * after any attempt that leaves this entry in the table.
     */
    byte addinId;
    /**
     * Most arguments accepted; 30 for the open-ended functions registered below.
     */
    byte maxArgs;
    // Two bits per argument, for the first eight arguments
    short argTypes;
    /**
     * Stays 0 unless setReturnValueClass stores 32 or setReturnArrayClass stores 96.
     */
    byte returnClass;
    /**
     * Read back by getFlags; the static block assigns it directly and nothing else in this class
     * interprets it.
     */
    int flags;
    /**
     * Read back by getExtraFlags; assigned directly in the static block like flags.
     */
    int extraFlags;
    /**
     * Holds both list heads and is also the monitor init synchronizes on while it edits the lists,
     * functionTable and registrationCount.
     */
    static Registry registry;
    /**
     * Counts every init call, macro entries and empty names included; findAddinFunction compares a
     * name index's buildEpoch with it to decide whether to rebuild.
     */
    static int registrationCount;
    /**
     * Indexed by addinId; slot 0 is null because addinId 0 means there is nothing to load.
     * Declared before the static block, so it is set before any registration there.
     */
    static String[] addinClassNames = { null, Mapper.m_strMap[5], Mapper.m_strMap[6], Mapper.m_strMap[7], Mapper.m_strMap[8] };
    static AddinHelper addinHelper = null;
    static String addinLoaderClassName = "com.f1j.wfc.WFCAddinLoader";

    static {
        // Created before the first registration because init synchronizes on it; with a null
        // registry the first constructor call would throw.
        registry = new Registry();
        // 368 slots cover the highest code registered below (367), so the block never takes init's
        // growth path.
        functionTable = new FormulaFunction[368];
        // Four-argument form: name, nameId, code, then one count used for both minArgs and
        // maxArgs.
        new FormulaFunction("FALSE", 71, 35, 0);
        new FormulaFunction("NA", 144, 10, 0);
        // isVolatile is set after the constructor returns because init resets it to false.
        new FormulaFunction("NOW", 151, 74, 0).isVolatile = true;
        new FormulaFunction("PI", 161, 19, 0);
        new FormulaFunction("RAND", 172, 63, 0).isVolatile = true;
        new FormulaFunction("TODAY", 223, 221, 0).isVolatile = true;
        new FormulaFunction("TRUE", 228, 34, 0);
        new FormulaFunction("ABS", 0, 24, 1);
        new FormulaFunction("ACOS", 1, 99, 1);
        new FormulaFunction("ACOSH", 2, 233, 1);
        new FormulaFunction("ASIN", 7, 98, 1);
        new FormulaFunction("ASINH", 8, 232, 1);
        new FormulaFunction("ATAN", 9, 18, 1);
        new FormulaFunction("ATANH", 11, 234, 1);
        new FormulaFunction("CHAR", 21, 111, 1);
        new FormulaFunction("CLEAN", 26, 162, 1);
        new FormulaFunction("CODE", 27, 121, 1);
        new FormulaFunction("COS", 34, 16, 1);
        new FormulaFunction("COSH", 35, 230, 1);
        new FormulaFunction("DATEVALUE", 44, 140, 1);
        new FormulaFunction("DAY", 46, 67, 1);
        new FormulaFunction("EVEN", 66, 279, 1);
        new FormulaFunction("EXP", 68, 21, 1);
        new FormulaFunction("FACT", 70, 184, 1);
        new FormulaFunction("HOUR", 92, 71, 1);
        new FormulaFunction("INT", 99, 25, 1);
        new FormulaFunction("ISBLANK", 103, 129, 1);
        new FormulaFunction("ISERR", 104, 126, 1);
        new FormulaFunction("ISERROR", 105, 3, 1);
        new FormulaFunction("ISLOGICAL", 106, 198, 1);
        new FormulaFunction("ISNONTEXT", 108, 190, 1);
        new FormulaFunction("ISNUMBER", 109, 128, 1);
        new FormulaFunction("ISTEXT", 111, 127, 1);
        new FormulaFunction("LEN", 116, 32, 1);
        new FormulaFunction("LN", 119, 22, 1);
        new FormulaFunction("LOG10", 121, 23, 1);
        new FormulaFunction("LOWER", 126, 112, 1);
        new FormulaFunction("MINUTE", 136, 72, 1);
        new FormulaFunction("MONTH", 142, 68, 1);
        new FormulaFunction("NOT", 150, 38, 1);
        new FormulaFunction("ODD", 154, 298, 1);
        new FormulaFunction("PROPER", 168, 114, 1);
        new FormulaFunction("SECOND", 190, 73, 1);
        new FormulaFunction("SIGN", 191, 26, 1);
        new FormulaFunction("SIN", 192, 15, 1);
        new FormulaFunction("SINH", 193, 229, 1);
        new FormulaFunction("SQRT", 198, 20, 1);
        new FormulaFunction("TAN", 216, 17, 1);
        new FormulaFunction("TANH", 217, 231, 1);
        new FormulaFunction("TIMEVALUE", 221, 141, 1);
        new FormulaFunction("TRIM", 226, 118, 1);
        // withArgValue returns this, so argument classes can be chained onto the new entry.
        new FormulaFunction("TYPE", 231, 86, 1).withArgValue(1);
        new FormulaFunction("UPPER", 232, 113, 1);
        new FormulaFunction("VALUE", 234, 33, 1);
        new FormulaFunction("WEEKDAY", 241, 70, 1, 2);
        new FormulaFunction("YEAR", 243, 69, 1);
        new FormulaFunction("ATAN2", 10, 97, 2);
        new FormulaFunction("CEILING", 19, 288, 2);
        new FormulaFunction("COUNTIF", 39, 346, 2).withArgValue(1);
        new FormulaFunction("EXACT", 67, 117, 2);
        new FormulaFunction("FLOOR", 79, 285, 2);
        new FormulaFunction("MOD", 140, 39, 2);
        new FormulaFunction("REPT", 178, 30, 2);
        new FormulaFunction("ROUND", 182, 27, 2);
        new FormulaFunction("ROUNDDOWN", 183, 213, 2);
        new FormulaFunction("ROUNDUP", 184, 212, 2);
        new FormulaFunction("TEXT", 219, 48, 2);
        new FormulaFunction("DATE", 42, 65, 3);
        new FormulaFunction("MID", 132, 31, 3);
        new FormulaFunction("MIRR", 138, 61, 3).withArgValue(1);
        new FormulaFunction("SLN", 195, 142, 3);
        new FormulaFunction("TIME", 220, 66, 3);
        new FormulaFunction("REPLACE", 176, 119, 4);
        new FormulaFunction("SYD", 214, 143, 4);
        // Held in a local because isVolatile is a plain field and the return-class setters return
        // nothing, so these settings cannot all be chained.
        FormulaFunction function = new FormulaFunction("COLUMNS", 29, 77, 1);
        function.isVolatile = true;
        function.withArgValue(1);
        new FormulaFunction("ERROR.TYPE", 65, 261, 1);
        new FormulaFunction("ISNA", 107, 2, 1);
        new FormulaFunction("ISREF", 110, 105, 1).withArgValue(1);
        new FormulaFunction("N", 143, 131, 1).withArgValue(1);
        function = new FormulaFunction("ROWS", 186, 76, 1);
        function.isVolatile = true;
        function.withArgValue(1);
        new FormulaFunction("T", 215, 130, 1).withArgValue(1);
        // Five-argument form: minArgs 1, maxArgs 30, isAddin true. setAllArgsValue gives every
        // pair the value class, and getArgumentType maps arguments past the eighth onto the eighth
        // pair.
        new FormulaFunction("SUM", 207, 4, 1, 30).setAllArgsValue();
        // flags is assigned directly here; within this class only getFlags reads it.
        new FormulaFunction("CALL", 18, 150, 1, 30).flags = 4096;
        new FormulaFunction("DB", 48, 247, 4, 5);
        new FormulaFunction("DDB", 52, 144, 4, 5);
        new FormulaFunction("DOLLAR", 58, 13, 1, 2);
        new FormulaFunction("USDOLLAR", 233, 204, 1, 2);
        new FormulaFunction("DAYS360", 47, 220, 2, 3);
        new FormulaFunction("FIND", 73, 124, 2, 3);
        new FormulaFunction("FIXED", 78, 14, 1, 3);
        new FormulaFunction("FV", 83, 57, 3, 5);
        new FormulaFunction("IPMT", 101, 167, 4, 6);
        new FormulaFunction("LEFT", 114, 115, 1, 2);
        new FormulaFunction("LOG", 120, 109, 1, 2);
        new FormulaFunction("NPER", 152, 58, 3, 5);
        new FormulaFunction("PMT", 162, 59, 3, 5);
        new FormulaFunction("PPMT", 165, 168, 4, 6);
        new FormulaFunction("PV", 169, 56, 3, 5);
        new FormulaFunction("RATE", 174, 60, 3, 6);
        new FormulaFunction("RIGHT", 179, 116, 1, 2);
        new FormulaFunction("SEARCH", 188, 82, 2, 3);
        new FormulaFunction("SUBSTITUTE", 205, 120, 3, 4);
        // withArgValue(1) then withArgValue(3) sets pairs one and three to 01, giving argTypes 1 |
        // 16 = 17 while pair two stays 0.
        new FormulaFunction("SUMIF", 208, 345, 2, 3).withArgValue(1).withArgValue(3);
        new FormulaFunction("TRUNC", 229, 197, 1, 2);
        new FormulaFunction("VDB", 239, 222, 5, 7);
        new FormulaFunction("HLOOKUP", 91, 101, 3, 4).withArgValue(2);
        new FormulaFunction("VLOOKUP", 240, 102, 3, 4).withArgValue(2);
        new FormulaFunction("ADDRESS", 3, 219, 2, 5);
        new FormulaFunction("CONCATENATE", 31, 336, 2, 30);
        // Every pair starts as value class 01, then setRefArgument(1) rewrites the low pair to 10,
        // turning 0x5555 into 0x5556; setReturnValueClass then stores 32.
        function = new FormulaFunction("CHOOSE", 25, 100, 2, 30);
        function.setAllArgsValue();
        function.setRefArgument(1);
        function.setReturnValueClass();
        new FormulaFunction("COLUMN", 28, 9, 0, 1).withArgValue(1);
        // Pairs two and three become 01, giving argTypes (1 << 2) | (1 << 4) = 20, and returnClass
        // becomes 32.
        new FormulaFunction("IF", 95, 1, 2, 3).withArgValue(2).withArgValue(3).setReturnValueClass();
        new FormulaFunction("INDEX", 96, 29, 2, 4).withArgValue(1);
        function = new FormulaFunction("INDIRECT", 97, 148, 1, 2);
        function.isVolatile = true;
        function.setReturnValueClass();
        new FormulaFunction("LOOKUP", 125, 28, 2, 3).withArgValue(2).withArgValue(3);
        new FormulaFunction("MATCH", 127, 64, 2, 3).withArgValue(2).withArgValue(3);
        function = new FormulaFunction("OFFSET", 155, 78, 3, 5);
        function.isVolatile = true;
        function.withArgValue(1);
        function.setReturnValueClass();
        new FormulaFunction("ROW", 185, 8, 0, 1).withArgValue(1);
        new FormulaFunction("AND", 4, 36, 1, 30).setAllArgsValue();
        new FormulaFunction("OR", 156, 37, 1, 30).setAllArgsValue();
        new FormulaFunction("COUNT", 36, 0, 1, 30).setAllArgsValue();
        new FormulaFunction("COUNTA", 37, 169, 1, 30).setAllArgsValue();
        new FormulaFunction("AVERAGE", 13, 5, 1, 30).setAllArgsValue();
        new FormulaFunction("IRR", 102, 62, 1, 2).withArgValue(1);
        new FormulaFunction("MAX", 128, 7, 1, 30).setAllArgsValue();
        new FormulaFunction("MIN", 134, 6, 1, 30).setAllArgsValue();
        function = new FormulaFunction("NPV", 153, 11, 1, 30);
        function.setAllArgsValue();
        function.setRefArgument(1);
        new FormulaFunction("PRODUCT", 167, 183, 1, 30).setAllArgsValue();
        new FormulaFunction("STDEV", 200, 12, 1, 30).setAllArgsValue();
        new FormulaFunction("STDEVP", 202, 193, 1, 30).setAllArgsValue();
        new FormulaFunction("VAR", 235, 46, 1, 30).setAllArgsValue();
        new FormulaFunction("VARP", 237, 194, 1, 30).setAllArgsValue();
        new FormulaFunction("SUMSQ", 210, 321, 1, 30).setAllArgsValue();
        // addinId 1 makes this a placeholder: the first getFunction or evaluate for code 42 loads
        // addinClassNames[1]. The eleven entries after it share the same setup.
        function = new FormulaFunction("DAVERAGE", 45, 42, 3);
        function.addinId = 1;
        function.setAllArgsValue();
        function.flags = 4128;
        function = new FormulaFunction("DCOUNT", 50, 40, 3);
        function.addinId = 1;
        function.setAllArgsValue();
        function.flags = 4128;
        function = new FormulaFunction("DCOUNTA", 51, 199, 3);
        function.addinId = 1;
        function.setAllArgsValue();
        function.flags = 4128;
        function = new FormulaFunction("DGET", 55, 235, 3);
        function.addinId = 1;
        function.setAllArgsValue();
        function.flags = 4128;
        function = new FormulaFunction("DMAX", 56, 44, 3);
        function.addinId = 1;
        function.setAllArgsValue();
        function.flags = 4128;
        function = new FormulaFunction("DMIN", 57, 43, 3);
        function.addinId = 1;
        function.setAllArgsValue();
        function.flags = 4128;
        function = new FormulaFunction("DPRODUCT", 59, 189, 3);
        function.addinId = 1;
        function.setAllArgsValue();
        function.flags = 4128;
        function = new FormulaFunction("DSTDEV", 60, 45, 3);
        function.addinId = 1;
        function.setAllArgsValue();
        function.flags = 4128;
        function = new FormulaFunction("DSTDEVP", 61, 195, 3);
        function.addinId = 1;
        function.setAllArgsValue();
        function.flags = 4128;
        function = new FormulaFunction("DSUM", 62, 41, 3);
        function.addinId = 1;
        function.setAllArgsValue();
        function.flags = 4128;
        function = new FormulaFunction("DVAR", 63, 47, 3);
        function.addinId = 1;
        function.setAllArgsValue();
        function.flags = 4128;
        function = new FormulaFunction("DVARP", 64, 196, 3);
        function.addinId = 1;
        function.setAllArgsValue();
        function.flags = 4128;
        // addinId 2 entries load addinClassNames[2]; setReturnArrayClass stores 96 in returnClass.
        function = new FormulaFunction("LINEST", 118, 49, 1, 4);
        function.addinId = 2;
        function.setAllArgsValue();
        function.setReturnArrayClass();
        function.flags = 4128;
        function = new FormulaFunction("TREND", 225, 50, 1, 4);
        function.addinId = 2;
        function.setAllArgsValue();
        function.setReturnArrayClass();
        function.flags = 4128;
        function = new FormulaFunction("LOGEST", 122, 51, 1, 4);
        function.addinId = 2;
        function.setAllArgsValue();
        function.setReturnArrayClass();
        function.flags = 4128;
        function = new FormulaFunction("GROWTH", 89, 52, 1, 4);
        function.addinId = 2;
        function.setAllArgsValue();
        function.setReturnArrayClass();
        function.flags = 4128;
        // setAllArgsArray sets argTypes to -1, so every pair reads 11 and getArgumentType returns
        // 96 for any index.
        function = new FormulaFunction("INTERCEPT", 100, 311, 2);
        function.addinId = 2;
        function.setAllArgsArray();
        function.flags = 4128;
        function = new FormulaFunction("SLOPE", 196, 315, 2);
        function.addinId = 2;
        function.setAllArgsArray();
        function.flags = 4128;
        // withArgRef on arguments two and three writes pair value 3 (96 >> 5) there and leaves the
        // first pair 0.
        function = new FormulaFunction("FORECAST", 80, 309, 3);
        function.addinId = 2;
        function.withArgRef(2);
        function.withArgRef(3);
        function.flags = 4128;
        function = new FormulaFunction("STEYX", 204, 314, 2);
        function.addinId = 2;
        function.setAllArgsArray();
        function.flags = 4128;
        function = new FormulaFunction("CORREL", 33, 307, 2);
        function.addinId = 2;
        function.setAllArgsArray();
        function.flags = 4128;
        function = new FormulaFunction("COVAR", 40, 308, 2);
        function.addinId = 2;
        function.setAllArgsArray();
        function.flags = 4128;
        function = new FormulaFunction("PEARSON", 157, 312, 2);
        function.addinId = 2;
        function.setAllArgsArray();
        function.flags = 4128;
        function = new FormulaFunction("RSQ", 187, 313, 2);
        function.addinId = 2;
        function.setAllArgsArray();
        function.flags = 4128;
        function = new FormulaFunction("RANK", 173, 216, 2, 3);
        function.addinId = 2;
        function.withArgValue(2);
        function.flags = 4128;
        function = new FormulaFunction("LARGE", 113, 325, 2);
        function.addinId = 2;
        function.withArgValue(1);
        function.flags = 4128;
        function = new FormulaFunction("SMALL", 197, 326, 2);
        function.addinId = 2;
        function.withArgValue(1);
        function.flags = 4128;
        function = new FormulaFunction("TRIMMEAN", 227, 331, 2);
        function.addinId = 2;
        function.withArgValue(1);
        function.flags = 4128;
        function = new FormulaFunction("PERCENTILE", 158, 328, 2);
        function.addinId = 2;
        function.withArgValue(1);
        function.flags = 4128;
        function = new FormulaFunction("PERCENTRANK", 159, 329, 2, 3);
        function.addinId = 2;
        function.withArgValue(1);
        function.flags = 4128;
        function = new FormulaFunction("QUARTILE", 170, 327, 2);
        function.addinId = 2;
        function.withArgValue(1);
        function.flags = 4128;
        function = new FormulaFunction("PROB", 166, 317, 3, 4);
        function.addinId = 2;
        function.withArgRef(1);
        function.withArgRef(2);
        function.flags = 4128;
        function = new FormulaFunction("FREQUENCY", 81, 252, 2);
        function.addinId = 2;
        function.setAllArgsValue();
        function.setReturnArrayClass();
        function.flags = 4128;
        function = new FormulaFunction("MODE", 141, 330, 1, 30);
        function.addinId = 2;
        function.setAllArgsArray();
        function.flags = 4128;
        function = new FormulaFunction("GEOMEAN", 87, 319, 1, 30);
        function.addinId = 2;
        function.setAllArgsValue();
        function.flags = 4128;
        function = new FormulaFunction("HARMEAN", 90, 320, 1, 30);
        function.addinId = 2;
        function.setAllArgsValue();
        function.flags = 4128;
        function = new FormulaFunction("KURT", 112, 322, 1, 30);
        function.addinId = 2;
        function.setAllArgsValue();
        function.flags = 4128;
        function = new FormulaFunction("SKEW", 194, 323, 1, 30);
        function.addinId = 2;
        function.setAllArgsValue();
        function.flags = 4128;
        function = new FormulaFunction("MEDIAN", 131, 227, 1, 30);
        function.addinId = 2;
        function.setAllArgsValue();
        function.flags = 4128;
        function = new FormulaFunction("MAXA", 129, 362, 1, 30);
        function.addinId = 2;
        function.setAllArgsValue();
        function.flags = 4144;
        function.extraFlags = 16;
        function = new FormulaFunction("MINA", 135, 363, 1, 30);
        function.addinId = 2;
        function.setAllArgsValue();
        function.flags = 4144;
        function.extraFlags = 16;
        function = new FormulaFunction("AVEDEV", 12, 269, 1, 30);
        function.addinId = 2;
        function.setAllArgsValue();
        function.flags = 4128;
        function = new FormulaFunction("DEVSQ", 54, 318, 1, 30);
        function.addinId = 2;
        function.setAllArgsValue();
        function.flags = 4128;
        function = new FormulaFunction("AVERAGEA", 14, 361, 1, 30);
        function.addinId = 2;
        function.setAllArgsValue();
        function.flags = 4144;
        function.extraFlags = 16;
        function = new FormulaFunction("STDEVPA", 203, 364, 1, 30);
        function.addinId = 2;
        function.setAllArgsValue();
        function.flags = 4144;
        function.extraFlags = 16;
        function = new FormulaFunction("STDEVA", 201, 366, 1, 30);
        function.addinId = 2;
        function.setAllArgsValue();
        function.flags = 4144;
        function.extraFlags = 16;
        function = new FormulaFunction("VARPA", 238, 365, 1, 30);
        function.addinId = 2;
        function.setAllArgsValue();
        function.flags = 4144;
        function.extraFlags = 16;
        function = new FormulaFunction("VARA", 236, 367, 1, 30);
        function.addinId = 2;
        function.setAllArgsValue();
        function.flags = 4144;
        function.extraFlags = 16;
        function = new FormulaFunction("TRANSPOSE", 224, 83, 1);
        function.addinId = 2;
        function.withArgRef(1);
        function.setReturnArrayClass();
        function.flags = 4128;
        function = new FormulaFunction("MDETERM", 130, 163, 1);
        function.addinId = 2;
        function.withArgRef(1);
        function.flags = 4128;
        function = new FormulaFunction("MINVERSE", 137, 164, 1);
        function.addinId = 2;
        function.withArgRef(1);
        function.setReturnArrayClass();
        function.flags = 4128;
        function = new FormulaFunction("MMULT", 139, 165, 2);
        function.addinId = 2;
        function.setAllArgsArray();
        function.setReturnArrayClass();
        function.flags = 4128;
        function = new FormulaFunction("SUMXMY2", 213, 303, 2);
        function.addinId = 2;
        function.setAllArgsArray();
        function.flags = 4128;
        function = new FormulaFunction("SUMX2MY2", 211, 304, 2);
        function.addinId = 2;
        function.setAllArgsArray();
        function.flags = 4128;
        function = new FormulaFunction("SUMX2PY2", 212, 305, 2);
        function.addinId = 2;
        function.setAllArgsArray();
        function.flags = 4128;
        // addinId 3 entries set no argument classes, so getArgumentType returns 0 for each of
        // their arguments.
        function = new FormulaFunction("BETADIST", 15, 270, 3, 5);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("BETAINV", 16, 272, 3, 5);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("BINOMDIST", 17, 273, 4);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("CRITBINOM", 41, 278, 3);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("CHIDIST", 22, 274, 2);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("CHIINV", 23, 275, 2);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("EXPONDIST", 69, 280, 3);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("FDIST", 72, 281, 3);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("FINV", 75, 282, 3);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("GAMMADIST", 84, 286, 4);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("GAMMAINV", 85, 287, 3);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("HYPGEOMDIST", 94, 289, 4);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("LOGNORMDIST", 124, 290, 3);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("LOGINV", 123, 291, 3);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("NEGBINOMDIST", 145, 292, 3);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("NORMDIST", 146, 293, 4);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("NORMSDIST", 148, 294, 1);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("NORMINV", 147, 295, 3);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("NORMSINV", 149, 296, 1);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("STANDARDIZE", 199, 297, 3);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("POISSON", 163, 300, 3);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("TDIST", 218, 301, 3);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("TINV", 222, 332, 2);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("WEIBULL", 242, 302, 4);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("FISHER", 76, 283, 1);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("FISHERINV", 77, 284, 1);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("CHITEST", 24, 306, 2);
        function.addinId = 3;
        function.setAllArgsArray();
        function.flags = 4128;
        function = new FormulaFunction("FTEST", 82, 310, 2);
        function.addinId = 3;
        function.setAllArgsArray();
        function.flags = 4128;
        function = new FormulaFunction("TTEST", 230, 316, 4);
        function.addinId = 3;
        function.withArgRef(1);
        function.withArgRef(2);
        function.flags = 4128;
        function = new FormulaFunction("ZTEST", 244, 324, 2, 4);
        function.addinId = 3;
        function.withArgValue(1);
        function.flags = 4128;
        function = new FormulaFunction("GAMMALN", 86, 271, 1);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("COMBIN", 30, 276, 2);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("PERMUT", 160, 299, 2);
        function.addinId = 3;
        function.flags = 4128;
        function = new FormulaFunction("CONFIDENCE", 32, 277, 3);
        function.addinId = 3;
        function.flags = 4128;
        // The "*" entry uses code 255 but init only treats other code-255 names as macros, so this
        // one enters functionTable[255] and the main list; formatFormula gives code 255 a branch
        // that writes no name.
        new FormulaFunction("*", -1, 255, 0, 30);
        // addinId 4 entries load addinClassNames[4] on first use.
        function = new FormulaFunction("POWER", 164, 337, 2);
        function.addinId = 4;
        function.flags = 4128;
        function = new FormulaFunction("RADIANS", 171, 342, 1);
        function.addinId = 4;
        function.flags = 4128;
        function = new FormulaFunction("DEGREES", 53, 343, 1);
        function.addinId = 4;
        function.flags = 4128;
        // SUBTOTAL's code 344 is the one getOptionFlags singles out for its value-4 bit.
        function = new FormulaFunction("SUBTOTAL", 206, 344, 1, 30);
        function.addinId = 4;
        function.setAllArgsValue();
        function.setRefArgument(1);
        function.flags = 4128;
        function = new FormulaFunction("ROMAN", 181, 354, 1, 2);
        function.addinId = 4;
        function.flags = 4128;
        function = new FormulaFunction("GETPIVOTDATA", 88, 358, 2);
        function.addinId = 4;
        function.withArgValue(1);
        function.flags = 12336;
        function.extraFlags = 16;
        function = new FormulaFunction("HYPERLINK", 93, 359, 1, 2);
        function.addinId = 4;
        function.flags = 12336;
        function.extraFlags = 16;
        function = new FormulaFunction("AREAS", 5, 75, 1);
        function.addinId = 4;
        function.withArgValue(1);
        function.flags = 4128;
        function = new FormulaFunction("CELL", 20, 125, 1, 2);
        function.addinId = 4;
        function.withArgValue(2);
        function.flags = 4128;
        function = new FormulaFunction("COUNTBLANK", 38, 347, 1);
        function.addinId = 4;
        function.setAllArgsValue();
        function.flags = 4128;
        function = new FormulaFunction("SUMPRODUCT", 209, 228, 1, 30);
        function.addinId = 4;
        function.setAllArgsArray();
        function.flags = 4096;
        function = new FormulaFunction("INFO", 98, 244, 1);
        function.addinId = 4;
        function.flags = 4128;
        function = new FormulaFunction("REGISTER.ID", 175, 267, 2, 3);
        function.addinId = 4;
        function.flags = 4096;
        function = new FormulaFunction("DATEDIF", 43, 351, 3);
        function.addinId = 4;
        function.flags = 4128;
        function = new FormulaFunction("FINDB", 74, 205, 2, 3);
        function.addinId = 4;
        function.flags = 12288;
        function = new FormulaFunction("SEARCHB", 189, 206, 2, 3);
        function.addinId = 4;
        function.flags = 12288;
        function = new FormulaFunction("REPLACEB", 177, 207, 4);
        function.addinId = 4;
        function.flags = 12288;
        function = new FormulaFunction("LEFTB", 115, 208, 1, 2);
        function.addinId = 4;
        function.flags = 12288;
        function = new FormulaFunction("RIGHTB", 180, 209, 1, 2);
        function.addinId = 4;
        function.flags = 12288;
        function = new FormulaFunction("MIDB", 133, 210, 3);
        function.addinId = 4;
        function.flags = 12288;
        function = new FormulaFunction("LENB", 117, 211, 1);
        function.addinId = 4;
        function.flags = 12288;
        function = new FormulaFunction("ASC", 6, 214, 1);
        function.addinId = 4;
        function.flags = 12288;
        function = new FormulaFunction("DBCS", 49, 215, 1);
        function.addinId = 4;
        function.flags = 12288;
        // Instantiates classes named in Mapper.m_strMap; if one throws, the rest of this block is
        // skipped, so the ones after it are not attempted here.
        try {
            Class.forName(Mapper.m_strMap[32]).newInstance();
            Class.forName(Mapper.m_strMap[33]).newInstance();
            Class.forName(Mapper.m_strMap[34]).newInstance();
            Class.forName(Mapper.m_strMap[54]).newInstance();
        }
        catch (final Throwable t) {
            // The failure is only traced; every registration made above stays in place.
            if (Obj.isTrace()) {
                Obj.trace("Got exception trying to load one of addin classes");
            }
        }
    }
    
    public int getFlags() {
        return this.flags;
    }
    
    public int getExtraFlags() {
        return this.extraFlags;
    }
    
    public short getFunctionCode() {
        return this.functionCode;
    }
    
    /**
     * Returns the entry for code, loading its addin class first if it is a placeholder. Callers
     * pass a non-negative code; only the upper bound is checked, and codes at or past the table
     * length give null.
     */
    public static FormulaFunction getFunction(final int code) {
        FormulaFunction formulaFunction = null;
        if (code < FormulaFunction.functionTable.length) {
            formulaFunction = FormulaFunction.functionTable[code];
            // The slot is re-read because a successful load replaces it. If the load fails,
            // loadAddin has cleared addinId, so the placeholder itself comes back and later calls
            // make no further attempt.
            if (formulaFunction != null && formulaFunction.addinId != 0) {
                formulaFunction.loadAddin(null, 0);
                formulaFunction = FormulaFunction.functionTable[code];
            }
        }
        return formulaFunction;
    }
    
    /**
     * Joins the text of argCount argument buffers ending at top into one call expression in the
     * lowest of them and returns its index. Example: ROUND with buffers "A1" and "2" and
     * listSeparator ',' leaves "ROUND(A1,2)" in parts[first]. With argCount 0, first is top + 1,
     * so the buffer just above the top receives the whole call, such as "NOW()".
     */
    public int formatFormula(final FormulaText formulaText, final int argCount, final int top) {
        final CharBuffer[] parts = formulaText.buffers;
        final int first = top - (argCount - 1);
        final CharBuffer firstPart = parts[first];
        boolean needSeparator = false;
        // Code 255 keeps the first buffer's text as the callee with '(' after it; needSeparator
        // stays false, so the second buffer follows with no separator. Buffers "F", "x", "y" give
        // "F(x,y)".
        if (this.functionCode == 255) {
            firstPart.append3('(');
        }
        else {
            // '(' goes in first and the name is then inserted at offset 0 ahead of it, so the name
            // ends up leading.
            parts[first].insertChar('(', 0);
            final int m_lcidUI = formulaText.settings.m_lcidUI;
            // nameChars is written when the top three bits of m_lcidUI hold 1, 2 or 3, or when
            // nameId is negative; any other value asks the resources for nameId.
            if ((m_lcidUI & 0xE0000000) == 0x20000000 || (m_lcidUI & 0xE0000000) == 0x40000000 || (m_lcidUI & 0xE0000000) == 0x60000000 || 0 != 0 || this.nameId < 0) {
                parts[first].insertChars(this.nameChars, 0, 0, this.nameChars.length);
            }
            else {
                // A localized name the resources lack (their text is hidden) falls back to the
                // function's own name.
                final String localName = formulaText.resources.getPlainText(this.nameId);
                if (localName.length() == 0) {
                    parts[first].insertChars(this.nameChars, 0, 0, this.nameChars.length);
                }
                else {
                    parts[first].insertString(localName, 0);
                }
            }
            // Set only after the name, so the first argument, already inside parts[first], gets no
            // separator ahead of it, while each later argument does.
            needSeparator = true;
        }
        for (int i = 1; i < argCount; ++i) {
            if (needSeparator) {
                parts[first].append3(formulaText.listSeparator);
            }
            needSeparator = true;
            // Later buffers are appended in order, each after a separator when needSeparator is
            // set.
            parts[first].appendBuffer(parts[first + i]);
        }
        parts[first].append3(')');
        // The finished text sits in the slot the first argument occupied.
        return first;
    }
    
    /**
     * Registers nothing: the fields keep their defaults, so nameChars is null and the entry is in
     * neither list nor table.
     */
    FormulaFunction() {
        this.isBuiltin = true;
    }
    
    /**
     * Stores the fields and registers the entry under the Registry lock: first into a list ordered
     * by first letter, then, for non-macro entries, into functionTable at code, replacing whatever
     * held that slot. A later registration with the same code is how an addin class takes over
     * from its placeholder; the earlier entry stays linked on the list.
     */
    private void init(final String name, final int nameId, final boolean isAddin, final int code, final int minArgs, final int maxArgs) {
        this.nameChars = name.toCharArray();
        this.nameId = nameId;
        this.isAddin = isAddin;
        // Cleared here, so callers set volatility after construction.
        this.isVolatile = false;
        this.functionCode = (short)code;
        this.minArgs = (byte)minArgs;
        this.maxArgs = (byte)maxArgs;
        FormulaFunction previous = null;
        // Code-255 names other than "*" go only onto the macro list, which leaves
        // functionTable[255] to "*".
        final boolean isMacro = code == 255 && !name.equals("*");
        synchronized (FormulaFunction.registry) {
            FormulaFunction head = isMacro ? FormulaFunction.registry.macroHead : FormulaFunction.registry.head;
            FormulaFunction current;
            // The list is kept sorted by the first character of the name. A function whose name
            // is empty (no text in this build) cannot be typed or looked up by name, so it stays
            // off the list, and the name tables built from the list never see an empty name.
            if (this.nameChars.length > 0) {
                // Advances past entries whose first letter is lower and stops at the first equal
                // or higher letter, so a new name goes ahead of existing names with the same
                // initial. Inserting "CEILING" into ABS, COS stops at COS and links ABS, CEILING,
                // COS.
                for (current = head; current != null && this.nameChars[0] > current.nameChars[0]; current = current.next) {
                    previous = current;
                }
                // Also taken on an empty list, where head and current are both null and this
                // becomes the only entry.
                if (current == head) {
                    this.next = head;
                    head = this;
                }
                else {
                    this.next = current;
                    previous.next = this;
                }
            }
            if (isMacro) {
                FormulaFunction.registry.macroHead = head;
            }
            else {
                FormulaFunction.registry.head = head;
                // Growth is exact: code 400 on a 368-slot table yields 401 slots, with old entries
                // copied to the same indexes.
                if (code >= FormulaFunction.functionTable.length) {
                    final FormulaFunction[] grown = new FormulaFunction[code + 1];
                    System.arraycopy(FormulaFunction.functionTable, 0, grown, 0, FormulaFunction.functionTable.length);
                    FormulaFunction.functionTable = grown;
                }
                FormulaFunction.functionTable[code] = this;
            }
            ++FormulaFunction.registrationCount;
        }
    }
    
    /**
     * Main constructor; the other public forms delegate here, while the copy constructor calls
     * init itself.
     */
    public FormulaFunction(final String name, final int nameId, final boolean isAddin, final int code, final int minArgs, final int maxArgs) {
        this.isBuiltin = true;
        this.init(name, nameId, isAddin, code, minArgs, maxArgs);
    }
    
    /**
     * Fixed-count form: isAddin false, minArgs and maxArgs both argCount.
     */
    public FormulaFunction(final String name, final int nameId, final int code, final int argCount) {
        this(name, nameId, false, code, argCount, argCount);
    }
    
    /**
     * Ranged form: isAddin true.
     */
    public FormulaFunction(final String name, final int nameId, final int code, final int minArgs, final int maxArgs) {
        this(name, nameId, true, code, minArgs, maxArgs);
    }
    
    /**
     * Registers a fresh copy of the entry now at functionCode, so that slot has to be filled
     * already. The copy takes the name, limits, volatility and argument and return classes but not
     * addinId, flags or extraFlags, and init puts it into functionTable in place of its source, so
     * getFunction stops attempting an addin load for that code.
     */
    public FormulaFunction(final short functionCode) {
        this.isBuiltin = true;
        final FormulaFunction formulaFunction = FormulaFunction.functionTable[functionCode];
        this.init(new String(formulaFunction.nameChars), formulaFunction.nameId, formulaFunction.isAddin, functionCode, formulaFunction.minArgs, formulaFunction.maxArgs);
        this.isVolatile = formulaFunction.isVolatile;
        // init does not read isBuiltin, so this only fixes its final value for copies.
        this.isBuiltin = false;
        this.valueClass = formulaFunction.valueClass;
        this.argTypes = formulaFunction.argTypes;
        this.returnClass = formulaFunction.returnClass;
    }
    
    /**
     * The operand count is minArgs, which suits fixed-count functions. Example: minArgs 3 with
     * top.slot 10 uses slots 8 to 10 and leaves the result at 8; with minArgs 0, firstIndex is
     * top.slot + 1, one slot above the top.
     */
    public void evaluate(final EvalContext evalContext) {
        final int firstIndex = evalContext.top.slot - (this.minArgs - 1);
        this.evaluate(evalContext, evalContext.stack, firstIndex);
        // The slot at firstIndex, now holding the result, becomes the new top.
        evalContext.top = evalContext.stack[firstIndex];
    }
    
    /**
     * Same stack layout with the operand count given by the caller, for variable-count functions.
     */
    public void evaluate(final EvalContext evalContext, final int argCount) {
        final int firstIndex = evalContext.top.slot - (argCount - 1);
        this.evaluate(evalContext, evalContext.stack, firstIndex, argCount);
        evalContext.top = evalContext.stack[firstIndex];
    }
    
    /**
     * In this class evaluation only happens through the replacement an addin registered; a failed
     * load leaves an error in operands[index] instead.
     */
    public void evaluate(final EvalContext evalContext, final Operand[] operands, final int index) {
        if (this.loadAddin(operands, index)) {
            // Dispatch goes to the object now in the slot, which loadAddin has checked differs
            // from this one.
            FormulaFunction.functionTable[this.functionCode].evaluate(evalContext, operands, index);
        }
    }
    
    public void evaluate(final EvalContext evalContext, final Operand[] operands, final int index, final int argCount) {
        if (this.loadAddin(operands, index)) {
            FormulaFunction.functionTable[this.functionCode].evaluate(evalContext, operands, index, argCount);
        }
    }
    
    // Loading the addin class replaces this placeholder in the function table
    boolean loadAddin(final Operand[] operands, final int index) {
        // Returns true only when the class for addinId loads and its construction leaves a
        // different object in this code's slot. Every other outcome, including any Throwable,
        // clears addinId so the load is not retried, and stores error code 8 in operands[index]
        // when operands are given.
        if (this.addinId != 0) {
            final String className = FormulaFunction.addinClassNames[this.addinId];
            try {
                Class.forName(className).newInstance();
                if (FormulaFunction.functionTable[this.functionCode] != this) {
                    return true;
                }
            }
            catch (final Throwable t) {}
        }
        this.addinId = 0;
        if (operands != null) {
            operands[index].setError((short)8);
        }
        return false;
    }
    
    /**
     * Treats the name as a class name, then as a class name followed by a member after the last
     * '.'. For "pkg.Stats.MEAN" the first pass tries class "pkg.Stats.MEAN" and the second
     * "pkg.Stats". Each pass searches the index for the full name and returns the match, or null
     * after both passes.
     */
    public static FormulaFunction findAddinFunction(final FunctionNameIndex functionNameIndex, String name, final Group group) {
        String className = name;
        for (int i = 0; i < 2; ++i) {
            if (i != 0) {
                final int lastIndex = name.lastIndexOf(46);
                // A name without '.' has no second candidate.
                if (lastIndex < 0) {
                    return null;
                }
                className = name.substring(0, lastIndex);
            }
            try {
                // Only a function class is initialised; any other class moves on to the next pass.
                final Class addinClass = Class.forName(className, false, FormulaFunction.class.getClassLoader());
                if (!FormulaFunction.class.isAssignableFrom(addinClass)) {
                    continue;
                }
                // Initialising the class runs its static code, which may register functions and
                // raise registrationCount.
                Class.forName(className);
                // The index is rebuilt only when registrations have happened since it was last
                // built.
                if (functionNameIndex.buildEpoch < FormulaFunction.registrationCount) {
                    functionNameIndex.buildTables(group, false, true);
                }
                final FormulaFunction found = findFunction(functionNameIndex, name, group);
                if (found != null) {
                    return found;
                }
                // Still not found after initialisation: constructing an instance lets its
                // constructor register, and the lookup repeats.
                addinClass.newInstance();
                if (functionNameIndex.buildEpoch < FormulaFunction.registrationCount) {
                    functionNameIndex.buildTables(group, false, true);
                }
                final FormulaFunction loaded;
                if ((loaded = findFunction(functionNameIndex, name, group)) != null) {
                    return loaded;
                }
            }
            catch (final Throwable t) {}
        }
        // Reached when both passes fail; any Throwable above only moves on to the next pass.
        return null;
    }
    
    /**
     * Searches the built index first and falls back to addin loading; an empty name returns null
     * without either.
     */
    public static FormulaFunction lookupFunction(final FunctionNameIndex functionNameIndex, final String name, final Group group) {
        if (name.length() > 0) {
            FormulaFunction formulaFunction;
            if ((formulaFunction = findFunction(functionNameIndex, name, group)) != null) {
                return formulaFunction;
            }
            if ((formulaFunction = findAddinFunction(functionNameIndex, name, group)) != null) {
                return formulaFunction;
            }
        }
        return null;
    }
    
    /**
     * Matches name against the parallel arrays of functionNameIndex: charTable holds names,
     * indexTable the weight each entry is grouped under, entryTable the functions. The first
     * character is compared only by weight under the group's sort table (lcid 0 when there is no
     * group), the rest character by character with areEquivalent.
     */
    public static FormulaFunction findFunction(final FunctionNameIndex functionNameIndex, final String name, final Group group) {
        final int length = name.length();
        final SortTableBase sortTable = SortTable.getSortTable(group, (group == null) ? 0 : group.getLcid());
        if (length > 0) {
            final int parsingWeight = sortTable.getParsingWeight(name.charAt(0));
            for (int i = 0; i < functionNameIndex.charTable.length; ++i) {
                // The scan treats indexTable as ascending: the first entry at or above the weight
                // either starts that weight's group or shows the name is absent.
                if (parsingWeight <= functionNameIndex.indexTable[i]) {
                    // Entries are grouped by the weight of their first character
                    while (i < functionNameIndex.charTable.length) {
                        if (parsingWeight != functionNameIndex.indexTable[i]) {
                            return null;
                        }
                        final char[] candidate = functionNameIndex.charTable[i];
                        if (length == candidate.length) {
                            int j;
                            // Starts at 1 because the equal weight already matched the first
                            // character. Example: "SUM" skips "SUMIF" on length, then compares U
                            // and M against a three-letter candidate.
                            for (j = 1; j != length && sortTable.areEquivalent(name.charAt(j), candidate[j]); ++j) {}
                            if (j == length) {
                                return functionNameIndex.entryTable[i];
                            }
                        }
                        ++i;
                    }
                    // Reached only when the group ran to the end of the table without a match.
                    break;
                }
            }
        }
        return null;
    }
    
    /**
     * argIndex counts from 1, and indexes above 8 read the eighth pair. The two bits are scaled by
     * 32, so pair values 0, 1, 2, 3 give 0, 32, 64, 96. Example: after setAllArgsValue,
     * getArgumentType(12) reads pair 8, bits 01, and returns 32.
     */
    public short getArgumentType(int argIndex) {
        if (argIndex > 8) {
            argIndex = 8;
        }
        return (short)((this.argTypes >> (argIndex - 1) * 2 & 0x3) << 5);
    }
    
    /**
     * Clears one pair and stores type / 32 in it, so type should be 0, 32, 64 or 96 and argIndex 1
     * to 8; a higher index shifts past the 16 bits the cast keeps. Example: withArgValue(2) on 0
     * stores 1 << 2 = 4.
     */
    public void setArgumentType(final int argIndex, final short type) {
        final int shift = (argIndex - 1) * 2;
        this.argTypes = (short)((this.argTypes & ~(3 << shift)) | type >> 5 << shift);
    }
    
    /**
     * Pair value 2 (type 64); unlike withArgValue it returns nothing.
     */
    public final void setRefArgument(final int argIndex) {
        this.setArgumentType(argIndex, (short)64);
    }
    
    /**
     * 96 here and 32 in setReturnValueClass are the only values stored in returnClass.
     */
    public void setReturnArrayClass() {
        this.returnClass = 96;
    }
    
    public void setReturnValueClass() {
        this.returnClass = 32;
    }
    
    /**
     * -1 sets all sixteen bits, so every pair reads 3 and getArgumentType returns 96 for any
     * index.
     */
    public void setAllArgsArray() {
        this.argTypes = -1;
    }
    
    /**
     * 21845 is 0x5555, pair value 1 in all eight slots, so getArgumentType returns 32 everywhere.
     */
    public void setAllArgsValue() {
        this.argTypes = 21845;
    }
    
    /**
     * Pair value 1; returns this for chaining.
     */
    public final FormulaFunction withArgValue(final int argIndex) {
        this.setArgumentType(argIndex, (short)32);
        return this;
    }
    
    /**
     * Pair value 3; returns this for chaining.
     */
    public final FormulaFunction withArgRef(final int argIndex) {
        this.setArgumentType(argIndex, (short)96);
        return this;
    }
    
    /**
     * Value 1 reflects isVolatile; code 344, which the static block gives SUBTOTAL, adds value 4.
     * NOW yields 1 and SUBTOTAL yields 4.
     */
    public short getOptionFlags() {
        short optionFlags = this.isVolatile ? ((short)1) : ((short)0);
        switch (this.functionCode) {
            case 344: {
                optionFlags |= 0x4;
                break;
            }
        }
        return optionFlags;
    }
    
    /**
     * Shell sort with halving gaps, ordered by number and reversed when descending is true.
     * Counts of 0 or 1 are left unchanged. The inner loop stops once j drops below gap, so j - gap
     * never goes negative.
     */
    static void shellSort(final FormatSample[] samples, final int count, final boolean descending) {
        // Gaps halve from count / 2 down to 1; count 5 runs gaps 2 then 1, and the final gap-1
        // pass is a plain insertion sort that leaves the array ordered.
        if (count > 1) {
            int gap = count;
            do {
                gap /= 2;
                for (int i = gap; i < count; ++i) {
                    final FormatSample sample = samples[i];
                    int j = i;
                    // With descending false a sample moves down while the one gap below is larger;
                    // with true the test flips to not larger, so equal numbers are shifted as
                    // well.
                    while (((FormatSample)samples[j - gap]).number > sample.number ^ descending) {
                        samples[j] = samples[j - gap];
                        j -= gap;
                        if (j < gap) {
                            break;
                        }
                    }
                    // The held sample drops into the hole left after the shifts.
                    samples[j] = sample;
                }
            } while (gap > 1);
        }
    }
    
    // Heads of the registered function lists; macro entries are kept apart
    static final class Registry
    {
        /**
         * Start of the list of named functions that also get functionTable slots.
         */
        FormulaFunction head;
        /**
         * Start of the list of code-255 names other than "*", which never enter functionTable.
         */
        FormulaFunction macroHead;
    }
}
