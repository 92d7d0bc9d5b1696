package com.f1j.image;

import com.elrevia.util.GrowableBuffer;

/**
 * PngEncoder is a class for encoding PixelImages in PNG format.
 */
public class PngEncoder {


	GrowableBuffer out;
	GrowableBuffer dataBuffer;

	PixelImage image;
	int colorType;
	int bitDepth;

	/**
	 * Encode the PixelImage as PNG.
	 * @return a PNG encoded image, or null on error
	 */
	public byte[] encode(PixelImage image) {
		byte[] result = null;
		this.image = image;

		try {

			out = new GrowableBuffer(256, 256);
			out.setBigEndian();
			// Buffer for chunk-in-progress
			dataBuffer = new GrowableBuffer(8192, 16384);
			dataBuffer.setBigEndian();

			chooseColorType();

			writeSignature();
			writeHeader();
			writePalette();
			writeData();
			writeEnd();

			result = out.getData();

		} catch (Exception e) {
			result = null;
		} finally {
			dataBuffer = null;
			out = null;
			this.image = null;
		}

		return result;
	}

	/**
	 * Choose the right PNG color type and bit depth; convert
	 * the image's color mode accordingly if necessary.
	 */
	void chooseColorType() throws Exception {

		PixelImage origImg = image.compact();

		switch (origImg.mode) {
			case 0 :
				colorType = origImg.trueColor ? 6 : 2; // RGB, with alpha when the image has it
				break;

			case 1 :
				colorType = 3; // indexed

				// Palette size chooses the smallest PNG depth; over 255 entries fall back to RGB (RGBA
				// with alpha).
				if (origImg.paletteRed.length <= 1) {
					bitDepth = 1;
				}
				else if (origImg.paletteRed.length <= 3) {
					bitDepth = 2;
				}
				else if (origImg.paletteRed.length <= 15) {
					bitDepth = 4;
				}
				else if (origImg.paletteRed.length <= 255) {
					bitDepth = 8;
				}
				else {
					// too many colors, write as RGB, with alpha when the palette has it
					colorType = origImg.trueColor ? 6 : 2;
				}

				// The depth is never raised above the image's own, and depth 3 becomes 4.
				if ((colorType == 3) && (bitDepth > origImg.bitDepth)) {
					if (origImg.bitDepth <= 2) {
						bitDepth = (origImg.bitDepth);
					}
					else if (origImg.bitDepth <= 4) {
						bitDepth = 4;
					}
				}
				break;

			case 2 :
				colorType = origImg.trueColor ? 4 : 0; // greyscale, with alpha when the image has it
				bitDepth = origImg.bitDepth;
				break;

			default :
				break;
		}

		// RGB and RGBA are written from the expanded pixels of the original image
		if ((colorType == 2) || (colorType == 6)) {
			// RGB and RGBA are written from argbPixels, so indexed images must be expanded first.
			image = image.expand();
			bitDepth = 8;
		}
		else {
			image = origImg;
		}
	}

	/**
	 * Write the given data into a chunk, along with the right length and CRC fields
	 */
	void writeChunk(int chunkName) throws Exception {
		int chunkDataLength = dataBuffer.getPos();
		out.writeInt(chunkDataLength, 4); // Length
		out.writeInt(chunkName, 4); // Chunk name
		out.writeBuffer(dataBuffer, 0, chunkDataLength); // Data
		// The CRC covers the chunk name and data, the last 4 + length bytes written.
		out.writeInt((int) (out.crcTail(-4 - chunkDataLength)), 4); // CRC
	}

	/**
	 * Write the end chunk.
	 */
	void writeEnd() throws Exception {
		dataBuffer.setPos(0);
		writeChunk(1229278788); // "IEND"
	}

	/**
	 * Write the header chunk.
	 */
	void writeHeader() throws Exception {
		dataBuffer.setPos(0); // restart chunk
		dataBuffer.writeInt(image.width, 4);
		dataBuffer.writeInt(image.height, 4);
		dataBuffer.writeInt(bitDepth, 1);
		dataBuffer.writeInt(colorType, 1);
		dataBuffer.writeInt(0, 1); // Compression method
		dataBuffer.writeInt(0, 1); // Filter method
		dataBuffer.writeInt(0, 1); // Interlace method

		writeChunk(1229472850); // "IHDR"
	}

	/**
	 * Write palette.PNG expects r,g,b; a palette with alpha adds a transparency chunk
	 */
	void writePalette() throws Exception {
		if (colorType == 3) {
			dataBuffer.setPos(0); // restart chunk
			for (int i = 0; i < image.paletteRed.length; ++i) {
				dataBuffer.writeInt(image.paletteRed[i], 1);
				dataBuffer.writeInt(image.paletteGreen[i], 1);
				dataBuffer.writeInt(image.paletteBlue[i], 1);
			}

			writeChunk(1347179589); // "PLTE"

			if (image.paletteAlpha != null) {
				dataBuffer.setPos(0); // restart chunk
				for (int i = 0; i < image.paletteAlpha.length; ++i) {
					dataBuffer.writeInt(image.paletteAlpha[i], 1);
				}

				writeChunk(1951551059); // "tRNS"
			}
		}
	}

	/**
	 * Write the actual data chunk.
	 */
	void writeData() throws Exception {
		// All scanlines go into one chunk, which is then compressed
		dataBuffer.setPos(0); //restart chunk
		for (int y = 0; y < image.height; ++y) {
			writeScanline(y);
		}

		// Finish the data block
		dataBuffer.writeCompressed(dataBuffer.getPos());
		writeChunk(1229209940); // "IDAT"
	}

	/**
	 * Writing one scanline of data from the image.
	 */
	void writeScanline(int y) throws Exception {
		dataBuffer.writeInt(0, 1); // filter type none

		int i = y * image.width;
		int iEnd = i + image.width;

		switch (colorType) {
			case 0 : // greyscale
			case 3 : // indexed
				if (bitDepth == 8) {
					// Byte per pixel
					for (; i < iEnd; ++i) {
						dataBuffer.writeInt(image.indexedPixels[i], 1);
					}
				}
				else {
					// Multiple pixels per byte

					// Bottom "DepthN" bits turned on
					int DepthN = (1 << bitDepth) - 1;

					int shift;
					int s;

					while (i < iEnd) {
						s = 0;
						// First pixel of each byte goes into the highest bits
						for (shift = 8; ((shift -= bitDepth) >= 0) && (i < iEnd); ) {
							s |= ((image.indexedPixels[i++]) & DepthN) << shift;
						}

						dataBuffer.writeInt(s, 1);
					}
				}
				break;

			case 2 : // RGB
				for (; i < iEnd; ++i) {
					int pixel = image.argbPixels[i];
					// writeInt keeps only the low byte, so each shift selects one channel.
					dataBuffer.writeInt(pixel >>> 16, 1); // Red
					dataBuffer.writeInt(pixel >>> 8, 1); // Green
					dataBuffer.writeInt(pixel, 1); // Blue
				}
				break;

			case 6 : // RGBA
				for (; i < iEnd; ++i) {
					int pixel = image.argbPixels[i];
					dataBuffer.writeInt(pixel >>> 16, 1); // Red
					dataBuffer.writeInt(pixel >>> 8, 1); // Green
					dataBuffer.writeInt(pixel, 1); // Blue
					dataBuffer.writeInt(pixel >>> 24, 1); // Alpha
				}
				break;

			case 4 : // greyscale with alpha
				for (; i< iEnd; ++i) {
					int pixel = image.argbPixels[i];
					dataBuffer.writeInt(pixel, 1);
					dataBuffer.writeInt(pixel >>> 16, 1);
				}

				break;
		}
	}

	/**
	 * Write the signature to the stream
	 */
	void writeSignature() throws Exception {
		for (int i = 0; i < PngConstants.pngSignature.length; ++i) {
			out.writeInt(PngConstants.pngSignature[i], 1);
		}
	}
}
