package com.f1j.spreadsheet;

import com.elrevia.paint.PrintFormat;
import com.elrevia.util.BorderFormat;
import com.elrevia.util.RscBase;

/**
 * Print header and footer text and flags for one sheet. Most setters mark the book changed through
 * refresh().
 */
public class HeaderFooter extends PrintFormat implements PropertyHolder
{
	boolean enabled;
	boolean oddEvenPages;
	boolean alignWithMargins;
	boolean scaleWithDocument;
	boolean hidden;
	boolean firstPageDifferent;
	String header;
	String footer;
	HeaderFooterSection headerSection;
	HeaderFooterSection footerSection;
	Sheet sheet;

	/**
	 * Both indexes start at -1. They are copied and reset here but not otherwise used in this
	 * class.
	 */
	private int lastRowIndex = -1, lastColumnIndex = -1;

	HeaderFooter(Sheet sheet)
	{
		this.sheet = sheet;
		headerSection = new HeaderFooterSection(this);
		footerSection = new HeaderFooterSection(this);
	}

	public void clear()
	{
		footer = null;
		header = null;
		headerSection.clear();
		footerSection.clear();
	}

	/**
	 * The PrintFormat state is copied first. clear() then empties the sections before setHeader
	 * and setFooter, each of which calls refresh() and so marks the book changed.
	 */
	public void copyFrom(HeaderFooter src)
	{
		super.copyFrom(src);
		clear();
		enabled = src.enabled;
		oddEvenPages = src.oddEvenPages;
		alignWithMargins = src.alignWithMargins;
		scaleWithDocument = src.scaleWithDocument;
		hidden = src.hidden;
		setHeader(src.header);
		setFooter(src.footer);
		firstPageDifferent = src.firstPageDifferent;
		lastRowIndex = src.lastRowIndex;
		lastColumnIndex = src.lastColumnIndex;
		// Section contents are copied last, after clear() has emptied them.
		headerSection.copyFrom(src.headerSection);
		footerSection.copyFrom(src.footerSection);
	}

	public HeaderFooterSection getFooterSection()
	{
		return footerSection;
	}

    /**
     * Footer text.
     * @see #setFooter(String)
     */
	public String getFooter()
	{
		return footer;
	}

    /**
     * Header text
     * @see #setHeader(String)
     */
	public String getHeader()
	{
		return header;
	}

	public HeaderFooterSection getHeaderSection()
	{
		return headerSection;
	}

	public void initFromResources(BorderFormat format)
	{
		super.initFromResources(format);
		clear();
		alignWithMargins = false;
		oddEvenPages = false;
		firstPageDifferent = false;
		hidden = false;
		scaleWithDocument = false;
		enabled = true;
		// Needs a non-null sheet with a book, unlike applyToSheet, which tolerates a null sheet.
		RscBase resources = Resources.getResources(
				sheet.getBook().getGroup(), format.m_lcidUI);
		// The default header and footer text comes from localized resources in the UI locale of
		// the format.
		setHeader(resources.getPlainText(35));
		setFooter(resources.getPlainText(36));
		lastColumnIndex = -1;
		lastRowIndex = -1;
	}

    /**
     * Use a different header/footer in the first page.
     * @see #setFirstPageDifferent
     */
	public boolean isFirstPageDifferent() { return firstPageDifferent; }

    /**
     * Scale header and footer text if the document is scaled.
     * @see #setScaleWithDocument
     */
	public boolean isScaleWithDocument() { return scaleWithDocument; }

    /**
     * Align header and footer text with margins of the document.
     * @see #setAlignWithMargins
     */
	public boolean isAlignWithMargins() { return alignWithMargins; }

    /**
     * Enable generating headers and footers when printing.
     * @see #setEnabled(boolean)
     */
	public boolean isEnabled() { return enabled; }

    /**
     * Use a different header/footer on odd and even pages.
     * @see #setOddEvenPages
     */
	public boolean isOddEvenPages() { return oddEvenPages; }

    /**
     * Hide the header and footer.
     * @see #setHidden(boolean)
     */
	public boolean isHidden() { return hidden; }

	public void refresh()
	{
		applyToSheet(false);
	}

	/**
	 * With clear false, marks the book changed and does not invalidate. With clear true, marks it
	 * unchanged and invalidates the sheet.
	 */
	void applyToSheet(boolean clear)
	{
		if (sheet!=null)
		{
			// The cast requires the sheet to be a SheetImpl, or a ClassCastException is thrown.
			SheetImpl sh = (SheetImpl)sheet;
			sh.book.markModified(!clear);
			if (clear)
				sh.refreshLayout(false, false, false);
		}
	}

    /**
     * Use a different header/footer in the first page.
     * @see #isFirstPageDifferent
     */
	public void setFirstPageDifferent(boolean state)
	{
		firstPageDifferent = state;
		refresh();
	}

    /**
     * Footer text. Also refreshes the sheet.
     * @see #setHeader
     */
	public void setFooter(String footer)
	{
		this.footer = footer;
		refresh();
	}

    /**
     * Scale header and footer text if the document is scaled.
     * @see #isScaleWithDocument
     */
	public void setScaleWithDocument(boolean state)
	{
		this.scaleWithDocument = state;
		refresh();
	}

    /**
     * Header text. Also refreshes the sheet.
     * @see #setFooter
     */
	public void setHeader(String header)
	{
		this.header = header;
		refresh();
	}

    /**
     * Align header and footer text with margins of the document.
     * @see #isAlignWithMargins
     */
	public void setAlignWithMargins(boolean state)
	{
		this.alignWithMargins = state;
		refresh();
	}

    /**
     * Enable generating headers and footers when printing. Does not
     * refresh the sheet.
     * @see #isEnabled
     */
	public void setEnabled(boolean state)
	{
		// Unlike most setters here, this does not call refresh(), so the book is not marked
		// changed.
		this.enabled = state;
	}

    /**
     * Use a different header/footer on odd and even pages. Does not
     * refresh the sheet.
     * @see #isOddEvenPages
     */
	public void setOddEvenPages(boolean state)
	{
		this.oddEvenPages = state;
	}

    /**
     * Hide the header and footer.
     * @see #isHidden
     */
	public void setHidden(boolean state)
	{
		this.hidden = state;
		refresh();
	}

	// PropertyHolder: a printed sheet's headings (HeaderSizer asks rows isActive, columns
	// isVisible) and its gridlines.
	public boolean isActive()
	{
		return printRowHeadings;
	}

	public boolean isVisible()
	{
		return printColumnHeadings;
	}

	public boolean isLocked()
	{
		return printGridlines;
	}
}
