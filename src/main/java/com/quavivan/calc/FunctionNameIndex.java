package com.quavivan.calc;

import com.elrevia.util.Group;
import com.elrevia.util.LocaleObj;
import com.elrevia.util.RscBase;
import com.elrevia.util.SortTable;
import com.elrevia.util.SortTableBase;

/**
 * This class is used to maintain the data structures representing
 * the function names used by the parser, per locale.
 */
public class FunctionNameIndex extends LocaleObj {
    /**
     * Names of the registered add-in functions, sorted by parsing weight.
     */
    public char charTable[][];
    /**
     * Parsing weights, parallel to charTable.
     */
    public int indexTable[];
    /**
     * Add-in functions, parallel to charTable.
     */
    public FormulaFunction entryTable[];
    /**
     * Names of the built-in functions, sorted by parsing weight.
     */
    public char builtinCharTable[][];
    /**
     * Parsing weights, parallel to builtinCharTable.
     */
    public int builtinWeightTable[];
    /**
     * Built-in functions, parallel to builtinCharTable.
     */
    public FormulaFunction builtinEntryTable[];

    /**
     * The registration count at the time the table was built.
     */
    protected int buildEpoch = -1;
    /**
     * The unique locale object type assigned to this class.
     */
    private static int TYPE_NAMETABLE = LocaleObj.getNextObjType();

    protected FunctionNameIndex(Group ctx, int lcid) {
        super(TYPE_NAMETABLE, 0, lcid);
        buildTables(ctx, true, true);
        ctx.addLocaleObject(this);
    }

    /**
     * Get/initialize the function name tables for the given LCID.
     */
    public static FunctionNameIndex get(Group ctx, int lcid) {
        // Tables are cached per group and LCID. They are rebuilt once
        // FormulaFunction.registrationCount moves past buildEpoch.
        FunctionNameIndex table = (FunctionNameIndex) ctx.getLocaleObject(TYPE_NAMETABLE, 0, lcid);
        if (table == null) {
            table = new FunctionNameIndex(ctx, lcid);
        } else if (table.buildEpoch < FormulaFunction.registrationCount) {
            // Force a re-build.
            table.buildTables(ctx, true, true);
        }
        return table;
    }

    /**
     * Build the function name tables from the built-in functions and the
     * registered add-in functions.
     */
    public void buildTables(Group ctx, boolean patterns, boolean registry) {
        // The registry lock keeps both function lists fixed between counting and copying.
        // buildEpoch is set inside it, so get() skips rebuilding until the count changes.
        synchronized (FormulaFunction.registry) {
            SortTableBase transTable = SortTable.getSortTable(ctx, ctx == null ? 0 : ctx.getLcid());
            int lcidUI = this.m_lcidUI;
            // The name comes from nameChars, with no resources, when the top three bits of the UI
            // LCID are 001, 010 or 011.
            boolean asciiKey = (lcidUI & 0xe0000000) == 0x20000000
                    || (lcidUI & 0xe0000000) == 0x40000000
                    || (lcidUI & 0xe0000000) == 0x60000000;
            // Locate the table containing the name strings.
            RscBase pool = asciiKey ? null : Resources.getResources(ctx, this.m_lcidUI);
            int patCount = 0;
            char strBuf[][] = null;
            int weightIx[] = null;
            FormulaFunction entryIx[] = null;
            FormulaFunction ptn;
            // First get a count of the built-in names.
            for (ptn = FormulaFunction.registry.head; ptn != null; ptn = ptn.next) {
                patCount++;
            }
            // With patterns false, pass 0 is skipped and the built-in tables keep their earlier
            // contents.
            if (patterns) {
                builtinCharTable = strBuf = new char[patCount][];
                builtinWeightTable = weightIx = new int[patCount];
                builtinEntryTable = entryIx = new FormulaFunction[patCount];
                ptn = FormulaFunction.registry.head;
            }
            // Pass 0 fills the built-in tables, pass 1 the add-in tables.
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 0 ? patterns : registry) {
                    // Fill the name, weight and function arrays.
                    for (int i = 0; i < patCount; i++) {
                        // A negative nameId also selects the function's own name.
                        strBuf[i] = !asciiKey && ptn.nameId >= 0 ? pool.getPlainText(ptn.nameId).toCharArray() : ptn.nameChars;
                        // A localized name the resources lack (their text is hidden) falls back
                        // to the function's own name.
                        if (strBuf[i].length == 0) {
                            strBuf[i] = ptn.nameChars;
                        }
                        // The weight uses the first character only, so every name must be
                        // non-empty.
                        weightIx[i] = transTable.getParsingWeight(strBuf[i][0]);
                        entryIx[i] = ptn;
                        ptn = ptn.next;
                    }

                    // Shell sort by parsing weight.
                    if (patCount > 1) {
                        // Gaps halve each round; for 10 entries they are 5, 2, 1. Entries of equal
                        // weight are not kept in registration order.
                        int iG = patCount;
                        do {
                            iG = iG / 2;
                            for (int iH = iG; iH < patCount; iH++) {
                                char[] thisPtn = strBuf[iH];
                                int weight = weightIx[iH];
                                FormulaFunction entryPtn = entryIx[iH];

                                int lazyH = iH;
                                while (weightIx[lazyH - iG] > weight) {
                                    strBuf[lazyH] = strBuf[lazyH - iG];
                                    weightIx[lazyH] = weightIx[lazyH - iG];
                                    entryIx[lazyH] = entryIx[lazyH - iG];

                                    lazyH -= iG;
                                    // Stopping once lazyH drops below the gap keeps lazyH - iG
                                    // from going negative.
                                    if (lazyH < iG) {
                                        break;
                                    }
                                }
                                strBuf[lazyH] = thisPtn;
                                weightIx[lazyH] = weight;
                                entryIx[lazyH] = entryPtn;
                            }
                        } while (iG > 1);
                    }
                }
                // The buffers are switched to the add-in list only here. With registry false, pass
                // 1 is skipped and the add-in tables are left unchanged.
                if (pass == 0 && registry) {
                    patCount = 0;
                    for (FormulaFunction f = FormulaFunction.registry.macroHead; f != null; f = f.next) {
                        patCount++;
                    }
                    charTable = strBuf = new char[patCount][];
                    indexTable = weightIx = new int[patCount];
                    entryTable = entryIx = new FormulaFunction[patCount];
                    ptn = FormulaFunction.registry.macroHead;
                }
            }
            // Indicate that this is the current registration for the LCID.
            buildEpoch = FormulaFunction.registrationCount;
        }
    }
}
