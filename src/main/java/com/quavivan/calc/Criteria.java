package com.quavivan.calc;

import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;
import com.elrevia.util.Obj;
import com.elrevia.util.TextParser;

class Criteria extends Obj {
    short op;
    FormatSample value;
    TextParser criteriaText;
    Group group;

    Criteria(Group ctx) {
        value = new FormatSample();
        criteriaText = new TextParser(ctx);
        group = ctx;
    }

    public void clear() {
        value.clear();
        criteriaText.clear();
    }

    /**
     * Parse the given criteria value into a comparison operator and
     * a value to compare against.
     */
    void parse(FormatSample text) {
        // With no operator found, op stays 4, the index of "=", so plain text and numbers match by
        // equality.
        op = 4;

        // Numbers are used as they are; text is parsed for an
        // operator and a value.
        if (text.type == 1) {
            // A numeric criterion skips operator parsing, so a number can only ever match as "=".
            value.type = 1;
            value.number = text.number;
            return;
        }
        criteriaText.useBuffer(text.text);

        // The array positions are the op codes that matches() switches on. The two-character
        // operators come before "<" and "=" so they are tried first.
        for (short i = 0; i < 6; i++) {
            if (criteriaText.matchWord(operators[i])) {
                op = i;
                break;
            }
        }

        // Try to interpret the rest as a value. If that fails, keep it as text.
        if (!value.parseText(group, criteriaText, null)) {
            // A value that fails to parse is kept as text when any text was produced or input
            // remains. Only a fully blank criterion becomes the empty value.
            if (value.text != null || criteriaText.remaining() != 0) {
                value.setFromCursor(criteriaText);
            } else {
                // Blank criteria give an empty value.
                value.type = 0;
                value.number = 0.0;
            }
        }
    }

    /**
     * Compare a data value.
     *
     * @param font   the data source
     * @param strict if true, a type mismatch matches only a &lt;&gt; number criterion
     *               against text; otherwise it matches any &lt;&gt; criterion
     */
    boolean matches(FormatSample font, boolean strict) {
        // An empty data value (type 0) never matches, not even a "<>" criterion.
        if (font.type == 0) {
            return false;
        }
        // Values of different types are never passed to compareValues; only a "<>" criterion can
        // match them.
        if (font.type != value.type) {
            if (strict) {
                return (op == 2 && value.type == 1
                        && font.type == 2);
            } else {
                return op == 2;
            }
        }
        int diff = font.compareValues(group, value);

        // The cases follow the operators array order, so diff is read as the sign of data minus
        // criterion. For example, "<=10" against data 7 gives diff < 0, which is a match.
        switch (op) {
            case 0:
                return (diff <= 0);
            case 1:
                return (diff >= 0);
            case 2:
                return (diff != 0);
            case 3:
                return (diff < 0);
            case 4:
                return (diff == 0);
        }
        // >
        return (diff > 0);
    }

    static final String operators[] = {
            "<=", ">=", "<>", "<", "=", ">"
    };
}
