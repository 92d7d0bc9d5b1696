package com.f1j.image;


public class PixelImage {
    public int mode;
    
    public boolean	trueColor;	// Includes alpha channel
    public int		width;
    public int		height;
    public int		bitDepth;
    public int[]	argbPixels;
    public byte[]	indexedPixels;
    public byte[]	paletteRed;
    public byte[]	paletteGreen;
    public byte[]	paletteBlue;
    public byte[]	paletteAlpha;


    /** Constructor for creating a true color, direct mode image. */
    public PixelImage(int width, int height, boolean trueColor) {
	mode = 0;
	this.width = width;
	this.height = height;
	this.trueColor = trueColor;
	argbPixels = new int[width * height];
    }


    /** Constructor for creating an indexed mode image with a fixed palette
	of gray-shades. */
    public PixelImage(int width, int height, int bitDepth, boolean trueColor) {
	mode = 2;
	this.width = width;
	this.height = height;
	this.bitDepth = bitDepth;
	this.trueColor = trueColor;

        if (trueColor) {
	    argbPixels = new int[width * height];
	}
	else {
	    indexedPixels = new byte[width * height];
	} // if

	int colors = 1 << bitDepth;

        paletteRed = new byte[colors];
        paletteGreen = new byte[colors];
        paletteBlue = new byte[colors];

	// Gray ramp spread over 0..255, e.g. bitDepth 4 gives 16 colors in steps of 255/15 = 17; a
	// bitDepth of 0 gives one color and divides by zero.
	for (int i = 0; i < colors; i++) {
	    paletteRed[i] =
	    paletteGreen[i] =
	    paletteBlue[i] = (byte)(255 / (colors - 1) * i);
	} // for
    }


    /** Constructor for creating an indexed mode image. */
    public PixelImage(int width, int height, int bitDepth,
		      byte[] paletteRed, byte[] paletteGreen,
		      byte[] paletteBlue, byte[] paletteAlpha) {
	mode = 1;
	this.width = width;
	this.height = height;
	this.bitDepth = bitDepth;
	this.paletteRed = paletteRed;
	this.paletteGreen = paletteGreen;
	this.paletteBlue = paletteBlue;
	this.paletteAlpha = paletteAlpha;
	trueColor = this.paletteAlpha != null;
	indexedPixels = new byte[width * height];
    }


    /** Expands an indexed pixel image to a true color image. */
    public PixelImage expand() {
	if (mode == 0) {
	    return this;
	} // if

	PixelImage expanded = new PixelImage(width, height, trueColor);

        int i = 0;

	if (mode == 1) {
	    // Walks backwards so the loop needs no separate bound; each index byte is masked to 0..255
	    // before the palette lookup, so the palette must be at least as long as the largest index
	    // used.
	    for (i = indexedPixels.length; i-- > 0; ) {
		expanded.argbPixels[i]  = (paletteRed[indexedPixels[i] & 0xFF] & 0xFF) << 16;
		expanded.argbPixels[i] |= (paletteGreen[indexedPixels[i] & 0xFF] & 0xFF) << 8;
		expanded.argbPixels[i] |= paletteBlue[indexedPixels[i] & 0xFF] & 0xFF;

		if (trueColor) {
		    expanded.argbPixels[i] |= (paletteAlpha[indexedPixels[i] & 0xFF] & 0xFF) << 24;
		} // if
	    } // for
	}
	else {
	    if (trueColor) {
		for (i = argbPixels.length; i-- > 0; ) {
		    int argb = argbPixels[i];

		    // Mode 2 true color packs gray in the low byte and alpha in bits 16..23; alpha moves
		    // to the top byte and gray is copied into all three color bytes.
		    expanded.argbPixels[i]  = (argb & 0xFF0000) << 8;
		    argb &= 0xFF;
		    expanded.argbPixels[i] |= argb | (argb << 8) | (argb << 16);
		} // for
	    }
	    else {
		for (i = indexedPixels.length; i-- > 0; ) {
		    int gray = paletteRed[indexedPixels[i] & 0xFF] & 0xFF;

		    expanded.argbPixels[i]  = gray | (gray << 8) | (gray << 16);
		} // for
	    } // if
	} // if

	return expanded;
    }


    /**
     * Keeps p[0..last) sorted ascending and returns the new count; lastColor skips the search when
     * the same color repeats, as in runs of equal pixels. p needs room for one more entry than
     * last.
     */
    private int insertSorted(int[] p, int last, int value) {
	if (last == 0) {
	    // Insert into empty array
	    p[0] = value;
	    lastColor = value;

	      return 1;
	} // if
	    
	if (lastColor == value) {
	    return last;	// match with previous value
	} // if

	// Search
	int i, j, k;

	for (i = 0, j = last - 1; i <= j; ) {
	    k = (i + j) / 2;

	    if (p[k] == value) {
		lastColor = value;

		return last;
	    } // if
	    if (value < p[k]) {
		j = k - 1;
	    }
	    else {
		i = k + 1;
	    } // if
	} // for

	// Insert
	lastColor = value;

	// j is the index of predecessor of value
	i = j < i ? i : j;

	for (k = last; k > i; k--) {
	    p[k] = p[k - 1];
	} // for

	p[i] = value;

	return last + 1;
    }


    /**
     * Binary search over p[0..last); returns -1 when value is absent.
     */
    private int indexOfSorted(int[] p, int last, int value) {
	// Search
	int i, j, k;

	for (i = 0, j = last - 1; i <= j; ) {
	    k = (i + j) / 2;

	    if (p[k] == value) {
		return k;
	    } // if
	    if (value < p[k]) {
		j = k - 1;
	    }
	    else {
		i = k + 1;
	    } // if
	} // for

	return -1;
    }


    /** Returns a true color image if possible or an indexed mode image
	with up to 256 colors. */
    public PixelImage compact() {
	PixelImage compacted = this;

	int i = 0;
	int last = 0;

	switch (mode) {
	case 0:
	    // Try usage of indexed mode
	    int[] palette = new int[256 + 1];

	    last = 0;

	    boolean isGrayScale = true;
	    boolean isGrayNoAlpha = trueColor;

	    for (i = argbPixels.length; i-- > 0; ) {
		int argb = argbPixels[i];

		if (last <= 256) {
		    last = insertSorted(palette, last, argb);

		    // Past 256 colors only an opaque image can still be simplified, by dropping alpha, so
		    // other cases stop early.
		    if (last > 256 && !isGrayNoAlpha) return this;
		} // if

		// Check for gray shades
		isGrayScale &= ((argb & 0xFF) == (argb >>> 8 & 0xFF)) && ((argb & 0xFF) == (argb >>> 16 & 0xFF));

		// Check for opacity
		isGrayNoAlpha &= (argb & 0xFF000000) == 0xFF000000;
	    } // for

	    if (last > 256 && !isGrayNoAlpha && !isGrayScale) return this;

	    boolean hasAlpha = trueColor && !isGrayNoAlpha;

	    if (isGrayScale) {
		// use a fixed palette
		compacted = new PixelImage(width, height, 8, hasAlpha);

		if (hasAlpha) {
		    // Create a direct mode image from an ARGB gray scale
		    for (i = argbPixels.length; i-- > 0; ) {
			int argb = argbPixels[i];

			// GGGGGGGGAAAAAAAA
			compacted.argbPixels[i]  = (argb & 0xFF);
			// Gray in the low byte, alpha in bits 16..23, the layout expand reads back.
			compacted.argbPixels[i] |= (argb & 0xFF000000) >>> 8;
		    } // for
		}
		else {
		    // Create an indexed mode image from an RGB and ARGB gray scale
		    for (i = argbPixels.length; i-- > 0; ) {
			// The low byte is the gray level, used directly as an index into the fixed gray
			// palette.
			compacted.indexedPixels[i] = (byte)argbPixels[i];
		    } // for
		} // if
	    }
	    else if (last <= 256) {
		int bitDepth = 8;

		// 3..16 colors take 4 bits, 1..2 take 1 bit, otherwise 8.
		if (last <= 16) {
		    bitDepth = 4;
		} // if

		if (last <= 2) {
		    bitDepth = 1;
		} // if

		// Convert direct colors to indexed colors
		byte[] indexedRed = new byte[last];
		byte[] indexedGreen = new byte[last];
		byte[] indexedBlue = new byte[last];
		byte[] indexedAlpha;

		if (hasAlpha) {
		    indexedAlpha = new byte[last];
		}
		else {
		    indexedAlpha = null;
		} // if

		for (i = last; i-- > 0; ) {
		    indexedRed[i] = (byte)(palette[i] >> 16);
		    indexedGreen[i] = (byte)(palette[i] >> 8);
		    indexedBlue[i] = (byte)palette[i];

		    if (hasAlpha) {
		        indexedAlpha[i] = (byte)(palette[i] >> 24);
		    } // if
		} // for

		compacted = new PixelImage(width, height, bitDepth, indexedRed,
		    indexedGreen, indexedBlue, indexedAlpha);

		for (i = argbPixels.length; i-- > 0; ) {
		    // Every pixel color was inserted while last stayed at most 256, so the search always
		    // finds it.
		    compacted.indexedPixels[i] = (byte)indexOfSorted(palette, last, argbPixels[i]);
		} // for
	    }
	    else {
		// Too many colors for a palette, but the alpha channel is not needed
		compacted = new PixelImage(width, height, false);
		// Shares the pixel array with this image instead of copying it.
		compacted.argbPixels = argbPixels;
	    } // if
	    break;
	case 1:
	    // Determine if image really uses alpha
	    // Don't check transparent colors that are not used
	    if (trueColor) {
		int colors = paletteRed.length;
		boolean[] used = new boolean[colors];

		// Stops once every palette entry is seen as used.
		for (i = indexedPixels.length; i-- > 0 && last < colors; ) {
		    int key = indexedPixels[i] & 0xFF;

		    if (!used[key]) {
			used[key] = true;
		        last++;
		    } // if
		} // for

		// Test for opaque palette
		boolean opaque = trueColor;

		for (i = colors; i-- > 0 && opaque; ) {
		    // Alpha of unused entries does not matter.
		    opaque &= ((paletteAlpha[i] & 0xFF) == 255 || !used[i]);
		} // for

		if (opaque) {
		    // Can save memory
		    compacted = new PixelImage(width, height, bitDepth, paletteRed, 
			paletteGreen, paletteBlue, null);

		    // Shares the index array with this image.
		    compacted.indexedPixels = indexedPixels;
		} // if
	    } // if
	    break;
	case 2:
	    // Determine if image really uses alpha
	    boolean opaque = trueColor;

	    // Only a true color image holds argbPixels.
	    for (i = trueColor ? argbPixels.length : 0; i-- > 0 && opaque; ) {
		opaque &= (argbPixels[i] & 0xFF000000) == 0xFF000000;
	    } // for

	    if (opaque) {
		compacted = new PixelImage(width, height, bitDepth, false);

		for (i = argbPixels.length; i-- > 0; ) {
		    compacted.indexedPixels[i] = (byte)argbPixels[i];
		} // for
	    } // if
	} // switch

	return compacted;
    }


    /**
     * Color of the last insertSorted call, reset whenever last is 0.
     */
    private int lastColor = -1;

}
