package com.f1j.io;

/**
*
* Character source reading from a string
*/
public class StringCharSource extends CharSource {

    private String text;
    private int position;
    private int length;
   
    public StringCharSource(String text) {
        this.text = text;
        position =0;
        // The length is taken once, since the string cannot change.
        length = text.length();
    }

    /**
     *
     * Returns the next character, or 0 at the end of the string
     */
    public char read() {
         if (position < length) {
             return text.charAt(position++);
         } else {
             // Callers cannot tell a real 0 character in the text from the end.
             return (char) 0;
         }
    }

    public void reset() {
        position = 0;
    }
}
