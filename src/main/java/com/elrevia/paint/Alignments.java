package com.elrevia.paint;

/**
 * Converts between the alignment codes of the file and API (horizontal 1 left, 2 center, 3 right,
 * 4 justify, 7 distributed; vertical 1 top, 2 center, 3 bottom, 4 justify, 7 distributed) and
 * those of the text layout (horizontal 1 left, 2 center, 3 right, 5 justify; vertical 0 top, 1
 * center, 2 bottom, 3 justify). Unknown codes give left and top.
 */
public class Alignments {

	public static int fromApiHorizontal(int align) {
		switch (align) {
		case 2:
		case 3:
			// Left, center and right keep their numbers both ways.
			return align;
		case 4:
		case 7:
			// Justify and distributed both become 5, so toApiHorizontal gives 4 back for either.
			return 5;
		}
		return 1;
	}

	public static int toApiHorizontal(int align) {
		switch (align) {
		case 2:
		case 3:
			return align;
		case 5:
			return 4;
		}
		return 1;
	}

	public static int fromApiVertical(int align) {
		switch (align) {
		case 2:
		case 3:
		case 4:
			// 2 to 4 move down by one: bottom 3 becomes 2.
			return align - 1;
		case 7:
			return 3;
		}
		return 0;
	}

	public static int toApiVertical(int align) {
		// Layout codes 0 to 3 come back as 1 to 4. Distributed comes back as 4, justify.
		return align >= 0 && align <= 3 ? align + 1 : 1;
	}
}
