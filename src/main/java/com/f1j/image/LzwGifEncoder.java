package com.f1j.image;

import com.elrevia.util.GrowableBuffer;

/**
 * LzwGifEncoder writes palette based images in GIF87a format.
 */
public final class LzwGifEncoder {

	PixelImage image;
	GrowableBuffer output; // gif stream

	// Output buffer and buffer control
	int pendingCount; //nr of blockBuffer bytes filled so far
	/**
	 * Bits not yet written as a byte, low bits first; bitCount says how many are valid.
	 */
	int bitBuffer;
	int bitCount;
	int codeSize; //nr of bits to use for next code
	byte[] blockBuffer; //flushed when 255 bytes are filled

	// Run lengths
	int currentCode; //code we're in middle of encoding
	/**
	 * First code after the end code; code repeatBase + k - 2 stands for a run of k pixels.
	 */
	int repeatBase;
	int pendingRun; //length of run of currentValue that's not yet sent

	// Emitted run lengths
	int lastRunCode;
	int lastRunLength;
	boolean literalMode;

	// Recreatable table state
	int initialCodeSize;
	int entryCount;
	int codeSizeThreshold;
	int maxCode;
	int resetThreshold;

	// Maximum dictionary entries we may add before needing to reset.
	int maxThreshold;
	int tableLimit; //max dictionary entries

	// Special codes
	int clearCode;
	int endCode;

	/**
	 * Writes a clear code and resets the code table state.
	 */
	void resetTable() throws Exception {
		writeBits(clearCode);
		codeSize = initialCodeSize;
		codeSizeThreshold = maxCode;
		resetThreshold = maxThreshold;
		entryCount = 0;
		lastRunLength = 0;
		literalMode = true;
	}

	/**
	 * Returns the number of codes needed to write a run of n equal pixels
	 * when each further code covers one pixel more than the one before and
	 * the table restarts after every simplex codes.
	 * @param n run length
	 * @param simplex number of codes that fit before the table restarts
	 * @return number of codes needed for n pixels
	 */
	int triangularRoot(int n, int simplex) {
        // whole tables, each covering simplex * (simplex + 1) / 2 pixels
		int offnrem;
        // Each full table holds codes for 1, 2, ... simplex pixels, e.g. simplex 3 covers 6
        // pixels.
        for (offnrem = 0; n >= (simplex * (simplex + 1) / 2); n -= simplex * (simplex + 1) / 2) {
            offnrem +=simplex;
        }


        // Example: n = 4 needs d = 3, since 2 * 3 = 6 >= 8 fails but 3 * 4 = 12 >= 8 holds.
        if (n > 0) {
            // smallest d with d * (d + 1) / 2 >= n
            int d = (int) Math.sqrt(n);
            while (d * (d + 1) >= 2 * n) --d;
            while (d * (d + 1) < 2 * n) ++d;
            offnrem +=d;
        }
		return offnrem;
	}

	/**
	 * Encode the data in the "image" as LZW-compressed GIF.  Only images in
	 * the modes that carry palette indexes are encoded.
	 * @return the encoded image, or null on error or an unsupported mode
	 */
	public byte[] encodeGif(PixelImage _image) {
		byte[] output = null;
		try {
			// Modes 1 and 2 carry palette indexes; any other mode returns null without writing
			// anything.
			image = _image.compact();

			if (image.mode == 1
				|| image.mode == 2) {
				blockBuffer = new byte[255];
				this.output = new GrowableBuffer(8192, 16384);

				byte[] header = {71, 73, 70, 56, 55, 97}; // "GIF87a"
				this.output.writeBytes(header, 0, header.length);

				// width and height
				this.output.writeInt(image.width, 2);
				this.output.writeInt(image.height, 2);

				// Global color map, and nothing else
				int flags = 0xf0;
				// Low three bits hold the palette size as 2^(bitDepth) entries, so bitDepth must
				// be 1 to 8.
				flags |= (image.bitDepth - 1) << 0;
				this.output.writeInt(flags, 1); // packed fields
				this.output.writeInt(0, 1); // background color index

				// we're doing 1:1, pixel 1:1 aspect ratio ...
				this.output.writeInt(0, 1); // pixel aspect ratio

				// write global colormap, bitDepth must match
				for (int i = 0; i < image.paletteRed.length; ++i) {
					this.output.writeInt(image.paletteRed[i], 1);
					this.output.writeInt(image.paletteGreen[i], 1);
					this.output.writeInt(image.paletteBlue[i], 1);
				}

				// Pad
				for (int i = image.paletteRed.length; i < (1 << image.bitDepth); ++i) {
					this.output.writeInt(0, 3);
				}

				// Image descriptor
				this.output.writeInt(44, 1);

				this.output.writeInt(0, 2);
				this.output.writeInt(0, 2); // left, top
				this.output.writeInt(image.width, 2);
				this.output.writeInt(image.height, 2); // width, height

				this.output.writeInt(0, 1); // no flags

				encodePixels();
				this.output.writeInt(59, 1); // trailer

				// Get the final data and compact it.
				this.output.resize(this.output.getPos());
				output = this.output.getData();
			}
		} catch (Exception e) {
			output = null;
		} finally {
			// Fields are cleared so the encoder keeps no image or buffer between calls.
			this.output = null;
			this.image = null;
			// free the block buffer
			blockBuffer = null;
		}

		return output;
	}

	/**
	* Flush the pending bits and blockBuffer bytes to the output.
	* Reset pendingCount.  This might flush 0 bytes.
	*/
	void flushBlock() throws Exception {
		if (bitCount > 0) {
			// Empty these bits into our block
			blockBuffer[pendingCount++] = (byte) bitBuffer;
			bitCount = 0;
		}

		// Each sub-block is preceded by its byte count; a zero count would end the image data
		// early.
		if (pendingCount > 0) {
			output.writeInt(pendingCount, 1);
			output.writeBytes(blockBuffer, 0, pendingCount);
		}

		pendingCount = 0;
	}

	/**
	 * Writes a code and counts the table entry it creates in the decoder.
	 * @param code
	 */
	void emitCode(int code) throws Exception {
		literalMode = false;

		writeBits(code);
		++entryCount;
		// Widen codes once the table outgrows the current code size
		if (entryCount >= codeSizeThreshold) {
			++codeSize;
			codeSizeThreshold += (1 << (codeSize - 1));
		}

		if (entryCount >= resetThreshold) {
			resetTable();
		}
	}

	/**
	 * Add a code to the bit stream.
	 */
	void writeBits(int code) throws Exception {
		// GIF packs codes least significant bit first; a full 255-byte block is written at once.
		bitBuffer |= code << bitCount;
		bitCount += codeSize;

		// Flush as many blockBuffer bytes out as we can
		while (bitCount >= 8) {
			blockBuffer[pendingCount++] = (byte) bitBuffer;
			bitBuffer >>>= 8;
			bitCount -= 8;

			if (pendingCount == 255) {
				if (pendingCount > 0) {
					output.writeInt(pendingCount, 1);
					output.writeBytes(blockBuffer, 0, pendingCount);
				}
				pendingCount = 0;
			}
		}
	}

	/* Send buffered run length. */
	void flushRun() throws Exception {
		/* If it is only one, don't bother. */
		if (pendingRun == 1) {
			emitCode(currentCode);
		}
		else {
			if (literalMode) {
				emitLiteralRun(pendingRun);
			}
			else if ((lastRunLength >= 2) && (lastRunCode == currentCode)) {
				/* Continue the previous run of the same code. */
				emitRepeatRun(pendingRun);
			}
			else {
				emitRawRun(pendingRun);
			}
		}

		pendingRun = 0;
	}

	void emitRawRun(int pendingRun) throws Exception {
		// codes needed to write the run as a literal run after a reset
		int nrCodesConsumed = 1 + triangularRoot(pendingRun, tableLimit);

		if (nrCodesConsumed < pendingRun) {
			resetTable();
			emitLiteralRun(pendingRun);
		}
		else {
			for (; pendingRun > 0; --pendingRun) {
				emitCode(currentCode);
			}
		}
	}

	void emitLiteralRun(int pendingRun) throws Exception {
		// The table must not reset in the middle of this run, so the normal limit is lifted until
		// it ends.
		resetThreshold = tableLimit;

		// save off the literal run
		lastRunCode = currentCode;

		// now spit out the literal run
		int lastRunLen = 1;

		while (pendingRun > 0) {
			if (lastRunLen == 1) {
				lastRunLength = 1;
				emitCode(currentCode);
				--pendingRun;
			}
			else {
				if (pendingRun >= lastRunLen) {
					// take whole run
					lastRunLength = lastRunLen;
					emitCode(repeatBase + lastRunLen - 2);
					pendingRun -= lastRunLen;
				}
				else {
					// write the rest of the run
					if (pendingRun == 1) {
						++lastRunLength;
						emitCode(currentCode);
						pendingRun = 0;
					}
					else {
						++lastRunLength;
						emitCode(repeatBase + pendingRun - 2);
						pendingRun = 0;
					}
				}
			}

			// A reset during the run restarts the run lengths from one.
			if (entryCount == 0) {
				lastRunLen = 1; // table was reset, start over
			}
			else {
				++lastRunLen;
			}
		}
		resetThreshold = maxThreshold;

		// Reset before back to normal literal run
		if (entryCount >= resetThreshold) {
			resetTable();
		}
	}
	
	/**
	 * Writes a run of the code of the previous run, reusing its longest run
	 * code; falls back to a literal run after a reset if that needs fewer codes.
	 * @param runLen run length count to encode as repetitions of last literal.
	 */
	void emitRepeatRun(int runLen) throws Exception {
		int nrRepeats = runLen / lastRunLength;

		//partial number of repeats in extra code to encode
		int extraRepeats = runLen % lastRunLength;

		int extraCodes = extraRepeats != 0 ? 1 : 0;

		// The run would outgrow the table, so the repeats are cut and the rest is counted as a
		// literal run.
		if (entryCount + nrRepeats + extraCodes > tableLimit) {
			nrRepeats = tableLimit - entryCount;
			extraRepeats = runLen - nrRepeats * lastRunLength;
			extraCodes = 1 + triangularRoot(extraRepeats, tableLimit);
		}
		int nrCodesConsumed = nrRepeats + extraCodes;

		// codes needed to write the run as a literal run after a reset
		int rawCodeBits = 1 + triangularRoot(runLen, tableLimit);

		// Whichever of the two takes fewer codes is written.
		if (rawCodeBits < nrCodesConsumed) {
			resetTable();
			emitLiteralRun(runLen);
		}
		else {
			resetThreshold = tableLimit; // don't reset before repeat run finishes

			for (; nrRepeats > 0; --nrRepeats) {
				emitCode(repeatBase + lastRunLength - 2);
			}

			if (extraRepeats != 0) {
				if (literalMode) {
					/* The table was reset, so start a new literal run. */
					emitLiteralRun(extraRepeats);
				}
				else {
					if (extraRepeats == 1) {
						emitCode(currentCode);
					}
					else {
						emitCode(repeatBase + extraRepeats - 2);
					}
				}
			}

			resetThreshold = maxThreshold;

			// Reset before back to normal
			if (entryCount >= resetThreshold) {
				resetTable();
			}
		}

		return;
	}

	/**
	 * Encode the pixel data as a run of image data sub-blocks.
	 */
	void encodePixels() throws Exception {
		bitCount = pendingCount = 0;
		bitBuffer = 0;

		// Determine number of bits in a palette index
		int colorBits;

		// Smallest index width of at least 2 bits that fits the palette, e.g. 5 colors give 3.
		for (colorBits = 2; (1 << colorBits) < image.paletteRed.length; ++colorBits) {
			;
		}

		if (image.bitDepth < colorBits) {
			// The code width is capped at the image depth but is never below 2, the GIF minimum.
			colorBits = (image.bitDepth < 2) ? 2 : image.bitDepth;
		}

		output.writeInt(colorBits, 1);

		// Init the encoder and dictionary
		clearCode = 1 << colorBits;
		endCode = clearCode + 1;
		repeatBase = endCode + 1;

		initialCodeSize = 1 + colorBits; // Code size is max bits of a color index + 1
		codeSize = initialCodeSize;
		maxCode = (1 << colorBits) - 1;

		// 4096 is the 12-bit GIF code limit; the clear code and the codes below it are subtracted.
		tableLimit =
			4096
				- (clearCode + 3
					/* // one each for clear, end, repeat code bases */
				);

		// Resetting well before the width grows keeps every code at initialCodeSize bits.
		maxThreshold = (initialCodeSize <= 3) ? 9 : (maxCode - 1);
		resetTable();
		pendingRun = 0;

		// Now encode the pixels
		int pixelIndex = 0;
		for (; ;) {
			int nextCode = -1;

			if (pixelIndex < image.indexedPixels.length) {
				nextCode = image.indexedPixels[pixelIndex++] & 0xff;
			}

			// A pixel of another color, or the end marker -1, closes the current run before it is
			// counted.
			if ((pendingRun > 0) && nextCode != currentCode) {
				flushRun();
			}

			if (nextCode < 0) {
				break;
			}

			if (currentCode == nextCode) {
				++pendingRun;
			}
			else {
				currentCode = nextCode;
				pendingRun = 1;
			}
		}

		// Flush
		writeBits(endCode);
		flushBlock();
		output.writeInt(0, 1); // Terminating block of length 0
	}


}
