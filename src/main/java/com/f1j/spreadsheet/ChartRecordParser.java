/*
 * Reads a chart's records one at a time in parseRecords and writes what they hold into the
 * document, plot and chart object inherited from ChartParserBase: page setup, plot type, axes,
 * legend, text, series and trend lines. The reader's opcode picks the case. Many records only
 * choose a current target, such as a line, fill, marker, axis, legend, label or position, which is
 * kept in local variables. The records that follow then fill in that target, so the order of
 * records matters, and opcode 4148 clears most targets. Series records build SeriesEntry objects
 * that collect per-series formatting and join entries when bound to a chart group. Later
 * chart-type records and all-series default formats are then applied across entries, filtered by
 * group. Small helpers convert legacy codes, colours, 16.16 sizes and legacy dates.
 */
package com.f1j.spreadsheet;

import com.elrevia.chart.DefaultChartDocument;
import com.elrevia.chart.SeriesFormat2;
import com.elrevia.chart.BaseFormat;
import com.elrevia.chart.ValueFormatFlags;
import com.elrevia.chart.ChartSeriesOptions;
import com.elrevia.chart.ChartFormatBase;
import com.elrevia.chart.ChartElement;
import com.elrevia.chart.AxisScale;
import com.elrevia.chart.ElementProperties;
import com.elrevia.chart.CountedElement;
import com.elrevia.chart.DataLabelFormat;
import com.elrevia.chart.DataPointStyle;
import com.elrevia.chart.DataPoint;
import com.elrevia.chart.ChartSeries;
import com.elrevia.chart.ScaleBase;
import com.elrevia.chart.DateScale;
import com.elrevia.chart.TrendLine2;
import com.elrevia.paint.CellValue;
import com.elrevia.paint.ColorState;
import com.elrevia.chart.DataSet;
import com.elrevia.paint.CellValue2;
import com.elrevia.util.F1Exception;
import com.elrevia.util.Obj;
import com.elrevia.util.ObjArrayList;
import com.elrevia.util.DateTimeParts;

import java.io.IOException;

/**
 * Reads the records of a chart stream and applies them to the chart model.
 */
class ChartRecordParser extends ChartParserBase {
   /**
    * The same object is also cast to SheetContext for opcode, pos, recordType and book, so the
    * source passed in must be a SheetContext as well, or those casts throw.
    */
   RecordSource reader;
   /**
    * Holds bound SeriesEntry objects in the order bindIndex added them. getEntry, findChart,
    * setChartType and the all-series fan-out loops in parseRecords iterate over this list. An
    * entry that was never bound is not here.
    */
   ObjArrayList entries;
   /**
    * Starts at -1, so the first setChartType call can tell that no type has been recorded yet.
    */
   short chartType;

   ChartRecordParser(GRChart chart, RecordSource source, boolean embedded) {
      super(chart, embedded);
      this.reader = source;
      // indexedColors decides whether colour records carry palette indexes read from the stream,
      // or only RGB values matched with palette.nearestColorIndex. It also decides whether several
      // records carry extra trailing fields.
      this.indexedColors = this.reader.bigFormat || this.reader.extendedIndex;
      // legacyFormat holds for record types 4 and 11. It turns on the code remapping in mapCode,
      // mapAngle, mapStyle and convertDate, and it shortens several records.
      this.legacyFormat = ((SheetContext)this.reader).recordType == 4 || ((SheetContext)this.reader).recordType == 11;
      this.entries = new ObjArrayList();
      this.chartType = -1;
   }

   /**
    * Only the first type seen is kept in chartType, and setSeriesVisible(type, false) is called
    * for it. Any later different type calls setSeriesVisible(5, false) instead. Because chartType
    * is not updated then, a third different type does the same. For example, types 1 then 2 give
    * setSeriesVisible(1) and then setSeriesVisible(5).
    */
   void setChartType(short type, short group, short axisGroup) {
      if (this.chartType != type) {
         if (this.chartType == -1) {
            DefaultChartDocument document = super.document;
            this.chartType = type;
            document.setSeriesVisible(type, false);
         } else {
            super.document.setSeriesVisible((short) 5, false);
         }
      }

      // The type and axis group then go to every bound entry. applyMarker acts only on entries
      // whose index equals group, so series bound later in the stream are not retyped by this
      // call.
      int count = this.entries.size;

      for (int i = 0; i < count; ++i) {
         SeriesEntry entry = this.getEntry(i);
         entry.applyMarker(type, group, axisGroup);
      }

   }

   /**
    * Accepts 8 to 63 inclusive and returns fallback otherwise. So 7 and 64 give the fallback and
    * 63 is kept. The colour readers pass 0 or 1 as the fallback, depending on the field.
    */
   int checkRangeOr(int value, int fallback) {
      return value >= 8 && value <= 63 ? value : fallback;
   }

   /**
    * Used for the line pattern in opcode 4103. In legacy format, codes 0, 6, 7 and 8 all become 1,
    * 1 becomes 4, 3 becomes 5, 4 becomes 9 and 5 becomes 255. Code 2 and any other code pass
    * through, and outside legacy format nothing changes.
    */
   int mapCode(int code) {
      if (this.legacyFormat) {
         switch(code) {
            case 0:
            case 6:
            case 7:
            case 8:
               return 1;
            case 1:
               return 4;
            case 2:
               return 2;
            case 3:
               return 5;
            case 4:
               return 9;
            case 5:
               return 255;
         }
      }

      return code;
   }

   /**
    * Used for the line weight argument in opcode 4103. In legacy format, -1, 0, 1 and 2 become 0,
    * 15, 30 and 45, and anything else is returned unchanged.
    */
   int mapAngle(int code) {
      if (this.legacyFormat) {
         switch(code) {
            case -1:
               return 0;
            case 0:
               return 15;
            case 1:
               return 30;
            case 2:
               return 45;
         }
      }

      return code;
   }

   /**
    * Used for text angles in opcodes 4126 and 4133. 255 becomes 91, values up to 90, negatives
    * included, pass through, and values above 90 become 90 minus the value. For example, 100 gives
    * -10 and 180 gives -90.
    */
   int mapIndex(int value) {
      if (value == 255) {
         return 91;
      } else {
         return value > 90 ? 90 - value : value;
      }
   }

   /**
    * Used for the date-scale unit in opcode 4194. In legacy format, 0, 1 and 2 become 3, 5 and 7,
    * and any other value, or any value outside legacy format, is returned as is.
    */
   short mapStyle(short style) {
      if (this.legacyFormat) {
         switch(style) {
            case 0:
               return 3;
            case 1:
               return 5;
            case 2:
               return 7;
         }
      }

      return style;
   }

   /**
    * Only legacy input is converted, and only for units 1 and 2. Every other case returns value
    * untouched. The result is the serial that DateTimeParts.computeSerial yields for the first day
    * of a month (unit 1) or of a year (unit 2).
    */
   double convertDate(double value, short unit) {
      if (this.legacyFormat) {
         int month;
         switch(unit) {
            case 1:
               DateTimeParts date = new DateTimeParts();
               // Unit 1 counts months from January 1900. For example, 1405 gives month 1405 % 12 +
               // 1 = 2 and year 1405 / 12 + 1900 = 2017, so the date used is 1 February 2017.
               month = (int)(value % (double)12) + 1;
               int year = (int)(value / (double)12) + 1900;
               date.setDate(month, 1, year);
               date.computeSerial();
               value = date.serial;
               break;
            case 2:
               DateTimeParts yearDate = new DateTimeParts();
               int baseYear = 1900;
               // Unit 2 counts years from 1900, so 5 gives 1 January 1905. A fractional value is
               // truncated by the int cast.
               yearDate.setDate(1, 1, (int)(value + (double)baseYear));
               yearDate.computeSerial();
               value = yearDate.serial;
         }
      }

      return value;
   }

   SeriesEntry getEntry(int index) {
      ObjArrayList list = this.entries;
      // An index at or beyond size yields null rather than an exception.
      return (SeriesEntry)(index >= list.size ? null : list.items[index]);
   }

   /**
    * Linear search that returns the chart of the first bound entry whose id matches, or null. Ids
    * come from opcode 4102 or from opcode 4170, which stores the value read minus one.
    */
   ChartSeries findChart(int id) {
      int count = this.entries.size;

      for(int i = 0; i < count; ++i) {
         SeriesEntry entry = this.getEntry(i);
         if (entry.id == id) {
            return entry.chart;
         }
      }

      return null;
   }

   // Converts a 16.16 fixed-point value.
   double toFixedPoint(int value) {
      // The mask reads the 32 bits as unsigned before dividing. For example, 0x00018000 gives 1.5,
      // and an int of -1 gives just under 65536 rather than a negative number.
      return (double)((long)value & 4294967295L) / 65536.0D;
   }

   /**
    * Runs until opcode 10 arrives, or opcode 512 when embedded. An IOException from the reader
    * leaves the method. The locals below are the current targets and modes that later records read
    * and change. Unknown opcodes fall to default and are skipped.
    */
   void parseRecords() throws IOException {
      // Created once, on the first opcode 4198 that has a current fill, and reused for later ones.
      EscherShape fillReader = null;
      // Data points that received their own label from opcode 4135 case 4. A following series-wide
      // label skips these points and then empties the list.
      ObjArrayList labeledPoints = new ObjArrayList();
      DataLabelFormat label = null;
      DataPoint point = null;
      ChartElement axis = null;
      // A format whose line and fill become the current line and fill at the next opcode 4146,
      // which then clears this value.
      BaseFormat pendingFrame = null;
      // Alternates between the plot's xFormat and yFormat on successive 4157 records.
      BaseFormat dropBar = null;
      SeriesFormat2 defaultText = null;
      ChartSeriesOptions legend = null;
      CellValue fill = null;
      DataPointStyle marker = null;
      ValueFormatFlags position = null;
      ColorState line = null;
      // The entry being built. It is opened by opcode 4099 and closed by 4165, 4171 or 4187. While
      // it is open, title and link records go to it instead of to label text.
      SeriesEntry series = null;
      // Link formula from opcode 4177 when a label is pending. Opcode 4135 consumes it and then
      // resets it.
      SheetView linkFormula = null;
      String labelText = null;
      // Chart group number from opcode 4116. It is passed to setChartType and to the all-series
      // fan-out so that only entries of that group are touched.
      short chartGroup = 0;
      // Axis group from opcode 4161. It picks the value axis in 4125 and 4135 and is passed on to
      // setChartType.
      short axisIndex = 0;
      // Used as 0 or 1 flags. formattingSeries sends format records to the current series, and
      // formattingAll sends them to every bound entry of chartGroup. Both are cleared by 4102,
      // 4148 and the records that close a series.
      int formattingSeries = 0;
      int formattingAll = 0;
      // Set from opcode 4164. When it is set and opcode 4161 selects axis group 0, the plot's
      // valueFormat becomes the position target.
      int manualPlotArea = 0;
      // 1 unless opcode 4132 has cleared it, and opcode 4148 sets it back. Only while it is 1 does
      // opcode 4133 create a new label and opcode 4135 case 4 attach data labels.
      int standaloneText = 1;
      // Set by opcode 4195 and cleared by 4148. While it is set, opcode 4117 is skipped entirely,
      // so its fields are not read.
      int inDataTable = 0;

      while(true) {
         this.reader.nextRecord();
         switch(((SheetContext)this.reader).opcode) {
            case 10:
               return;
            // Each of these four opcodes reads one double into the matching margin of
            // document.titleFormat.
            case 38:
            case 39:
            case 40:
            case 41: {
               double margin;
               switch(((SheetContext)this.reader).opcode) {
                  case 38:
                     margin = this.reader.readDouble();
                     super.document.titleFormat.leftMargin = margin;
                     break;
                  case 39:
                     margin = this.reader.readDouble();
                     super.document.titleFormat.rightMargin = margin;
                     break;
                  case 40:
                     margin = this.reader.readDouble();
                     super.document.titleFormat.topMargin = margin;
                     break;
                  case 41:
                     margin = this.reader.readDouble();
                     super.document.titleFormat.bottomMargin = margin;
               }
               break;
            }
            // Every field is read in a fixed order first. startPageNumber, the fit sizes and the
            // header and footer margins are always kept. The rest are kept only when bit 4 of
            // options is clear.
            case 161: {
               DataSet setup = super.document.titleFormat;
               short paperSize = this.reader.readShort();
               short scale = this.reader.readShort();
               setup.startPageNumber = this.reader.readUnsignedShort();
               setup.fitWidth = this.reader.readUnsignedShort();
               setup.fitHeight = this.reader.readUnsignedShort();
               int options = this.reader.readUnsignedShort();
               short horizontalResolution = this.reader.readShort();
               short verticalResolution = this.reader.readShort();
               setup.headerMargin = this.reader.readDouble();
               setup.footerMargin = this.reader.readDouble();
               int copies = this.reader.readUnsignedShort();
               setup.noPrinterSettings = (options & 4) != 0;
               if (!setup.noPrinterSettings) {
                  setup.paperSize = paperSize;
                  setup.scale = scale;
                  setup.leftToRight = (options & 1) != 0;
                  // landscape is true when bit 2 is clear, and autoPageNumber below is true when
                  // bit 128 is clear. Both tests are inverted on purpose.
                  setup.landscape = (options & 2) == 0;
                  setup.blackAndWhite = (options & 8) != 0;
                  setup.horizontalResolution = horizontalResolution;
                  setup.verticalResolution = verticalResolution;
                  setup.copies = copies;
                  setup.autoPageNumber = (options & 128) == 0;
               }
               break;
            }
            // Ends parsing only for an embedded chart. Otherwise the record is ignored.
            case 512:
               if (this.embedded) {
                  return;
               }
               break;
            case 4098: {
               // The first two 16.16 values are read only to move past them.
               this.toFixedPoint(this.reader.readInt());
               this.toFixedPoint(this.reader.readInt());
               double width = this.toFixedPoint(this.reader.readInt());
               double height = this.toFixedPoint(this.reader.readInt());
               // Sizes are scaled by 20 and truncated. For example, a width of 0x01E00000 is 480.0
               // and becomes 9600.
               super.document.getPainter().setSize((int)(width * 20.0), (int)(height * 20.0));
               if (this.indexedColors || this.embedded) {
                  // The next opcode 4146 will make this format's line and fill current.
                  pendingFrame = super.document.seriesFormat;
               }
               break;
            }
            case 4099:
               // A new entry runs its instance initializer at once, so the chart object gets new
               // series data even if the entry is later dropped without binding.
               series = new SeriesEntry();
               formattingSeries = 0;
               break;
            // Chooses where the fill, line and marker of the records that follow will be written,
            // and resets both formatting flags. 65533 makes fresh stand-alone formats for the
            // default across all series. A point index of 0 or more targets that point's own
            // format objects, which needs series.chart from an earlier 4102. An index of -1
            // attaches the plot series to the current entry.
            case 4102: {
               formattingAll = 0;
               formattingSeries = 0;
               short pointIndex = this.reader.readShort();
               int seriesId = this.reader.readUnsignedShort();
               int seriesIndex = this.reader.readUnsignedShort();
               // 0xFFFD: default format for all series
               if (seriesIndex == 65533) {
                  formattingAll = 1;
                  fill = new CellValue();
                  line = new ColorState();
                  marker = new DataPointStyle();
               } else if (pointIndex >= 0 && series != null && series.chart != null) {
                  // The point's own objects become current, so later 4103, 4105 and 4106 records
                  // change the point directly. The only extra step is invertNegative, in 4106.
                  point = series.chart.pointAt(pointIndex);
                  fill = ((BaseFormat)point.markers).paintFormat;
                  line = ((BaseFormat)point.markers).shapeFormat;
                  marker = point.fillFormat;
               } else if (pointIndex == -1 && series != null) {
                  // When no series is returned, the record ends with both flags cleared and the
                  // previous targets still in place.
                  ChartSeries layout = super.plot.getOrCreateSeries(seriesIndex);
                  if (layout == null) {
                     break;
                  }
                  formattingSeries = 1;
                  series.chart = layout;
                  // This id is what findChart later matches for data labels and trend lines.
                  series.id = seriesId;
                  fill = ((BaseFormat)layout.markers).paintFormat;
                  line = ((BaseFormat)layout.markers).shapeFormat;
                  marker = layout.fillFormat;
               }
               break;
            }
            // Line format for the current line target. With indexedColors, the colour index field
            // comes after the flags. Otherwise the RGB value is matched to the nearest palette
            // colour. Bit 1 marks the line automatic, and then the pattern, weight and colour read
            // are not applied.
            case 4103:
               if (line != null) {
                  int rgb = this.readInt24();
                  int pattern = this.mapCode(this.reader.readShort());
                  int weight = this.mapAngle(this.reader.readShort());
                  short flags = this.reader.readShort();
                  int color;
                  if (this.indexedColors) {
                     color = this.checkRangeOr(this.reader.readShort(), 0);
                  } else {
                     color = super.palette.nearestColorIndex(rgb, -1);
                  }

                  if ((flags & 1) != 0) {
                     line.setAutomatic(true);
                  } else {
                     line.setFormat(pattern, color, weight, false);
                  }

                  // Where the line goes depends on the mode. In series mode it is copied to the
                  // series and each of its points. In all-series mode it goes to entries of
                  // chartGroup whose border has not been set yet. When the line is the current
                  // axis's border, bit 4 gives axis visibility.
                  if (formattingSeries != 0) {
                     series.applyTextStyle(line);
                  } else if (formattingAll != 0) {
                     int count = this.entries.size;

                     for(int i = 0; i < count; ++i) {
                        SeriesEntry entry = this.getEntry(i);
                        entry.applyText(line, chartGroup);
                     }
                  } else if (axis != null && ((ChartFormatBase)axis).borderFormat == line) {
                     axis.setVisible((flags & 4) != 0);
                  }
               }
               break;
            // Marker style. Size stays 100 unless indexedColors adds a size field. Flag bit 16
            // clears the background colour and bit 32 clears the foreground colour, both set to
            // -1. Bit 1 is passed on as the last argument of setMarker.
            case 4105:
               if (marker != null) {
                  int foregroundRgb = this.readInt24();
                  int backgroundRgb = this.readInt24();
                  short markerType = this.reader.readShort();
                  short flags = this.reader.readShort();
                  int size = 100;
                  int foreground;
                  int background;
                  if (this.indexedColors) {
                     foreground = this.checkRangeOr(this.reader.readShort(), 0);
                     background = this.checkRangeOr(this.reader.readShort(), 1);
                     size = this.reader.readInt();
                  } else {
                     foreground = super.palette.nearestColorIndex(foregroundRgb, -1);
                     background = super.palette.nearestColorIndex(backgroundRgb, -1);
                  }

                  if ((flags & 16) != 0) {
                     background = -1;
                  }

                  if ((flags & 32) != 0) {
                     foreground = -1;
                  }

                  marker.setMarker(foreground, background, size, markerType, (flags & 1) != 0);
                  if (formattingSeries != 0) {
                     series.applyFont(marker);
                  } else if (formattingAll != 0) {
                     int count = this.entries.size;

                     for(int i = 0; i < count; ++i) {
                        SeriesEntry entry = this.getEntry(i);
                        entry.applyAxis(marker, chartGroup);
                     }
                  }
               }
               break;
            // Area fill. Unlike the marker, the foreground falls back to 1 and the background to
            // 0. A texture string follows only in non-legacy indexed records whose pattern equals
            // 'Y'.
            case 4106:
               if (fill != null) {
                  int foregroundRgb = this.readInt24();
                  int backgroundRgb = this.readInt24();
                  short pattern = this.reader.readShort();
                  short flags = this.reader.readShort();
                  boolean automatic = (flags & 1) != 0;
                  boolean invert = (flags & 2) != 0;
                  int foreground;
                  int background;
                  if (this.indexedColors) {
                     foreground = this.checkRangeOr(this.reader.readShort(), 1);
                     background = this.checkRangeOr(this.reader.readShort(), 0);
                     if (!this.legacyFormat && pattern == 'Y') {
                        fill.setTexture(this.reader.readString());
                     }
                  } else {
                     foreground = super.palette.nearestColorIndex(foregroundRgb, -1);
                     background = super.palette.nearestColorIndex(backgroundRgb, -1);
                  }

                  if (automatic) {
                     fill.setAutoFill(true);
                  } else {
                     fill.setPattern(pattern, foreground, background, false);
                  }

                  // Legacy fills are converted after the pattern or automatic flag is set, so the
                  // conversion sees the final values.
                  if (this.legacyFormat) {
                     fill.convertLegacy();
                  }

                  // Bit 2 becomes invertNegative. In series mode it is set on the series, in
                  // all-series mode on entries of chartGroup whose fill is not yet set, and
                  // otherwise on the current point, if there is one.
                  if (formattingSeries != 0) {
                     series.applyPaintFlag(fill, invert);
                  } else if (formattingAll != 0) {
                     int count = this.entries.size;

                     for(int i = 0; i < count; ++i) {
                        SeriesEntry entry = this.getEntry(i);
                        entry.applyFillWith(fill, invert, chartGroup);
                     }
                  } else if (point != null) {
                     point.setInvertNegative(invert);
                  }
               }
               break;
            case 4107:
               // The short is read only in series or all-series mode, and it goes to the plot, not
               // to the series.
               if (formattingSeries != 0 || formattingAll != 0) {
                  super.plot.setLineWidth(this.reader.readShort());
               }
               break;
            // Bit tests run in a fixed priority and the first hit wins: bit 4 gives 2, bit 1 gives
            // 1, bit 2 gives 2, bit 16 gives 3, bit 32 gives 5, and no bit gives 0. So flags 0x11
            // give 1, not 3.
            case 4108: {
               short flags = this.reader.readShort();
               short showType = 0;
               if ((flags & 4) != 0) {
                  showType = 2;
               } else if ((flags & 1) != 0) {
                  showType = 1;
               } else if ((flags & 2) != 0) {
                  showType = 2;
               } else if ((flags & 16) != 0) {
                  showType = 3;
               } else if ((flags & 32) != 0) {
                  showType = 5;
               }

               if (formattingSeries != 0) {
                  series.applyWeight(showType);
               } else if (formattingAll != 0) {
                  int count = this.entries.size;

                  for(int i = 0; i < count; ++i) {
                     SeriesEntry entry = this.getEntry(i);
                     entry.applyStyle(showType, chartGroup);
                  }
               }
               break;
            }
            case 4109: {
               // Skips two bytes, then reads a one-byte length followed by that much text.
               this.reader.skip(2);
               String text = this.reader.readText(this.reader.readUnsignedByte());
               if (series != null) {
                  // With a series open, the text becomes the series title and marks textSet.
                  // Otherwise it is kept as labelText until opcode 4135 attaches it.
                  series.setTitle(text);
               } else {
                  labelText = text;
               }
               break;
            }
            case 4116: {
               // chartGroup is set here, so this record has to come before the type records of its
               // group for them to pick the right entries.
               this.reader.skip(16);
               short flags = this.reader.readShort();
               super.plot.setLegendHidden((flags & 1) != 0);
               chartGroup = this.reader.readShort();
               break;
            }
            // Makes the document's plotFormat the legend. It becomes the pending frame and its
            // valueFormat becomes the position target, so the following 4146 and 4175 records
            // apply to it.
            case 4117:
               if (inDataTable == 0) {
                  legend = super.document.plotFormat;
                  pendingFrame = legend;
                  position = ((SeriesFormat2)legend).valueFormat;
                  legend.setStacked(true);
                  int x = this.reader.readInt();
                  int y = this.reader.readInt();
                  int width = this.reader.readInt();
                  int height = this.reader.readInt();
                  // A one-byte placement follows, then one skipped byte, then flags whose bit 16
                  // is passed to setLegendVisible.
                  short placement = (short)this.reader.readUnsignedByte();
                  this.reader.skip(1);
                  short flags = this.reader.readShort();
                  boolean vertical = (flags & 16) != 0;
                  legend.setType(placement);
                  legend.setLegendVisible(vertical);
                  ((SeriesFormat2)legend).valueFormat.setBounds(x, y, width, height);
               }
               break;
            case 4119: {
               super.plot.setRowCount(this.reader.readShort());
               super.plot.setRedrawFlags(this.reader.readShort());
               short flags = this.reader.readShort();
               // Flag bit 1 chooses type 4, otherwise type 0.
               short type = (flags & 1) != 0 ? (short)4 : 0;
               this.setChartType(type, chartGroup, axisIndex);
               super.plot.setAutoUpdate((flags & 2) != 0);
               super.plot.setDirtyFlag((flags & 4) != 0);
               break;
            }
            case 4120: {
               // The type is set before the flags are read. That order does not affect the reader,
               // since setChartType reads nothing.
               this.setChartType((short) 1, chartGroup, axisIndex);
               short flags = this.reader.readShort();
               super.plot.setAutoUpdate((flags & 1) != 0);
               super.plot.setDirtyFlag((flags & 2) != 0);
               break;
            }
            case 4121: {
               super.plot.setSeriesLimit(this.reader.readShort());
               short holeSize = this.reader.readShort();
               // A hole size of 0 gives type 6. Any other value gives type 7 and is stored as the
               // variant.
               if (holeSize == 0) {
                  this.setChartType((short) 6, chartGroup, axisIndex);
               } else {
                  this.setChartType((short) 7, chartGroup, axisIndex);
                  super.plot.setVariant(holeSize);
               }

               // A trailing flag word is read only when hasPieFlags finds at least two more bytes.
               // Its bit 2 shows or hides the plot's labelFormat.
               if (this.hasPieFlags()) {
                  short flags = this.reader.readShort();
                  super.plot.labelFormat.setVisible((flags & 2) != 0);
               }
               break;
            }
            case 4122: {
               short flags = this.reader.readShort();
               short type;
               // Legacy records carry no type field and are treated as type 2.
               if (!this.legacyFormat) {
                  type = this.reader.readShort();
               } else {
                  type = 2;
               }

               this.setChartType(type, chartGroup, axisIndex);
               super.plot.setAutoUpdate((flags & 1) != 0);
               super.plot.setDirtyFlag((flags & 2) != 0);
               break;
            }
            case 4123:
               // Only indexed records carry radius, two skipped bytes and flags, where bit 1
               // chooses type 9 over 8. Otherwise nothing is read and type 8 is used.
               if (this.indexedColors) {
                  super.plot.setRadius(this.reader.readShort());
                  this.reader.skip(2);
                  short flags = this.reader.readShort();
                  short type = (flags & 1) != 0 ? (short)9 : 8;
                  this.setChartType(type, chartGroup, axisIndex);
               } else {
                  this.setChartType((short) 8, chartGroup, axisIndex);
               }
               break;
            // Makes one of the plot's line formats visible and selects its border as the current
            // line, ready for a following 4103. Value 3 is honoured only outside legacy format.
            // Its case falls into default, which does nothing, and unknown values leave line
            // unchanged.
            case 4124:
               switch(this.reader.readShort()) {
               case 0:
                  super.plot.lineFormat.setVisible(true);
                  line = ((ChartFormatBase)super.plot.lineFormat).borderFormat;
                  break;
               case 1:
                  super.plot.markerFormat.setVisible(true);
                  line = ((ChartFormatBase)super.plot.markerFormat).borderFormat;
                  break;
               case 2:
                  super.plot.trendFormat.setVisible(true);
                  line = ((ChartFormatBase)super.plot.trendFormat).borderFormat;
                  break;
               case 3:
                  if (!this.legacyFormat) {
                     super.plot.labelFormat.setVisible(true);
                     line = ((ChartFormatBase)super.plot.labelFormat).borderFormat;
                  }
               default:
                  break;
               }
               break;
            case 4125: {
               // Sixteen bytes after the axis type are skipped.
               short axisType = this.reader.readShort();
               this.reader.skip(16);
               if (axisType == 0) {
                  // The category axis group is used only for axis group 0. For other groups axis
                  // becomes null, and the axis records that follow are then ignored.
                  if (axisIndex == 0) {
                     axis = super.plot.axisGroup;
                  } else {
                     axis = null;
                  }
               } else if (axisType == 1) {
                  CountedElement valueAxis = super.plot.getGroupSafe(axisIndex);
                  // Count and enabled are read only when exactly four bytes remain, and never in
                  // legacy format.
                  if (!this.legacyFormat && this.reader.remaining() == 4) {
                     valueAxis.count = this.reader.readShort();
                     valueAxis.enabled = this.reader.readShort() != 0;
                  }

                  axis = valueAxis;
               } else {
                  axis = null;
               }
               break;
            }
            // Axis text settings. Three mode and unit bytes come first, with one byte discarded,
            // then RGB, sixteen skipped bytes and flags. In indexed records the colour index is
            // always read, even when automatic, so the later fields line up. An automatic colour
            // becomes 0.
            case 4126:
               if (axis != null) {
                  axis.widthSpec.mode = (short)this.reader.readUnsignedByte();
                  axis.heightSpec.mode = (short)this.reader.readUnsignedByte();
                  axis.widthSpec.unit = (short)this.reader.readUnsignedByte();
                  this.reader.readUnsignedByte();
                  int rgb = this.readInt24();
                  this.reader.skip(16);
                  short flags = this.reader.readShort();
                  boolean automatic = (flags & 1) != 0;
                  int color;
                  if (this.indexedColors) {
                     short colorIndex = this.reader.readShort();
                     if (!automatic) {
                        color = this.checkRangeOr(colorIndex, 0);
                     } else {
                        color = 0;
                     }
                  } else if (!automatic) {
                     color = super.palette.nearestColorIndex(rgb, -1);
                  } else {
                     color = 0;
                  }

                  axis.dataSettings.setFontColorIndex(color);
                  boolean autoRotate = (flags & 32) != 0;
                  // Bits 2 to 4 give the orientation. For example, flags 0x0C give (0x0C & 28) >>
                  // 2 = 3.
                  int rotation = (flags & 28) >> 2;
                  ((SeriesFormat2)axis.dataSettings).markerFormat.setAutoRotate(autoRotate);
                  ((SeriesFormat2)axis.dataSettings).markerFormat.setOrientation(rotation);
                  if (this.indexedColors) {
                     int angle = this.mapIndex(this.reader.readShort());
                     setTextAngle(((SeriesFormat2)axis.dataSettings).markerFormat, angle);
                  }

                  if (!this.legacyFormat) {
                     // Non-legacy records end with two ints for the width and height values.
                     axis.widthSpec.value = this.reader.readInt();
                     axis.heightSpec.value = this.reader.readInt();
                  }
               }
               break;
            // Value-axis scale. setStyleKind(1) comes first so that getAxisScale returns the value
            // scale. The cross value and autoCross are always stored. The limits and counts are
            // stored only when no auto bit and no log bit is set.
            case 4127:
               if (axis != null) {
                  axis.setStyleKind((short)1);
                  AxisScale scale = axis.getAxisScale();
                  double minimum = this.reader.readDouble();
                  double maximum = this.reader.readDouble();
                  double majorUnit = this.reader.readDouble();
                  double minorUnit = this.reader.readDouble();
                  double cross = this.reader.readDouble();
                  // Counts are rounded to the nearest whole number. For example, minimum 0,
                  // maximum 100 and major unit 20 give 5.5, truncated to 5, and major 20 with
                  // minor 5 gives 4. A zero unit makes the quotient infinite, and the int cast
                  // then yields Integer.MAX_VALUE.
                  int majorDivisions = (int)((maximum - minimum) / majorUnit + 0.5);
                  int minorDivisions = (int)(majorUnit / minorUnit + 0.5);
                  short flags = this.reader.readShort();
                  boolean autoMinimum = (flags & 1) != 0;
                  boolean autoMaximum = (flags & 2) != 0;
                  boolean autoMajor = (flags & 4) != 0;
                  boolean autoMinor = (flags & 8) != 0;
                  boolean autoCross = (flags & 16) != 0;
                  boolean logarithmic = (flags & 32) != 0;
                  boolean reversed = (flags & 64) != 0;
                  boolean crossAtMaximum = (flags & 128) != 0;
                  ((ElementProperties)scale).numericValue = cross;
                  ((ElementProperties)scale).autoValue = autoCross;
                  scale.logScale = logarithmic;
                  scale.setReversed(reversed);
                  scale.setCrossAtMaximum(crossAtMaximum);
                  scale.automatic = logarithmic || autoMinimum || autoMaximum || autoMajor || autoMinor;
                  if (!scale.automatic) {
                     scale.setMinimum(minimum);
                     scale.setMaximum(maximum);
                     scale.tickCount = majorDivisions;
                     scale.minorCount = minorDivisions;
                  }
               }
               break;
            // Category-axis scale, with setStyleKind(0). The crossing value is read as a short and
            // is never automatic. Then come limit and level, and flag bits 1, 2 and 4 for enabled,
            // cross at maximum and reversed.
            case 4128:
               if (axis != null) {
                  axis.setStyleKind((short)0);
                  ScaleBase scale = axis.getStyle();
                  ((ElementProperties)scale).numericValue = this.reader.readShort();
                  ((ElementProperties)scale).autoValue = false;
                  scale.limit = this.reader.readShort();
                  scale.level = this.reader.readShort();
                  short flags = this.reader.readShort();
                  scale.enabled = (flags & 1) != 0;
                  scale.setCrossAtMaximum((flags & 2) != 0);
                  scale.setReversed((flags & 4) != 0);
               }
               break;
            case 4129:
               if (axis != null) {
                  // 0 selects the axis border, and 1 and 2 select the borders of xBinding and
                  // yBinding. 3 selects the plot's fill-format line and fill, but only on a
                  // category axis. Any other id leaves the current targets unchanged.
                  short lineId = this.reader.readShort();
                  if (lineId == 0) {
                     line = ((ChartFormatBase)axis).borderFormat;
                  } else if (lineId == 1) {
                     line = ((ChartFormatBase)axis.xBinding).borderFormat;
                  } else if (lineId == 2) {
                     line = ((ChartFormatBase)axis.yBinding).borderFormat;
                  } else if (lineId == 3 && axis != null && axis.getAxisType() == 0) {
                     line = ((BaseFormat)super.plot.fillFormat).shapeFormat;
                     fill = ((BaseFormat)super.plot.fillFormat).paintFormat;
                  }
               }
               break;
            case 4132: {
               // A text block introduced here is not stand-alone. Its 4133 record then only
               // colours legend or default text, and 4135 case 4 is skipped.
               standaloneText = 0;
               short textId = this.reader.readShort();
               if (textId == 2) {
                  defaultText = super.document.seriesFormat;
               }
               break;
            }
            // Text properties. The colour is 0 when flag bit 1 is set, otherwise the read index
            // when indexedColors, otherwise the palette match. It goes to the first of legend,
            // default text or a new stand-alone label. Only the label branch reads the trailing
            // placement and angle fields.
            case 4133: {
               short horizontalAlignment = (short)this.reader.readUnsignedByte();
               short verticalAlignment = (short)this.reader.readUnsignedByte();
               this.reader.skip(2);
               int rgb = this.readInt24();
               this.reader.skip(16);
               short flags = this.reader.readShort();
               int colorIndex;
               if (this.indexedColors) {
                  colorIndex = this.checkRangeOr(this.reader.readShort(), 0);
               } else {
                  colorIndex = 0;
               }

               int color;
               if ((flags & 1) != 0) {
                  color = 0;
               } else if (this.indexedColors) {
                  color = colorIndex;
               } else {
                  color = super.palette.nearestColorIndex(rgb, -1);
               }

               if (legend != null) {
                  legend.setFontColorIndex(color);
               } else if (defaultText != null) {
                  defaultText.setFontColorIndex(color);
               } else if (standaloneText != 0) {
                  // The new label also becomes the pending frame, so a following 4146 selects its
                  // line and fill.
                  pendingFrame = label = this.createLabel();
                  // The label type is left as created when flag bit 64 is set. Otherwise bits
                  // 2048, 4096 and 4 are tested in that order. Without indexedColors, bit 4 has
                  // already been tested by that point, so the else-if below that tests it clear
                  // always gives 3.
                  if ((flags & 64) == 0) {
                     byte showType;
                     if ((flags & 2048) != 0) {
                        showType = 4;
                     } else if ((flags & 4096) != 0) {
                        showType = 2;
                     } else if ((flags & 4) != 0) {
                        showType = 1;
                     } else if (this.indexedColors) {
                        if ((flags & 16384) != 0) {
                           showType = 3;
                        } else if ((flags & 8192) != 0) {
                           showType = 5;
                        } else {
                           showType = 0;
                        }
                     } else if ((flags & 4) == 0) {
                        showType = 3;
                     } else {
                        showType = 0;
                     }

                     label.labelType = showType;
                  }

                  ((SeriesFormat2)label).markerFormat.setHorizontalAlignment(CellValue2.toHorizontalAlignment(horizontalAlignment));
                  ((SeriesFormat2)label).markerFormat.setVerticalAlignment(CellValue2.toVerticalAlignment(verticalAlignment));
                  label.setFontColorIndex(color);
                  ((SeriesFormat2)label).markerFormat.setOrientation((flags & 0x700) >> 8);
                  if (this.indexedColors) {
                     // The low four bits give the placement, and a value above 9, such as 12,
                     // falls back to 0.
                     short placement = (short)(this.reader.readShort() & 15);
                     if (placement < 0 || placement > 9) {
                        placement = 0;
                     }

                     label.position = placement;
                     int angle = this.mapIndex(this.reader.readShort());
                     setTextAngle(((SeriesFormat2)label).markerFormat, angle);
                  }
               }
               break;
            }
            case 4134: {
               // The font index is resolved by book.ensureFont and goes to the first of axis,
               // legend, default text or label that is set.
               short fontIndex = this.reader.readShort();
               if (axis != null) {
                  axis.dataSettings.setFill(((SheetContext)this.reader).book.ensureFont(fontIndex));
               } else if (legend != null) {
                  legend.setFill(((SheetContext)this.reader).book.ensureFont(fontIndex));
               } else if (defaultText != null) {
                  defaultText.setFill(((SheetContext)this.reader).book.ensureFont(fontIndex));
               } else if (label != null) {
                  label.setFill(((SheetContext)this.reader).book.ensureFont(fontIndex));
               }
               break;
            }
            // Attaches the pending label, position, link and text to the object chosen by the
            // short. 1 is the chart title, 2 the value-axis title of axisIndex, 3 the
            // category-axis title and 4 data labels. For titles, a link wins over literal text.
            case 4135:
               switch(this.reader.readShort()) {
               case 1: {
                  SeriesFormat2 title = super.document.axisFormat;
                  if (label != null) title.copyFrom(label);
                  if (position != null) {
                     title.valueFormat.copyFrom(position);
                  }

                  if (linkFormula != null) {
                     super.chartObject.chartTitle.setTitleLink(linkFormula);
                  } else if (labelText != null) {
                     super.chartObject.chartTitle.setTitleText(labelText);
                  }
                  break;
               }
               case 2:
                  ChartElement valueAxis = super.plot.getGroupSafe(axisIndex);
                  if (label != null) valueAxis.layoutHelper.copyFrom(label);
                  if (linkFormula != null) {
                     super.chartObject.getValueAxisTitle(axisIndex).setTitleLink(linkFormula);
                  } else if (labelText != null) {
                     super.chartObject.getValueAxisTitle(axisIndex).setTitleText(labelText);
                  }
                  break;
               case 3:
                  ChartElement categoryAxis = super.plot.axisGroup;
                  if (label != null) categoryAxis.layoutHelper.copyFrom(label);
                  if (linkFormula != null) {
                     super.chartObject.categoryAxisTitle.setTitleLink(linkFormula);
                  } else if (labelText != null) {
                     super.chartObject.categoryAxisTitle.setTitleText(labelText);
                  }
                  break;
               case 4:
                  if (standaloneText != 0) {
                     // Data labels. A point index of 0 or more labels one point and records it in
                     // labeledPoints. -1 labels the whole series, and the series must already be
                     // bound, since findChart searches entries.
                     int seriesId = this.reader.readUnsignedShort();
                     short pointIndex = this.reader.readShort();
                     if (pointIndex >= 0) {
                        ChartSeries layout = this.findChart(seriesId);
                        if (layout != null) {
                           DataPoint dataPoint = layout.pointAt(pointIndex);
                           DataLabelFormat pointLabel = dataPoint.label;
                           if (label != null) pointLabel.copyFrom(label);
                           if (position != null) {
                              ((SeriesFormat2)pointLabel).valueFormat.copyFrom(position);
                           }

                           if (labelText != null) {
                              pointLabel.setLabelText(labelText, true);
                           }

                           labeledPoints.add(dataPoint);
                        }
                     } else if (pointIndex == -1) {
                        ChartSeries layout = this.findChart(seriesId);
                        if (layout != null) {
                           if (label != null) layout.lineFormat.copyFrom(label);
                           // Series-wide labels skip points already labelled one by one. For
                           // example, with points 0 and 2 listed and four points in all, only
                           // points 1 and 3 copy the label. The list is then emptied for the next
                           // series.
                           int count = ((ObjArrayList)layout).size;

                           for(int i = 0; i < count; ++i) {
                              DataPoint dataPoint = layout.pointAt(i);
                              int found = labeledPoints.indexOf(dataPoint);
                              if (found == -1) {
                                 if (label != null) dataPoint.label.copyFrom(label);
                              }
                           }

                           labeledPoints.resize(0, false);
                        }
                     }
                  }
               }

               // Every branch ends here, so each text block's label, text, position and link are
               // used once and do not leak into the next block.
               labelText = null;
               label = null;
               position = null;
               linkFormula = null;
               break;
            // Makes the pending frame's line and fill current for the following 4103 and 4106
            // records. fillShadow is true when the short read equals 4. Nothing is read when no
            // frame is pending.
            case 4146:
               if (pendingFrame != null) {
                  line = pendingFrame.shapeFormat;
                  fill = pendingFrame.paintFormat;
                  pendingFrame.fillShadow = this.reader.readShort() == 4;
                  pendingFrame = null;
               }
               break;
            // Clears most targets and modes. It does not clear series, label, labelText, position,
            // pendingFrame, chartGroup, axisIndex or dropBar, so those survive into the next
            // block.
            case 4148:
               axis = null;
               fill = null;
               defaultText = null;
               point = null;
               legend = null;
               marker = null;
               line = null;
               standaloneText = 1;
               inDataTable = 0;
               formattingAll = 0;
               formattingSeries = 0;
               break;
            case 4149:
               pendingFrame = super.plot.fillFormat;
               break;
            case 4157: {
               super.plot.setRowsInverted(true);
               // The gap width also goes to setRedrawFlags, the same call that opcode 4119 feeds.
               short gapWidth = this.reader.readShort();
               super.plot.setRedrawFlags(gapWidth);
               // Alternates targets. The first record gets xFormat and keeps it in dropBar. The
               // second gets yFormat and resets dropBar to null. A third starts again with
               // xFormat.
               dropBar = dropBar == null ? super.plot.xFormat : super.plot.yFormat;
               fill = dropBar.paintFormat;
               line = dropBar.shapeFormat;
               dropBar = dropBar == super.plot.yFormat ? null : dropBar;
               break;
            }
            case 4158:
               this.setChartType((short) 1, chartGroup, axisIndex);
               break;
            case 4159:
            case 4160:
               this.setChartType((short) 2, chartGroup, axisIndex);
               break;
            case 4161:
               // Sets the axis group used by later type, axis and title records.
               axisIndex = this.reader.readShort();
               if (axisIndex == 0 && manualPlotArea != 0) {
                  position = super.plot.valueFormat;
               }
               break;
            case 4164: {
               short flags = this.reader.readShort();
               if (this.indexedColors) {
                  // Indexed records use flag bit 16 and others use bit 8.
                  manualPlotArea = (flags & 16) != 0 ? 1 : 0;
               } else {
                  manualPlotArea = (flags & 8) != 0 ? 1 : 0;
               }

               // The legacy preparation calls on the plot and chart object run on every such
               // record in legacy format.
               if (this.legacyFormat) {
                  super.plot.prepareLegacyPlot();
                  super.chartObject.prepareLegacyChart();
               }
               break;
            }
            case 4165:
               // Only an entry that already has a plot series gets bound. Either way the entry is
               // closed, so an entry without a chart is dropped and its series data never
               // inserted.
               if (series != null && series.chart != null) {
                  series.bindIndex(this.reader.readShort());
               }
               series = null;
               formattingSeries = 0;
               break;
            case 4166:
               super.plot.resizeSeries(this.reader.readShort(), false, false);
               break;
            case 4170:
               if (series != null) {
                  // The stored value minus one becomes the id. For example, 3 gives 2, which
                  // opcode 4171 then looks up with findChart to find the parent series.
                  series.id = this.reader.readShort() - 1;
               }
               break;
            case 4171: {
               // The open entry describes a trend line. Its id, from 4170, names a bound parent
               // series. Without a parent, the entry is dropped and the rest of the record is
               // ignored.
               ChartSeries layout = series != null ? this.findChart(series.id) : null;
               if (layout == null) {
                  series = null;
                  formattingSeries = 0;
                  break;
               }
               int trendIndex = layout.getTrendLineCount();
               TrendLine2 trendLine = layout.getPointEntry(layout.appendTrendLine());
               trendLine.bindSource(series.chart);
               // The trend line takes the entry's title. The second argument is true when no 4109
               // title arrived for it.
               trendLine.setLabel(series.getTitle(), !series.textSet);
               series = null;
               formattingSeries = 0;
               short type = (short)this.reader.readUnsignedByte();
               short order = (short)this.reader.readUnsignedByte();
               // Type 0 with order 1 is stored as type -1, and other orders are kept as the
               // polynomial order. For type 4, the same byte is the period. Other types ignore it.
               switch(type) {
               case 0:
                  if (order == 1) {
                     type = -1;
                  } else {
                     trendLine.order = order;
                  }
                  break;
               case 4:
                  trendLine.period = order;
               }

               trendLine.trendType = type;
               trendLine.intercept = this.reader.readDouble();
               // Each display flag is true only when its byte equals 1.
               trendLine.displayEquation = this.reader.readUnsignedByte() == 1;
               trendLine.displayRSquared = this.reader.readUnsignedByte() == 1;
               trendLine.forward = this.reader.readDouble();
               trendLine.backward = this.reader.readDouble();
               break;
            }
            // The number format index is resolved by book.ensureNumberFormat, and the axis text is
            // marked as not linked.
            case 4174:
               if (axis != null) {
                  ((SeriesFormat2)axis.dataSettings).defaultBuffer = ((SheetContext)this.reader).book.ensureNumberFormat(this.reader.readUnsignedShort(), 0, true);
                  ((SeriesFormat2)axis.dataSettings).linked = false;
               }
               break;
            case 4175: {
               // The first short is read only to skip it. The second is the bottom-right mode used
               // for the legend.
               this.reader.readShort();
               short bottomRightMode = this.reader.readShort();
               int x = this.reader.readInt();
               int y = this.reader.readInt();
               int width = this.reader.readInt();
               int height = this.reader.readInt();
               // With the plot's valueFormat as target, the document is unlocked and the plot
               // bounds are set.
               if (position == super.plot.valueFormat) {
                  super.document.setLocked(false);
                  position.setBounds(x, y, width, height);
               } else if (legend != null && position == ((SeriesFormat2)legend).valueFormat) {
                  // For the legend, B is enabled unless the mode is 2. The legend keeps its left
                  // and top and takes width and height times 20, so 300 becomes 6000.
                  position.setBEnabled(!(bottomRightMode == 2));
                  legend.getBounds().setBounds(legend.getBounds().left, legend.getBounds().top, width * 20, height * 20);
               } else if (legend == null && (x != 0 || y != 0)) {
                  // With no legend and a non-zero origin, a new position is created and kept. The
                  // break skips the reset below, so a following 4135 can copy it.
                  position = this.createPosition();
                  position.setAEnabled(false);
                  position.setBounds(x, y, width, height);
                  break;
               }

               position = null;
               break;
            }
            // Link record. A one-byte link index comes first, then a discarded byte, flags and a
            // number format index. The formula is read as a shared formula when extendedIndex, and
            // otherwise parsed from a length-prefixed body at the current position.
            case 4177: {
               int linkIndex = this.reader.readUnsignedByte();
               this.reader.readUnsignedByte();
               short flags = this.reader.readShort();
               int formatIndex = this.reader.readUnsignedShort();
               SheetView formula;
               if (this.reader.extendedIndex) {
                  formula = this.reader.readSharedFormula();
               } else {
                  int formulaLength = this.reader.readUnsignedShort();
                  formula = this.reader.readFormula(((GRObject)super.chartObject).sheet, 0, 0, ((SheetContext)this.reader).pos, formulaLength, this.reader.available(), 0);
               }

               // An open series stores the formula under linkIndex. Otherwise a pending label
               // keeps it for 4135, with its number format, and is marked linked when flag bit 1
               // is clear. With neither, the formula is read and dropped.
               if (series != null) {
                  series.target.setLink(linkIndex, formula);
               } else if (label != null) {
                  linkFormula = formula;
                  ((SeriesFormat2)label).defaultBuffer = ((SheetContext)this.reader).book.ensureNumberFormat(formatIndex, 0, true);
                  ((SeriesFormat2)label).linked = (flags & 1) == 0;
               }
               break;
            }
            case 4187:
               // Closes the series without binding it, so the entry never joins entries.
               series = null;
               formattingSeries = 0;
               break;
            case 4189:
               // Only in series mode. Legacy records stop after two skipped bytes, and newer ones
               // add flags whose bit 1 sets smoothing.
               if (formattingSeries != 0) {
                  this.reader.skip(2);
                  if (!this.legacyFormat) {
                     short flags = this.reader.readShort();
                     series.chart.setSmooth((flags & 1) != 0);
                  }
               }
               break;
            case 4193:
               this.setChartType((short) 6, chartGroup, axisIndex);
               break;
            case 4194:
               // Date-axis settings, read only for indexed records with a current axis. Legacy
               // records hold minimum, maximum and crossing as unsigned shorts, and newer records
               // hold them as doubles. The short after each unit is read and discarded.
               if (this.indexedColors && axis != null) {
                  double minimum;
                  double maximum;
                  if (this.legacyFormat) {
                     minimum = (double)this.reader.readUnsignedShort();
                     maximum = (double)this.reader.readUnsignedShort();
                  } else {
                     minimum = this.reader.readDouble();
                     maximum = this.reader.readDouble();
                  }

                  int majorUnit = this.reader.readUnsignedShort();
                  this.reader.readShort();
                  int minorUnit = this.reader.readUnsignedShort();
                  this.reader.readShort();
                  short baseUnit = this.reader.readShort();
                  double crossDate;
                  if (this.legacyFormat) {
                     crossDate = (double)this.reader.readUnsignedShort();
                  } else {
                     crossDate = this.reader.readDouble();
                  }

                  short flags = this.reader.readShort();
                  // Only when flag bit 16 is set does the axis become a date scale. It starts as a
                  // copy of the current category scale and then takes these fields.
                  if ((flags & 16) != 0) {
                     ScaleBase categoryScale = axis.getStyle();
                     axis.setStyleKind((short)2);
                     DateScale dateScale = axis.getDateScale();
                     dateScale.copyFrom((ScaleBase) categoryScale);
                     ((ElementProperties)dateScale).autoValue = (flags & 64) != 0;
                     ((ElementProperties)dateScale).numericValue = crossDate;
                     // Auto is always false for legacy input. Otherwise it is true when any of
                     // bits 1 to 8 or bit 32 is set.
                     dateScale.auto = this.legacyFormat ? false : (flags & 15) != 0 || (flags & 32) != 0;
                     // Minimum and maximum pass through convertDate, which only changes legacy
                     // month or year counts. Major and minor units go to limit and level.
                     dateScale.minValue = this.convertDate(minimum, baseUnit);
                     dateScale.maxValue = this.convertDate(maximum, baseUnit);
                     dateScale.unit = this.mapStyle(baseUnit);
                     ((ScaleBase)dateScale).limit = majorUnit;
                     ((ScaleBase)dateScale).level = minorUnit;
                     if (!this.legacyFormat) {
                        this.reader.readInt(); // date flags: nothing keeps them
                     }
                  }
               }
               break;
            case 4195:
               // Marks a data-table block, so 4117 records are skipped until the next 4148.
               inDataTable = 1;
               break;
            case 4198:
               // Extra fill data is read into the current fill, then copied to the series, or in
               // all-series mode to the entries of chartGroup whose fill is not set yet. A point
               // fill needs no extra step, because the point owns that object.
               if (fill != null) {
                  if (fillReader == null) {
                     fillReader = new EscherShape(this.reader);
                  }

                  fillReader.read();
                  fillReader.applyTo(fill);
                  if (formattingSeries != 0) {
                     series.applyPaint(fill);
                  } else if (formattingAll != 0) {
                     int count = this.entries.size;

                     for(int i = 0; i < count; ++i) {
                        SeriesEntry entry = this.getEntry(i);
                        entry.applyLine(fill, chartGroup);
                     }
                  }
               }
               break;
            default:
               break;
         }
      }
   }

   // Reads a 3-byte RGB value stored in a 4-byte field.
   /** Newer pie records carry a flag word (leader lines) after the angle and hole size. */
   boolean hasPieFlags() {
      // True when the reader reports at least two bytes still available.
      return this.reader.available() >= 2;
   }

   int readInt24() throws IOException {
      byte[] buffer = this.reader.buffer;
      int offset = ((SheetContext)this.reader).pos;
      this.reader.ensureAvailable(4);
      // The first three bytes form the value high byte first, so 0x12, 0x34, 0x56 give 0x123456.
      // The fourth byte is skipped by advancing pos by four.
      int value = (buffer[offset] & 255) << 16 | (buffer[offset + 1] & 255) << 8 | buffer[offset + 2] & 255;
      ((SheetContext)this.reader).pos += 4;
      return value;
   }

   /**
    * Collects the formatting of one series until it is bound to its chart group.
    */
   class SeriesEntry extends Obj {
      /**
       * Matched by findChart. It is set from the series id in 4102 or from the 4170 value minus
       * one.
       */
      int id;
      /**
       * Series data in the chart object. It is created when the entry is made, and bindIndex
       * inserts it.
       */
      GRChart.SeriesData target;
      /**
       * Null until 4102 with point index -1 attaches a plot series. Bound entries always have one,
       * because 4165 binds only then.
       */
      ChartSeries chart;
      /**
       * Chart group from 4165, compared with the group argument of every apply method.
       */
      short index;
      /**
       * Each flag is set once a series-specific format of that kind has been applied. The
       * all-series default then leaves that kind alone, so series formats win over defaults.
       * textSet records that a 4109 title arrived.
       */
      boolean styleSet;
      boolean fillSet;
      boolean borderSet;
      boolean axisSet;
      boolean textSet;

      {
         // Runs as each entry is constructed, before 4099 returns. createSeries is therefore
         // called even for entries that are later dropped.
         this.target = ChartRecordParser.this.chartObject.createSeries();
      }

      /**
       * applyStyle, applyLine, applyFillWith, applyAxis and applyText are the all-series paths.
       * Each skips an entry whose own format of that kind is already set or whose group differs.
       * applyLine and applyFillWith both check fillSet.
       */
      void applyStyle(short showType, short group) {
         if (!this.styleSet && group == this.index) {
            this.applyWeight(showType);
         }
      }

      void applyLine(CellValue fill, short group) {
         if (!this.fillSet && group == this.index) {
            this.applyPaint(fill);
         }
      }

      void applyFillWith(CellValue fill, boolean invert, short group) {
         if (!this.fillSet && group == this.index) {
            this.applyPaintFlag(fill, invert);
         }
      }

      /**
       * Always sets the axis group when the group matches, with no set-flag check. Types 0 to 3
       * are kept, and any other type, for example 6, is stored as 0.
       */
      void applyMarker(short type, short group, short axisGroup) {
         if (group == this.index) {
            this.chart.setAxisGroup(axisGroup);
            if (type != 0 && type != 1 && type != 2 && type != 3) {
               this.chart.setType((short)0);
            } else {
               this.chart.setType(type);
            }
         }

      }

      void applyAxis(DataPointStyle marker, short group) {
         if (!this.axisSet && group == this.index) {
            this.applyFont(marker);
         }
      }

      void applyText(ColorState line, short group) {
         if (!this.borderSet && group == this.index) {
            this.applyTextStyle(line);
         }
      }

      /**
       * textSet becomes true even when a link 0 already exists and the name is left alone.
       * getTitle then returns the target's current name.
       */
      void setTitle(String title) {
         this.textSet = true;
         if (this.target.getLink(0) == null) {
            this.target.setName(title);
         }

      }

      void bindIndex(short index) {
         // The series index is captured first. The plot order is the count of entries already
         // bound, so the third bound entry gets 2. An F1Exception is ignored so that binding still
         // finishes.
         int position = this.chart.getSeriesIndex();
         try {
            this.chart.setPlotOrder(ChartRecordParser.this.entries.size);
         } catch (F1Exception e) {
         }
         // The target goes in at the captured position. Only after that does the entry join
         // entries and take its group.
         ChartRecordParser.this.chartObject.insertSeriesData(this.target, position);
         ChartRecordParser.this.entries.add(this);
         this.index = index;
      }

      String getTitle() {
         // Null when no 4109 title was applied to this entry.
         return this.textSet ? this.target.getName() : null;
      }

      /**
       * Sets the label type on the series line format and on every point's label, then marks the
       * style as set.
       */
      void applyWeight(short showType) {
         this.chart.lineFormat.labelType = showType;
         int count = this.chart.getPointCount();

         for(int i = 0; i < count; ++i) {
            this.chart.pointAt(i).label.labelType = showType;
         }

         this.styleSet = true;
      }

      /**
       * Copies the fill into the series markers and into each point's markers, so points read
       * later from the stream are not covered.
       */
      void applyPaint(CellValue fill) {
         ((BaseFormat)this.chart.markers).paintFormat.copyFrom(fill);
         int count = this.chart.getPointCount();

         for(int i = 0; i < count; ++i) {
            ((BaseFormat)this.chart.pointAt(i).markers).paintFormat.copyFrom(fill);
         }

         this.fillSet = true;
      }

      /**
       * Same as applyPaint, then sets invertNegative on the series.
       */
      void applyPaintFlag(CellValue fill, boolean invert) {
         this.applyPaint(fill);
         this.chart.setInvertNegative(invert);
      }

      /**
       * Copies the marker style to the series fill format and each point's, then marks it set.
       */
      void applyFont(DataPointStyle marker) {
         this.chart.fillFormat.copyFrom(marker);
         int count = this.chart.getPointCount();

         for(int i = 0; i < count; ++i) {
            this.chart.pointAt(i).fillFormat.copyFrom(marker);
         }

         this.axisSet = true;
      }

      /**
       * Copies the line to the shape format of the series markers and each point's markers, then
       * marks the border as set.
       */
      void applyTextStyle(ColorState line) {
         ((BaseFormat)this.chart.markers).shapeFormat.copyFrom(line);
         int count = this.chart.getPointCount();

         for(int i = 0; i < count; ++i) {
            ((BaseFormat)this.chart.pointAt(i).markers).shapeFormat.copyFrom(line);
         }

         this.borderSet = true;
      }
   }
}
