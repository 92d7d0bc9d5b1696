/*
 * Singly linked node carrying a FormatSample, created empty, and the next node.
 */
package com.f1j.spreadsheet;

import com.elrevia.util.FormatSample;

class ChainLink {
	FormatSample list = new FormatSample();
	ChainLink next;
}
