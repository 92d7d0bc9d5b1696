package com.grid.mvc;

import com.elrevia.paint.PrintFormat;

/**
 * View codes shared across the grid. Each group is numbered on its own: scroll types run 0 to 9,
 * scroll icons 0 to 2 and context-menu contexts 0 to 1. The same number therefore means different
 * things in different groups, so compare a value only with constants of the group it came from.
 */
public interface ViewConstants {


	//   Standard scroll types.

	/**
   The scroll bar has received a scroll increment.
	 */

	public static final short eScrollUnitIncrement = 0;

	/**
   The scroll bar has received a scroll decrement.
	 */

	public static final short eScrollUnitDecrement = 1;

	/**
   The scroll bar has received a block increment.
	 */

	public static final short eScrollBlockIncrement = 2;

	/**
   The scroll bar has received a block decrement.
	 */

	public static final short eScrollBlockDecrement = 3;

	/**
   The scroll bar has received a track scroll event.
	 */

	public static final short eScrollTrack = 4;

	/**
   The adjustment value of the scroll bar has changed.
	 */

	public static final short eScrollAdjustmentValueChanged = 5;

	/**
   The scroll bar has received a wheel increment.
	 */

	public static final short eScrollWheelIncrement = 6;

	/**
   The scroll bar has received a wheel decrement.
	 */

	public static final short eScrollWheelDecrement = 7;

	/**
   The scroll bar has received a variable increment.
	 */

	public static final short eScrollVariableIncrement = 8;

	/**
   The scroll bar has received a variable decrement.
	 */

	public static final short eScrollVariableDecrement = 9;

	//   Scroll icon types.

	/**
   The generic scroll icon.
	 */

	public static final short eScrollIcon = 0;

	/**
   The horizontal scroll icon.
	 */

	public static final short eHScrollIcon = 1;

	/**
   The vertical scroll icon.
	 */

	public static final short eVScrollIcon = 2;


	//   Standard context menu contexts.

	/**
   The context menu's context is not specified.
	 */

	public static final short	eContextNone = 0;

  /**
   The context menu is over a tab.
   */

  public static final short  eContextTab = 1;


	//**************************************************************************
	//   Paper size constants.
	//**************************************************************************

	public final short kPaper10x14 = PrintFormat.SIZE_10X14;
	/**
	 * Interface fields are implicitly public, static and final, so these paper codes are shared
	 * constants even without the static modifier. Each one only mirrors a PaperSizes value, so the
	 * numbers are defined there. Every such value must be a short, or an int constant that fits in
	 * a short, or this assignment will not compile.
	 */
	public final short kPaper11x17 = PrintFormat.SIZE_11X17;
	public final short kPaperA3  = PrintFormat.A3;
	public final short kPaperA4  = PrintFormat.A4;
	public final short kPaperA4Small  = PrintFormat.A4_SMALL;
	public final short kPaperA5  = PrintFormat.A5;
	public final short kPaperB4  = PrintFormat.B4;
	public final short kPaperB5  = PrintFormat.B5;
	public final short kPaperCSheet  = PrintFormat.C_SHEET;
	public final short kPaperDSheet  = PrintFormat.D_SHEET;
	public final short kPaperEnv9  = PrintFormat.ENV_9;
	public final short kPaperEnv10  = PrintFormat.ENV_10;
	public final short kPaperEnv11  = PrintFormat.ENV_11;
	public final short kPaperEnv12  = PrintFormat.ENV_12;
	public final short kPaperEnv14  = PrintFormat.ENV_14;
	public final short kPaperEnvC5  = PrintFormat.ENV_C5;
	public final short kPaperEnvC3  = PrintFormat.ENV_C3;
	public final short kPaperEnvC4  = PrintFormat.ENV_C4;
	public final short kPaperEnvC6  = PrintFormat.ENV_C6;
	public final short kPaperEnvC65  = PrintFormat.ENV_C65;
	public final short kPaperEnvB4  = PrintFormat.ENV_B4;
	public final short kPaperEnvB5  = PrintFormat.ENV_B5;
	public final short kPaperEnvB6  = PrintFormat.ENV_B6;
	public final short kPaperEnvDL  = PrintFormat.ENV_DL;
	public final short kPaperEnvItaly  = PrintFormat.ENV_ITALY;
	public final short kPaperESheet  = PrintFormat.E_SHEET;
	public final short kPaperEnvMonarch  = PrintFormat.ENV_MONARCH;
	public final short kPaperEnvPersonal  = PrintFormat.ENV_PERSONAL;
	public final short kPaperExecutive  = PrintFormat.EXECUTIVE;
	public final short kPaperFanfoldLglGerman  = PrintFormat.FANFOLD_LGL_GERMAN;
	public final short kPaperFanfoldStdGerman  = PrintFormat.FANFOLD_STD_GERMAN;
	public final short kPaperFanfoldUS  = PrintFormat.FANFOLD_US;
	public final short kPaperFolio  = PrintFormat.FOLIO;
	public final short kPaperLedger  = PrintFormat.LEDGER;
	public final short kPaperLegal  = PrintFormat.LEGAL;
	public final short kPaperLetter  = PrintFormat.LETTER;
	public final short kPaperNote  = PrintFormat.NOTE;
	public final short kPaperLetterSmall  = PrintFormat.LETTER_SMALL;
	public final short kPaperQuarto  = PrintFormat.QUARTO;
	public final short kPaperStatement  = PrintFormat.STATEMENT;
	public final short kPaperTabloid  = PrintFormat.TABLOID;
}
