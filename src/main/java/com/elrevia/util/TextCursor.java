package com.elrevia.util;

/**
 * Cursor over the chars of a buffer or string, as a group hands it out (Group.allocRef); the
 * parsing operations are those of <code>TextParser</code>.
 */
public class TextCursor extends TextParser
{
    public TextCursor(Group fmt)
    {
        // The cursor keeps nothing of its own; the group goes to TextParser.
        super(fmt);
    }
}
