/*
 * Declares what a chart data label exposes: placement, alignment, rotation, text, visibility and
 * type.
 */
package com.elrevia.chart;

public interface DataLabel extends PlotArea {
   short getLabelPlacement();

   short getLabelAlignment();

   short getLabelRotation();

   String getLabelText();

   boolean isLabelVisible();

   void setLabelText(String text, boolean custom);

   short getType();

   boolean isAutomaticText();
}
