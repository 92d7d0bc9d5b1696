/*
 * Buffers reads from an InputStream, an ObjectInput, a RandomAccessFile or a fixed byte array
 * behind one InputStream. For a plain InputStream, startCaching keeps a copy of each consumed
 * buffer, and after rewind fillBuffer replays those copies, then the last buffer, before reading
 * the source again, so a non-seekable start can be read twice. A file source rewinds by seeking.
 */
package com.f1j.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.RandomAccessFile;
import java.util.Vector;

public class BufferedByteReader extends InputStream {

    InputStream source;
    ObjectInput objectSource;
    RandomAccessFile fileSource;

    byte[] buffer;
    int bufferLength;
    int bufferPos;

    /**
     * The InputStream is always read into firstBuffer; during replay buffer points at saved copies
     * instead.
     */
    private byte[] firstBuffer;
    private int firstBufferLength;
    private boolean replaying;
    private int replayIndex;

    private Vector chunks;

    public BufferedByteReader(InputStream source){
        this.source=source;
        firstBuffer=buffer=new byte[0x7000];
    }

    public BufferedByteReader(ObjectInput source){
        objectSource=source;
        buffer=new byte[0x7000];
    }

    public BufferedByteReader(RandomAccessFile source){
        fileSource=source;
        buffer=new byte[0x7000];
    }

    public BufferedByteReader(byte[] data){
        buffer=data;
        bufferLength=data.length;
    }

    /**
     * Copies the buffer about to be refilled, only once startCaching has run.
     */
    void saveChunk(){
        if(chunks != null && bufferLength > 0){
            byte[] c = new byte[bufferLength];
            System.arraycopy(buffer, 0, c, 0, bufferLength);
            chunks.addElement(c);
        }
    }

    public void stopCaching(){
        chunks=null;
    }

    /**
     * A file needs no cache because rewind can seek; other sources without an InputStream return
     * false.
     */
    public boolean startCaching(){
        if(fileSource==null)
            if(source==null)
                return false;
            else
                chunks=new Vector();
        return true;
    }

    /**
     * bytesNeeded caps only ObjectInput and file reads. A read of -1 leaves bufferLength 0, which
     * callers treat as end of data.
     */
    void fillBuffer(int bytesNeeded) throws IOException {
        if(source!=null){
            bufferPos=0;
            // Replay order: saved chunks, then firstBuffer with its old length, then the source.
            if(replaying){
                int ix=chunks.size();
                if(replayIndex < ix){
                    buffer=(byte[])chunks.elementAt(replayIndex++);
                    bufferLength=buffer.length;
                }else if(replayIndex == ix){
                    buffer=firstBuffer;
                    bufferLength=firstBufferLength;
                    replayIndex++;
                }else if(firstBufferLength > 0)
                    replaying=false;
            }
            if(!replaying){
                saveChunk();
                bufferLength=firstBufferLength=0;
                if((bufferLength=source.read(buffer)) < 0)
                    bufferLength=0;
                firstBufferLength=bufferLength;
            }
        }else if(objectSource!=null){
            bufferPos=0;
            if((bufferLength=objectSource.read(buffer, 0, Math.min(bytesNeeded, buffer.length))) < 0)
                bufferLength=0;
        }else if(fileSource!=null){
            bufferPos=0;
            if((bufferLength=fileSource.read(buffer, 0, Math.min(bytesNeeded, buffer.length))) < 0)
                bufferLength=0;
        }else
            bufferLength=bufferPos=0;
    }

    public boolean hasSource(){
        return fileSource!=null || source!=null;
    }

    public int read() throws IOException {
        if(bufferPos < bufferLength)
            return buffer[bufferPos++] & 0xff;

        fillBuffer(1);

        if(bufferPos < bufferLength)
            return buffer[bufferPos++] & 0xff;

        return -1;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public int readBytes(byte[] b, int max) throws IOException {
        return read(b, 0, max);
    }

    /**
     * Refills until max bytes arrive or a refill yields nothing; -1 only when nothing was copied
     * and max was above zero.
     */
    public int read(byte[] b, int offset, int max) throws IOException {
        int pos=offset;

        max+=offset;

        do{
            int l=max - pos;

            if(l > bufferLength - bufferPos)
                l=bufferLength - bufferPos;

            System.arraycopy(buffer, bufferPos, b, pos, l);
            bufferPos+=l;
            if((pos+=l) == max)
                break;
            fillBuffer(max - pos);
        }while(bufferLength != 0);

        if(pos == offset && max > 0)
            return -1;
        else
            return pos - offset;
    }

    /**
     * A byte array source restarts at its first byte.
     */
    public void rewind() throws java.io.IOException {
        if(fileSource != null)
            fileSource.seek(0);
        else if(source == null && objectSource == null){
            bufferPos=0;
            bufferLength=buffer.length;
            return;
        }else
            replaying=true;
        bufferPos=bufferLength=replayIndex=0;
    }

    public void seek(long position) throws java.io.IOException {
        if(fileSource != null){
            fileSource.seek(position);
            bufferLength=bufferPos=0;
        }else if(source instanceof SeekableInputStream){
            ((SeekableInputStream)source).seek(position);
            bufferLength=bufferPos=firstBufferLength=0;
        }else
            throw new IOException("Seek failed");
    }
}
