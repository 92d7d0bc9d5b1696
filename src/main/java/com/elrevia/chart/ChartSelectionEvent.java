/*
 * Event that carries only a source object and goes to ChartViewListener callbacks. Only this
 * package can create it.
 */
package com.elrevia.chart;

import java.util.EventObject;

public class ChartSelectionEvent extends EventObject
{
  ChartSelectionEvent(Object paramObject)
  {
    super(paramObject);
  }
}
