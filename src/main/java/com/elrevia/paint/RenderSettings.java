package com.elrevia.paint;

/**
 * The settings of a print or preview job and the content it prints, as the job (PrintSetup) sees
 * them. Lengths are in points. countPages lays the content out for a Canvas and returns the
 * number of pages; paintPage paints one page onto it.
 */
public interface RenderSettings {

	boolean isVisible();

	void setEnabled(boolean enable);

	/**
	 * Paper sizes here are in points, while PrintFormat keeps twips; 20 twips make a point, so
	 * letter's 12240 twips is 612 points.
	 */
	double getPaperWidth();

	void setPaperWidth(double points);

	double getPaperHeight();

	void setPaperHeight(double points);

	double getLeftMargin();

	void setLeftMargin(double points);

	double getTopMargin();

	void setTopMargin(double points);

	double getRightMargin();

	void setRightMargin(double points);

	double getBottomMargin();

	void setBottomMargin(double points);

	int getPageIndex();

	void setPageIndex(int i);

	int getDirection();

	void setDirection(int i);

	int getCopies();

	void setCopies(int i);

	/**
	 * Collation is an int here, where PrintFormat keeps a boolean.
	 */
	int getCollated();

	void setCollated(int i);

	int countPages(Canvas printCanvas);

	void paintPage(Canvas canvas, int page);
}
