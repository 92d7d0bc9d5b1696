package com.f1j.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that can report and move its write position.
 */
public abstract class SeekableOutputStream extends OutputStream {

    /**
     *
     * @return the current position
     */
    public abstract long position();

    /**
     *
     * @param index the position to move to
     * @exception IOException
     */
    public abstract void seek(long index) throws IOException;
}
