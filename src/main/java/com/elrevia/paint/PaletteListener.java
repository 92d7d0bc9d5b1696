/*
 * Receives each range change a GridMetrics reports after addListener.
 */
package com.elrevia.paint;

public interface PaletteListener
{

  public abstract void modified(PaletteChange palettechange);
}
