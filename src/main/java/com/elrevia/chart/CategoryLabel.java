/*
 * Produces a label's text from a FormatSample taken from the data source's defaults, writing it
 * into the owner document's scratch buffer. getText and isLinked both go through adjustBuffer.
 * Until bindSource has run, both report no text.
 */
package com.elrevia.chart;

import com.elrevia.util.FormatSample;
import com.elrevia.util.ResettableCharBuffer;

public class CategoryLabel extends SeriesFormat2 implements ChartStyle {
   
   FormatSample source;

   CategoryLabel(DefaultChartDocument owner) {
      super(owner);
   }

   public String getText() {
      if (source == null) {
         return null;
      }
      
      // toString takes the text out of the owner's scratch buffer, so the String stays valid
      // however the buffer is used later.
      ResettableCharBuffer b = owner.getScratchBuffer();
      return adjustBuffer(b).toString();
   }

   void onReset() {
      owner.fireTitleChanged(1536);
   }
   
   public boolean isLinked() {
      if (source == null) {
         return false;
      }
      
      ResettableCharBuffer b = owner.getScratchBuffer();
      return adjustBuffer(b).length() > 0;
   }

   /**
    * Clears the buffer when no source is bound or writeTo reports nothing found, so callers never
    * read leftover scratch content; the same buffer is returned.
    */
   public ResettableCharBuffer adjustBuffer(ResettableCharBuffer buf) {
      boolean found = false;
      if (source != null) {
         found = source.writeTo(buf, getGroup());
      }
      if (!found) {
         buf.clear();
      }
      return buf;
   }
   
   void bindSource() {
      source = getDataSource().getDefaults();
   }
}
