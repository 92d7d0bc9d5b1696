/*
 * Turns a token chain into formula text. render chooses translated resources and separators from
 * the format's locale ids. Each token, starting at head, then appends to the shared buffers, and
 * the current buffer is wrapped in parentheses as many times as the token's low index bits ask.
 */
package com.quavivan.calc;

import com.elrevia.util.CharBuffer;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.FormatSample;
import com.elrevia.util.TextBuffer;

public class FormulaText extends ParserContext
{
    public TextBuffer[]  buffers;
    public CalcEngine    engine;
    public int           bufferIndex;
    public BorderFormat  settings;
    public Resources     resources;
    public char          listSeparator;
    public char          columnSeparator;
    public char          rowSeparator;
    public FormatSample  counter;
    FormulaText          outer;

    FormulaText(CalcEngine eng, TextBuffer[] buffers)
    {
        engine = eng;
        this.buffers = buffers;
        counter = new FormatSample();
        counter.initText(0);
    }

    /**
     * Expects head to be non-null and buffers to hold at least bufferIdx + 2 entries. The buffer
     * returned is whichever one bufferIndex points to after the last token, because tokens may
     * move it.
     */
    public CharBuffer render(int bufferIdx, BorderFormat format)
    {
        settings = format;

        int lcid;
        boolean useDefaults;

        /*
         * Use translated function names unless the UI locale falls into one
         * of the reserved ranges.
         */
        lcid = settings.m_lcidUI;
        // Only the top three bits of the locale id are tested.
        useDefaults = (lcid & 0xE0000000) == 0x20000000 || (lcid & 0xE0000000) == 0x40000000
                || (lcid & 0xE0000000) == 0x60000000;
        resources = useDefaults ? null : Resources.getResources(engine.recalcLock, settings.m_lcidUI);

        /*
         * Fall back to the default separators for those locale ranges.
         */
        lcid = settings.m_lcidFormat;
        useDefaults = (lcid & 0xE0000000) == 0x20000000 || (lcid & 0xE0000000) == 0x40000000
                || (lcid & 0xE0000000) == 0x60000000;
        if (useDefaults)
        {
            columnSeparator = listSeparator = ',';
            rowSeparator = ';';
        }
        else
        {
            listSeparator = settings.exponentChar;
            columnSeparator = settings.fractionChar;
            rowSeparator = settings.digitChar;
        }

        /*
         * Write the formula into the result buffer.
         */
        bufferIndex = bufferIdx;
        FormulaToken token = head;
        do
        {
            // The next buffer is cleared before each token, so a token that moves bufferIndex
            // forward starts from empty text.
            buffers[bufferIndex + 1].clear();
            token.render(this);

            // The low five bits of index give the parenthesis depth: a depth of 2 turns x into
            // ((x)).
            for (int level = token.index & 31; level > 0; level--)
            {
                CharBuffer text = buffers[bufferIndex];
                text.insertChar('(', 0);
                text.append3(')');
            }

        } while ((token = token.next) != null);

        return buffers[bufferIndex];
    }
}
