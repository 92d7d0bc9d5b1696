package com.f1j.awt;

import com.elrevia.paint.Canvas;
import com.elrevia.paint.Font2;
import com.elrevia.paint.TextPainter;
import com.elrevia.util.Mapper;
import com.elrevia.util.Obj;

import java.awt.FontMetrics;

/**
 * An AWT text layout that measures text with AWT font metrics.
 */

public class TextLayout extends TextPainter {

	public static final long serialVersionUID = 1L;
	transient Font2 font2;
	transient int fontSize;
	transient FontCache fontCache;
	/**
	 * Evaluated once per instance and reported by canRotateText.
	 */
	transient boolean rotatable = Obj.isJava2orBetter();

	private transient FontMetrics metrics;

	public TextLayout(Adapter adapter) {
		super();
		fontCache = (FontCache) adapter.getGroup().getInstance(
				Mapper.m_strMap[3]);
	}

	public boolean canRotateText() {
		return rotatable;
	}

	public void setFont(Font2 font, Canvas context, int zoom, int dpi) {
		this.font = font;
		zoomPercent = zoom;
		this.dpi = dpi;
		invalidate();

		AwtPaintContext awtContext = (AwtPaintContext) context;
		// Rounds to nearest, because 72,000 is half of the 144,000 divisor. Height 200 at 96 dpi
		// and 100% gives 1,992,000 / 144,000 = 13.
		int fontSize = (font.size * dpi * zoom + ((2 * 72) * 100) * 5) / (10 * (2 * 72) * 100);
		if (awtContext == null || awtContext.flushPoints() == null) {
			// Without a live graphics context, the metrics come from the font cache. They are
			// refreshed when the font object or the pixel size differs from the last call, or after a
			// live context was used.
			if (font != font2 || this.fontSize != fontSize) {
				this.fontSize = fontSize;
				font2 = font;

				FontEntry entry = fontCache.getFontEntry(font.getName(), fontSize,
						font.isBold(), font.isItalic());

				metrics = entry.metrics;

				originX = metrics.getMaxAscent();
				originY = metrics.getMaxDescent();
				spacing = originX + originY;
			}
		} else {
			// With a live graphics context, the context selects the font on every call and its
			// metrics are used.
			awtContext.setFont(font, zoom, dpi);
			metrics = awtContext.metrics;
			font2 = null;

			originX = metrics.getMaxAscent();
			originY = metrics.getMaxDescent();
			spacing = originX + originY;
		}
	}

	public int width(char c) {
		return metrics.charWidth(c);
	}

	public int width(char[] chars, int start, int len) {
		return metrics.charsWidth(chars, start, len);
	}
}
