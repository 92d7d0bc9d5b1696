/*
 * Keeps a sheet's page setup as plain fields: margins in inches, paper as a size code or a custom
 * size in twips, scale, fit-to-page counts and the print flags. copyFrom and initFromResources
 * move the whole setup at once. The two paper-size setters decide whether paperEdge reads the
 * custom size or the size code. getPaperWidth and getPaperHeight turn the paper by the landscape
 * flag when they are read, so for a size code landscape may change at any time. The BorderFormat
 * it holds is passed on by reference, never copied.
 */
package com.elrevia.paint;

import com.elrevia.util.BorderFormat;
import com.elrevia.util.Obj;

/**
 * The page setup of a sheet or chart as the workbook file and the print job use it: margins in
 * inches, the paper (one of the size codes below, or a size of its own in twips), scaling and the
 * print options.
 */
public class PrintFormat extends Obj {

	/**
	 * Size codes run from 1 to 41 without gaps, in the same order as the pairs in paperTwips;
	 * paperEdge relies on this to find a code's pair at (code - 1) * 2.
	 */
	public static final short LETTER = 1;
	public static final short LETTER_SMALL = 2;
	public static final short TABLOID = 3;
	public static final short LEDGER = 4;
	public static final short LEGAL = 5;
	public static final short STATEMENT = 6;
	public static final short EXECUTIVE = 7;
	public static final short A3 = 8;
	public static final short A4 = 9;
	public static final short A4_SMALL = 10;
	public static final short A5 = 11;
	public static final short B4 = 12;
	public static final short B5 = 13;
	public static final short FOLIO = 14;
	public static final short QUARTO = 15;
	public static final short SIZE_10X14 = 16;
	public static final short SIZE_11X17 = 17;
	public static final short NOTE = 18;
	public static final short ENV_9 = 19;
	public static final short ENV_10 = 20;
	public static final short ENV_11 = 21;
	public static final short ENV_12 = 22;
	public static final short ENV_14 = 23;
	public static final short C_SHEET = 24;
	public static final short D_SHEET = 25;
	public static final short E_SHEET = 26;
	public static final short ENV_DL = 27;
	public static final short ENV_C5 = 28;
	public static final short ENV_C3 = 29;
	public static final short ENV_C4 = 30;
	public static final short ENV_C6 = 31;
	public static final short ENV_C65 = 32;
	public static final short ENV_B4 = 33;
	public static final short ENV_B5 = 34;
	public static final short ENV_B6 = 35;
	public static final short ENV_ITALY = 36;
	public static final short ENV_MONARCH = 37;
	public static final short ENV_PERSONAL = 38;
	public static final short FANFOLD_US = 39;
	public static final short FANFOLD_STD_GERMAN = 40;
	public static final short FANFOLD_LGL_GERMAN = 41;

	/** Width and height in twips of each size code, portrait, from LETTER on */
	private static final int[] paperTwips = { 12240, 15840, 12240, 15840, 15840, 24480, 24480, 15840, 12240,
			20160, 7920, 12240, 10440, 15120, 16838, 23811, 11906, 16838, 11906, 16838, 8391, 11906, 14173, 20069,
			10318, 14570, 12240, 18720, 12189, 15591, 14400, 20160, 15840, 24480, 12240, 15840, 5580, 12780,
			5940, 13680, 6480, 14940, 6840, 15840, 7200, 16560, 24480, 31680, 31680, 48960, 48960, 63360, 6236,
			12472, 9184, 12983, 18369, 25965, 12983, 18369, 6463, 9184, 6463, 12983, 14173, 20012, 9978, 14173,
			9978, 7087, 6236, 13039, 5580, 10800, 5220, 9360, 21420, 15840, 12240, 17280, 12240, 18720 };

	/**
	 * Margins are in inches: 0.75 at the sides, 1 at top and bottom, 0.5 for header and footer.
	 */
	public double leftMargin = 0.75;
	public double rightMargin = 0.75;
	public double topMargin = 1;
	public double bottomMargin = 1;
	public double headerMargin = 0.5;
	public double footerMargin = 0.5;
	public boolean printRowHeadings;
	public boolean printColumnHeadings;
	public boolean printGridlines;
	public boolean fitToPage;
	public boolean horizontallyCentered;
	public boolean verticallyCentered;
	public boolean noPrinterSettings;
	public boolean blackAndWhite;
	public boolean leftToRight;
	public boolean landscape;
	public boolean autoPageNumber = true;
	public boolean collated;
	/** Set while printing is switched off for the job */
	public boolean disabled;
	public int startPageNumber = 1;
	/**
	 * fitWidth and fitHeight are page counts, 1 by default; scale is a percentage, 100 by default.
	 */
	public int fitWidth = 1;
	public int fitHeight = 1;
	public int paperSize = LETTER;
	public int scale = 100;
	public int horizontalResolution;
	public int verticalResolution;
	public int copies = 1;
	/** A paper size of its own in twips; 0 while the size code applies */
	private int paperWidth;
	/**
	 * Stored portrait, like the pairs in paperTwips, so paperEdge turns both kinds of size the
	 * same way; only paperWidth decides whether the custom size applies.
	 */
	private int paperHeight;
	/** Set once a number format for the header and footer has been given */
	public boolean printFormatSet;
	/**
	 * The number format for the header and footer, set by initFromResources or setPrintFormat;
	 * copyFrom hands the same object on.
	 */
	protected BorderFormat formatInfo;

	public PrintFormat() {
	}

	/**
	 * Copies field by field; disabled and printFormatSet keep this object's values, and formatInfo
	 * ends up shared with src.
	 */
	public void copyFrom(PrintFormat src) {
		leftMargin = src.leftMargin;
		rightMargin = src.rightMargin;
		topMargin = src.topMargin;
		bottomMargin = src.bottomMargin;
		headerMargin = src.headerMargin;
		footerMargin = src.footerMargin;
		printRowHeadings = src.printRowHeadings;
		printColumnHeadings = src.printColumnHeadings;
		printGridlines = src.printGridlines;
		fitToPage = src.fitToPage;
		horizontallyCentered = src.horizontallyCentered;
		verticallyCentered = src.verticallyCentered;
		noPrinterSettings = src.noPrinterSettings;
		blackAndWhite = src.blackAndWhite;
		leftToRight = src.leftToRight;
		landscape = src.landscape;
		autoPageNumber = src.autoPageNumber;
		collated = src.collated;
		startPageNumber = src.startPageNumber;
		fitWidth = src.fitWidth;
		fitHeight = src.fitHeight;
		paperSize = src.paperSize;
		scale = src.scale;
		horizontalResolution = src.horizontalResolution;
		verticalResolution = src.verticalResolution;
		copies = src.copies;
		paperWidth = src.paperWidth;
		paperHeight = src.paperHeight;
		formatInfo = src.formatInfo;
	}

	/**
	 * Puts every setting back to its default and takes the number format of the given locale.
	 */
	public void initFromResources(BorderFormat format) {
		// Copying from a fresh instance resets every field that copyFrom covers, the custom paper
		// size included. formatInfo is assigned afterwards because the fresh instance's null would
		// otherwise stay.
		copyFrom(new PrintFormat());
		formatInfo = format;
	}

	public void setPrintFormat(BorderFormat formatInfo) {
		this.formatInfo = formatInfo;
	}

	public double getLeftMargin() {
		return leftMargin;
	}

	public void setLeftMargin(double margin) {
		leftMargin = margin;
	}

	public double getRightMargin() {
		return rightMargin;
	}

	public void setRightMargin(double margin) {
		rightMargin = margin;
	}

	public double getTopMargin() {
		return topMargin;
	}

	public void setTopMargin(double margin) {
		topMargin = margin;
	}

	public double getBottomMargin() {
		return bottomMargin;
	}

	public void setBottomMargin(double margin) {
		bottomMargin = margin;
	}

	public double getHeaderMargin() {
		return headerMargin;
	}

	public void setHeaderMargin(double margin) {
		headerMargin = margin;
	}

	public double getFooterMargin() {
		return footerMargin;
	}

	public void setFooterMargin(double margin) {
		footerMargin = margin;
	}

	public int getCopies() {
		return copies;
	}

	/**
	 * Stored as given; zero or negative counts are not checked here.
	 */
	public void setNumberOfCopies(int copies) {
		this.copies = copies;
	}

	public boolean isCollated() {
		return collated;
	}

	public void setCollated(boolean collated) {
		this.collated = collated;
	}

	public int getPaperSize() {
		return paperSize;
	}

	/**
	 * Selects a size code; a size of its own set before is dropped.
	 */
	public void setPaperSize(int paperSize) {
		this.paperSize = paperSize;
		// Zeroing paperWidth is what makes paperEdge fall back to the size code; paperHeight is
		// cleared with it.
		paperWidth = 0;
		paperHeight = 0;
	}

	/**
	 * Gives the paper a size of its own, in twips as it lies (turned when landscape).
	 */
	public void setPaperSize(int width, int height) {
		// The size is stored portrait, so in landscape the given width goes into paperHeight.
		// Example: 20160 by 12240 given in landscape stores paperWidth 12240 and paperHeight
		// 20160, and getPaperWidth reads back 20160. Turning landscape off later makes
		// getPaperWidth read 12240.
		paperWidth = landscape ? height : width;
		paperHeight = landscape ? width : height;
	}

	/** The paper width in twips as it lies, turned when landscape; letter for an unknown code */
	public int getPaperWidth() {
		// Asking paperEdge for the portrait width when not landscape, and for the portrait height
		// when landscape, is what turns the paper.
		return paperEdge(!landscape);
	}

	/** The paper height in twips as it lies, turned when landscape */
	public int getPaperHeight() {
		return paperEdge(landscape);
	}

	private int paperEdge(boolean width) {
		// Any positive paperWidth means a custom size is in force, whatever paperSize holds.
		if (paperWidth > 0) {
			return width ? paperWidth : paperHeight;
		}
		// A code outside 1 to 41, such as 0 or 42, falls back to index 0, the LETTER pair.
		// Example: A4 (9) gives i = 16, so the width is paperTwips[16] and the height
		// paperTwips[17].
		int i = paperSize >= LETTER && paperSize <= FANFOLD_LGL_GERMAN ? (paperSize - 1) * 2 : 0;
		return width ? paperTwips[i] : paperTwips[i + 1];
	}

	public boolean isLandscape() {
		return landscape;
	}

	/**
	 * Only the flag changes; a custom size already stored is not swapped, so from now on it reads
	 * turned.
	 */
	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public boolean isPrintScaleFitToPage() {
		return fitToPage;
	}

	public void setFitToPage(boolean fitToPage) {
		this.fitToPage = fitToPage;
	}

	public int getFitHPages() {
		return fitWidth;
	}

	public void setFitWidthPages(int pages) {
		fitWidth = pages;
	}

	public int getFitVPages() {
		return fitHeight;
	}

	public void setFitHeightPages(int pages) {
		fitHeight = pages;
	}

	public int getStartPageNumber() {
		return startPageNumber;
	}

	public void setStartPageNumber(int number) {
		startPageNumber = number;
	}

	public boolean isAutoPageNumbering() {
		return autoPageNumber;
	}

	public void setAutoPageNumbering(boolean auto) {
		autoPageNumber = auto;
	}

	public boolean isHCenter() {
		return horizontallyCentered;
	}

	public void setHCenter(boolean center) {
		horizontallyCentered = center;
	}

	public boolean isPrintVCenter() {
		return verticallyCentered;
	}

	public void setVCenter(boolean center) {
		verticallyCentered = center;
	}

	public boolean isLeftToRight() {
		return leftToRight;
	}

	public void setLeftToRight(boolean leftToRight) {
		this.leftToRight = leftToRight;
	}

	/**
	 * The no-colour setting lives in blackAndWhite, so isNoColor and setNoColor read and write
	 * that one flag.
	 */
	public boolean isNoColor() {
		return blackAndWhite;
	}

	public void setNoColor(boolean noColor) {
		blackAndWhite = noColor;
	}

	/**
	 * The heading and gridline flags start false; each getter and setter pair touches only its own
	 * flag.
	 */
	public boolean isPrintRowHeading() {
		return printRowHeadings;
	}

	public void setRowHeading(boolean print) {
		printRowHeadings = print;
	}

	public boolean isPrintColHeading() {
		return printColumnHeadings;
	}

	public void setColHeading(boolean print) {
		printColumnHeadings = print;
	}

	public boolean isPrintGridLines() {
		return printGridlines;
	}

	public void setGridLines(boolean print) {
		printGridlines = print;
	}
}
