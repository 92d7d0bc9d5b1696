package com.f1j.io;

import com.elrevia.util.LocaleUtil;
import com.elrevia.util.TextBuffer;
import com.elrevia.util.TextConverter;

import java.io.IOException;

/**
*
* Converts a byte stream in a given code page into a character stream in Unicode format
* 
*
*/
public class ConvertingCharSource extends CharSource  {
    TextConverter converter;
    TextBuffer charBuffer = new TextBuffer();
    int bufferPos;
    BufferedByteReader source;
    /**
    *
    * Translates and returns the next character in the byte stream
    *
    */
    public char read() {
        if (bufferPos >= charBuffer.count) {
              try {
                // Refills the byte buffer in chunks of up to 28672 bytes and converts them with
                // the converter's running state, so characters split across chunks are joined.
                source.fillBuffer(28672);
                converter.continueToUnicode(charBuffer, source.buffer, 0, source.bufferLength);
                bufferPos = 0;
                // Marks the filled bytes as consumed so the next fill reads new data.
                source.bufferPos = source.bufferLength;
              }
              catch (IOException e) {
                 return ((char) 0);
              }
              // An empty refill means the end of the stream, reported as character 0 like a read
              // error.
              if (bufferPos >= charBuffer.count) {
                 return ((char) 0);
              }
        }
        return charBuffer.chars[bufferPos++];

    }
    
    /**
    *
    * Restarts the char source to allow reading from the beginning
    *
    */
    public void reset() throws IOException {

        source.rewind();
        try {
           source.fillBuffer(28672);
        // toUnicode, not continueToUnicode, so conversion restarts from a fresh state at the start
        // of the stream.
        converter.toUnicode(charBuffer, source.buffer, 0, source.bufferLength);
           source.bufferPos = source.bufferLength;
        }
        catch (IOException e) {
           // On a read error the buffer ends with a 0 character, which callers treat as the end.
           charBuffer.append3((char) 0);
        }
        bufferPos = 0;

    }

    /**
    *
    * Opens up the character source for the specified
    * byte stream in the specified codepage
    *
    */
    public void open(BufferedByteReader source, short codepage) throws IOException {
        // The converter must be set before reset, which converts the first chunk.
        converter = LocaleUtil.factory.getConverter(codepage);
        this.source = source;
        reset();
    }
}
