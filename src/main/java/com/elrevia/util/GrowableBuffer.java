/*
 * Collects bytes at a write position in an array that grows by whole multiples of growStep,
 * writing integers little-endian until setBigEndian is called. writeCompressed replaces the last n
 * bytes written with their Deflate output, and crcTail checksums a span next to the position.
 */
package com.elrevia.util;

import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class GrowableBuffer
{
	private byte[] data;
	private int growStep;
	private int pos;
	private boolean littleEndian = true;


	public GrowableBuffer(int length, int growStep)
	{
		data = new byte[length];
		this.growStep = growStep;
		pos = 0;
	}


	public void writeCompressed(int n) throws Exception
	{
		Deflater z = new Deflater(Deflater.BEST_COMPRESSION);
		// Rewinds so the output overwrites its own input: with pos 100 and n 40, bytes 60..99 are
		// deflated and pos ends at 60 plus the compressed length.
		pos -= n;
		z.setInput(data, pos, n);
		z.finish();

		byte[] buf = new byte[n + 64];
		int written = 0;

		for (;;)
		{
			written += z.deflate(buf, written, buf.length - written);
			
			if (z.finished())
				break;
		
			// The output did not fit, so the buffer grows by 64 and deflating continues after what
			// was written.
			byte[] newBuf = new byte[buf.length + 64];
			System.arraycopy(buf, 0, newBuf, 0, written);
			buf = newBuf;
		}

		writeBytes(buf, 0, written);
	}

	
	public byte[] getData()
	{
		return data;
	}

	
	public long crcTail(int n)
	{
		// A negative n covers the -n bytes just before pos.
		if (n < 0)
			return crc32(pos + n, -n);
	
		return crc32(pos, n);
	}


	public long crc32(int offs, int n)
	{
		CRC32 crc = new CRC32();
		crc.update(data, offs, n);
		return crc.getValue();
	}


	public int getPos()
	{
		return pos;
	}
	

	public void setPos(int newPos)
	{
		pos = newPos;
	}


	public void setBigEndian()
	{
		littleEndian = false;
	}


	public void resize(int newLength)
	{
		byte[] newData = new byte[newLength];
		System.arraycopy(data, 0, newData, 0, data.length < newLength ? data.length : newLength);
		data = newData;
		if (pos > newLength)
			pos = newLength;
	}
	

	public void writeInt(int n, int nBytes)
	{
		if (pos + nBytes > data.length)
		{
			int newLength = data.length;
			// With length 10, growStep 8, pos 9 and nBytes 4, the length becomes 18.
			do newLength += growStep; while (pos + nBytes > newLength);
			resize(newLength);
		}

		if (littleEndian)
		{
			for (int i=0; i<nBytes; ++i)
			{
				data[pos++] = (byte)((n >> 8 * i) & 0xFF);
			}
		}
		else // big endian
		{
			int i = nBytes;
			while (i-- > 0)
			{
				// Writes only the low nBytes bytes, highest first, so 0x1234 with nBytes 2 gives
				// 0x12, 0x34.
				data[pos++] = (byte)((n >> 8 * i) & 0xFF);
			}
		}
	}
	

	public void writeBuffer(GrowableBuffer src, int offs, int n)
	{
		writeBytes(src.data, offs, n);
	}


	public void writeBytes(byte[] buf, int offs, int length)
	{
		if (pos + length > data.length)
		{
			int newLength = data.length;
			do newLength += growStep; while (pos + length > newLength);
			resize(newLength);
		}

		System.arraycopy(buf, offs, data, pos, length);
		pos += length;
	}
}
