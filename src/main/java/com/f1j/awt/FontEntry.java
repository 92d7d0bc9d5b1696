/*
 * Cache record pairing a font key with its Font and FontMetrics.
 */
package com.f1j.awt;

import java.awt.Font;
import java.awt.FontMetrics;

class FontEntry {
    Font font;

    FontMetrics metrics;

    String name;

    boolean bold;

    boolean italic;

    int size;
}
