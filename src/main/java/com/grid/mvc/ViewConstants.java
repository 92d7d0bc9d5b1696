package com.grid.mvc;

import com.elrevia.paint.PaperSizes;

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

	public final short kPaper10x14 = PaperSizes.SIZE_10X14;
	/**
	 * Interface fields are implicitly public, static and final, so these paper codes are shared
	 * constants even without the static modifier. Each one only mirrors a PaperSizes value, so the
	 * numbers are defined there. Every such value must be a short, or an int constant that fits in
	 * a short, or this assignment will not compile.
	 */
	public final short kPaper11x17 = PaperSizes.SIZE_11X17;
	public final short kPaperA3  = PaperSizes.A3;
	public final short kPaperA4  = PaperSizes.A4;
	public final short kPaperA4Small  = PaperSizes.A4_SMALL;
	public final short kPaperA5  = PaperSizes.A5;
	public final short kPaperB4  = PaperSizes.B4;
	public final short kPaperB5  = PaperSizes.B5;
	public final short kPaperCSheet  = PaperSizes.C_SHEET;
	public final short kPaperDSheet  = PaperSizes.D_SHEET;
	public final short kPaperEnv9  = PaperSizes.ENV_9;
	public final short kPaperEnv10  = PaperSizes.ENV_10;
	public final short kPaperEnv11  = PaperSizes.ENV_11;
	public final short kPaperEnv12  = PaperSizes.ENV_12;
	public final short kPaperEnv14  = PaperSizes.ENV_14;
	public final short kPaperEnvC5  = PaperSizes.ENV_C5;
	public final short kPaperEnvC3  = PaperSizes.ENV_C3;
	public final short kPaperEnvC4  = PaperSizes.ENV_C4;
	public final short kPaperEnvC6  = PaperSizes.ENV_C6;
	public final short kPaperEnvC65  = PaperSizes.ENV_C65;
	public final short kPaperEnvB4  = PaperSizes.ENV_B4;
	public final short kPaperEnvB5  = PaperSizes.ENV_B5;
	public final short kPaperEnvB6  = PaperSizes.ENV_B6;
	public final short kPaperEnvDL  = PaperSizes.ENV_DL;
	public final short kPaperEnvItaly  = PaperSizes.ENV_ITALY;
	public final short kPaperESheet  = PaperSizes.E_SHEET;
	public final short kPaperEnvMonarch  = PaperSizes.ENV_MONARCH;
	public final short kPaperEnvPersonal  = PaperSizes.ENV_PERSONAL;
	public final short kPaperExecutive  = PaperSizes.EXECUTIVE;
	public final short kPaperFanfoldLglGerman  = PaperSizes.FANFOLD_LGL_GERMAN;
	public final short kPaperFanfoldStdGerman  = PaperSizes.FANFOLD_STD_GERMAN;
	public final short kPaperFanfoldUS  = PaperSizes.FANFOLD_US;
	public final short kPaperFolio  = PaperSizes.FOLIO;
	public final short kPaperLedger  = PaperSizes.LEDGER;
	public final short kPaperLegal  = PaperSizes.LEGAL;
	public final short kPaperLetter  = PaperSizes.LETTER;
	public final short kPaperNote  = PaperSizes.NOTE;
	public final short kPaperLetterSmall  = PaperSizes.LETTER_SMALL;
	public final short kPaperQuarto  = PaperSizes.QUARTO;
	public final short kPaperStatement  = PaperSizes.STATEMENT;
	public final short kPaperTabloid  = PaperSizes.TABLOID;
}
