/*
 * Defines the numeric codes that chart code passes around as plain shorts and ints: chart types,
 * series property identifiers, data label and marker choices, axis, scale, tick and legend
 * settings, selection kinds and trend line kinds. Many groups start again at 0, so a value means
 * something only within the group it is read from. Chart wizard types pack a base chart type into
 * the low byte and option flags into the bits above it, and the kWiz masks build or test those
 * packed values. Limits on series, data points and tick lengths close the interface, which also
 * inherits everything in ViewConstants.
 */
package com.elrevia.chart;

/**
 * Constant values for chart types, series properties, axes, legends,
 * selections and chart wizard types.
 */

public interface Constants extends com.grid.mvc.ViewConstants
{


    // Constants, Chart Types
    public static final short eColumn = 0;
    /**
     * Chart type codes run without gaps from eColumn (0) through eBubble (9). A wizard type keeps
     * one of them in its low byte, read back with kWizChartTypeMask; for example eWizardBar & 0xFF
     * gives 4, which is eBar.
     */
    public static final short eLine = 1;
    public static final short eArea = 2;
    public static final short eStep = 3;
    public static final short eBar = 4;
    public static final short eCombination = 5;
    public static final short ePie = 6;
    public static final short eDoughnut = 7;
    public static final short eScatter = 8;
    public static final short eBubble = 9;
            
    // Constants, SeriesProperties
    public static final short eDataLabelType = 500;
    /**
     * Series property identifiers run from 500 to 508. No other code in this interface has these
     * values, so they cannot be confused with the small property values defined below.
     */
    public static final short eDataLabelPosition = 501;
    public static final short eMarkerStyle = 502;
    public static final short eMarkerForeground = 503;
    public static final short eMarkerBackground = 504;
    public static final short eMarkerSize = 505;
    public static final short eMarkerAuto = 506;
    public static final short eValueFormatLinked = 507;
    public static final short eFillShadow = 508;
    

    // Constants, DataLabelPositions
    public static final short eDataLabelPositionDefault = 0;
    /**
     * Position codes run from eDataLabelPositionDefault (0) to eDataLabelPositionAuto (9). They
     * are the values that Format.getDataLabelPosition returns and setDataLabelPosition accepts.
     */
    public static final short eDataLabelPositionOutside = 1;
    public static final short eDataLabelPositionInside = 2;
    public static final short eDataLabelPositionCenter = 3;
    public static final short eDataLabelPositionAxis = 4;
    public static final short eDataLabelPositionAbove = 5;
    public static final short eDataLabelPositionBelow = 6;
    public static final short eDataLabelPositionLeft = 7;
    public static final short eDataLabelPositionRight = 8;
    public static final short eDataLabelPositionAuto = 9;

    // Constants, DataLabelType
    public static final short eDataLabelNone = 0;
    /**
     * eDataLabelNone (0) turns labels off, and the codes from 1 to 5 choose what a label shows.
     * Format.getDataLabelType and setDataLabelType use these values.
     */
    public static final short eDataLabelValue = 1;
    public static final short eDataLabelPercent = 2;
    public static final short eDataLabelCategory = 3;
    public static final short eDataLabelCategoryAndPercent = 4;
    public static final short eDataLabelBubbleSize = 5;
    
    // Constants, Markers
    public static final short eMarkerNone = 0;
    /**
     * eMarkerNone (0) draws no marker, and marker styles run from 1 to 11. The two Dow Jones
     * styles are not adjacent (6 and 11), so a range test cannot select both of them alone.
     */
    public static final short eMarkerSquare = 1;
    public static final short eMarkerDiamond = 2;
    public static final short eMarkerTriangle = 3;
    public static final short eMarkerX = 4;
    public static final short eMarkerStar = 5;
    public static final short eMarkerDowJonesClose = 6;
    public static final short eMarkerStdDeviation = 7;
    public static final short eMarkerCircle = 8;
    public static final short eMarkerPlus = 9;
    public static final short eMarkerDownTriangle = 10;
    public static final short eMarkerDowJonesOpen = 11;

    // Constants, Orientation
    public static final short eOrientationAuto = 92;
    
    // Constants, Axis of Orientation
    public static final short eXAxis = 0;
    /**
     * The axis codes reuse 0 and 1, the same values as eColumn and eLine. A stored short therefore
     * needs its context to be read correctly.
     */
    public static final short eYAxis = 1;

    // Constants, Axis Scale
    public static final short eCategoryScale = 0;
    /**
     * eTimeScale (2) is the only scale whose unit comes from the time scale unit codes below.
     */
    public static final short eValueScale = 1;
    public static final short eTimeScale = 2;

    // Constants, Time Scale Unit
    public static final short eTimeScaleUnitSeconds = 0;
    /**
     * Units ascend from seconds (0) to years (7), so a larger code always means a coarser unit.
     */
    public static final short eTimeScaleUnitMinutes = 1;
    public static final short eTimeScaleUnitHours = 2;
    public static final short eTimeScaleUnitDays = 3;
    public static final short eTimeScaleUnitWeeks = 4;
    public static final short eTimeScaleUnitMonths = 5;
    public static final short eTimeScaleUnitQuarters = 6;
    public static final short eTimeScaleUnitYears = 7;

    // Constants, LegendPlacement
    public static final short eLegendPlacementBottom = 0;
    /**
     * Legend placements run from 0 to 4, with eLegendPlacementBottom as 0.
     */
    public static final short eLegendPlacementCorner = 1;
    public static final short eLegendPlacementTop = 2;
    public static final short eLegendPlacementRight = 3;
    public static final short eLegendPlacementLeft = 4;

    // Constants, Tick Marks
    public static final short eTickNone = 0;
    /**
     * eTickNone (0) draws no tick marks, and codes 1 to 3 choose which side of the axis the ticks
     * are on.
     */
    public static final short eTickInside = 1;
    public static final short eTickOutside = 2;
    public static final short eTickCross = 3;

    // Constants, Tick Label Positions
    public static final short eTickLabelPositionNone = 0;
    /**
     * eTickLabelPositionNone (0) hides the tick labels, and codes 1 to 3 place them.
     */
    public static final short eTickLabelPositionLow = 1;
    public static final short eTickLabelPositionHigh = 2;
    public static final short eTickLabelPositionNextToAxis = 3;
    
    // Constants, Selection Type
    public static final short eSelectionCancelled    = -1;
    /**
     * eSelectionCancelled, just above, is the only negative selection code. eSelectionNone (0)
     * lies between it and the element kinds, which run from 1 to 19 without gaps.
     */
    public static final short eSelectionNone         = 0;
    public static final short eSelectionChart        = 1;
    public static final short eSelectionChartTitle   = 2;
    public static final short eSelectionPlot         = 3;
    public static final short eSelectionLegend       = 4;
    public static final short eSelectionAxis         = 5;
    public static final short eSelectionAxisTitle    = 6;
    public static final short eSelectionMajorGridLines = 7;
    public static final short eSelectionMinorGridLines = 8;
    public static final short eSelectionSeries       = 9;
    public static final short eSelectionSeriesDataPointLabel = 10;
    public static final short eSelectionDataPoint    = 11;
    public static final short eSelectionDataPointLabel = 12;
    public static final short eSelectionDataLabelLines = 13;
    public static final short eSelectionHighLowLines    = 14;
    public static final short eSelectionSeriesLines     = 15;
    public static final short eSelectionDropLines     = 16;
    public static final short eSelectionOpenCloseBarsUp = 17;
    public static final short eSelectionOpenCloseBarsDown = 18;
    public static final short eSelectionTrendLine        = 19;
    
    // Constants, Trend Line Type
    public static final short eTrendLineLinear = -1;
    /**
     * eTrendLineLinear, just above, is -1, so trend line codes span -1 to 4. Any range check on
     * them has to accept that negative value.
     */
    public static final short eTrendLinePolynomial = 0;
    public static final short eTrendLineExponential = 1;
    public static final short eTrendLineLogarithmic = 2;
    public static final short eTrendLinePower = 3;
    public static final short eTrendLineMovingAverage = 4;


    // Constants, ChartWizard Chart Type Properties
    public static final int kWizChartTypeMask = 0xFF;  // the chart type mask
    /**
     * Each flag is a single bit, from 0x100 up to 0x800000. None of them overlaps the 0xFF type
     * byte, so flags can be combined with | or + and the base type still comes back through
     * kWizChartTypeMask.
     */
    public static final int kWizStackedMask = 0x100;
    public static final int kWizPercentMask = 0x200;
    public static final int kWizLabelsMask = 0x400;
    public static final int kWizNoCrossBetweenMask = 0x800;
    public static final int kWizNoMarkersMask = 0x1000;
    public static final int kWizLogarithmicMask = 0x2000;
    public static final int kWizCombinationAreaMask = 0x4000; // combination chart has either line or area series
    public static final int kWizExplodedMask = 0x8000; // exploded pies and doughnuts
    public static final int kWizNoSeriesPenMask = 0x10000;
    public static final int kWizXMajorGridMask = 0x20000;
    public static final int kWizYMajorGridMask = 0x40000;
    public static final int kWizPlotFillMask = 0x80000;
    public static final int kWizVaryColorsMask = 0x100000;
    public static final int kWizHighLowMask = 0x200000;
    public static final int kWizOpenCloseMask = 0x400000;
    public static final int kWizVolumeMask = 0x800000;
    
    // The range of ChartTypes for the ChartWizard
    public static final int kChartWizardMin = 0x0;      // lowest legal chart type
    /**
     * The OR of the type byte and every flag fills bits 0 to 23, so kChartWizardMax is 0xFFFFFF
     * (16777215) and every wizard type fits in 24 bits.
     */
    public static final int kChartWizardMax = (kWizChartTypeMask | kWizStackedMask |
        kWizPercentMask | kWizLabelsMask | kWizNoCrossBetweenMask | kWizNoMarkersMask | 
        kWizLogarithmicMask | kWizCombinationAreaMask | kWizExplodedMask | kWizNoSeriesPenMask |
        kWizXMajorGridMask | kWizYMajorGridMask | kWizPlotFillMask | kWizVaryColorsMask |
        kWizHighLowMask | kWizOpenCloseMask | kWizVolumeMask);
    
    // Constants, Chart Wizard Types
    public static final int eWizardColumn = eColumn + 0xC0000;
    /**
     * The 0xC0000 added to the base type equals kWizYMajorGridMask | kWizPlotFillMask, so
     * eWizardColumn, just above, is 0xC0000. eWizardColumnStacked then ORs in 0x100, giving
     * 0xC0100.
     */
    public static final int eWizardColumnStacked = eWizardColumn | kWizStackedMask;
    public static final int eWizardColumnPercent = eWizardColumn | kWizPercentMask;
    public static final int eWizardColumnLabels = eWizardColumn | kWizLabelsMask;
    public static final int eWizardColumnStackedLabels = eWizardColumn | kWizStackedMask | kWizLabelsMask;
    public static final int eWizardColumnPercentLabels = eWizardColumn | kWizPercentMask | kWizLabelsMask;
    /**
     * eWizardLine is 1 + 0xC0000 + 0x1000 = 0xC1001, which carries kWizNoMarkersMask.
     * eWizardLineMarkers leaves that bit out and is 0xC0001, and the other line variants OR their
     * flags onto 0xC1001.
     */
    public static final int eWizardLine = eLine + 0xC0000 + kWizNoMarkersMask;
    public static final int eWizardLineStacked = eWizardLine | kWizStackedMask;
    public static final int eWizardLinePercent = eWizardLine | kWizPercentMask;
    public static final int eWizardLineLabels = eWizardLine | kWizLabelsMask;
    public static final int eWizardLineMarkers = eLine + 0xC0000;
    public static final int eWizardLineLogarithmic = eWizardLine | kWizLogarithmicMask;
    /**
     * Area types carry kWizNoCrossBetweenMask, so eWizardArea is 2 + 0xC0000 + 0x800 = 0xC0802.
     */
    public static final int eWizardArea = eArea + 0xC0000 + kWizNoCrossBetweenMask;
    public static final int eWizardAreaStacked = eWizardArea | kWizStackedMask;
    public static final int eWizardAreaPercent = eWizardArea | kWizPercentMask;
    public static final int eWizardAreaLabels = eWizardArea | kWizLabelsMask;
    public static final int eWizardAreaStackedLabels = eWizardArea | kWizStackedMask | kWizLabelsMask;
    public static final int eWizardAreaPercentLabels = eWizardArea | kWizPercentMask | kWizLabelsMask;
    public static final int eWizardStep = eStep + 0xC0000;
    public static final int eWizardStepStacked = eWizardStep | kWizStackedMask;
    public static final int eWizardStepPercent = eWizardStep | kWizPercentMask;
    public static final int eWizardStepLabels = eWizardStep | kWizLabelsMask;
    public static final int eWizardStepStackedLabels = eWizardStep | kWizStackedMask | kWizLabelsMask;
    public static final int eWizardStepPercentLabels = eWizardStep | kWizPercentMask | kWizLabelsMask;
    public static final int eWizardBar = eBar + 0xC0000;
    public static final int eWizardBarStacked = eWizardBar | kWizStackedMask;
    public static final int eWizardBarPercent = eWizardBar | kWizPercentMask;
    public static final int eWizardBarLabels = eWizardBar | kWizLabelsMask;
    public static final int eWizardBarStackedLabels = eWizardBar | kWizStackedMask | kWizLabelsMask;
    public static final int eWizardBarPercentLabels = eWizardBar | kWizPercentMask | kWizLabelsMask;
    public static final int eWizardCombination = eCombination + 0xC0000;
    public static final int eWizardCombinationArea = eWizardCombination | kWizCombinationAreaMask;
    public static final int eWizardCombinationLabels = eWizardCombination | kWizLabelsMask;
    public static final int eWizardCombinationAreaLabels = eWizardCombinationArea | kWizLabelsMask;
    /**
     * Pie and doughnut types use 0x100000, which is kWizVaryColorsMask, instead of the grid and
     * plot fill bits, so eWizardPie is 0x100006.
     */
    public static final int eWizardPie = ePie + 0x100000;
    public static final int eWizardPieExploded = eWizardPie | kWizExplodedMask;
    /**
     * The literal 0x400 is kWizLabelsMask, so this value, 0x100406, equals eWizardPie |
     * kWizLabelsMask. The same holds for eWizardDoughnutLabels.
     */
    public static final int eWizardPieLabels = ePie + 0x100000 + 0x400;
    public static final int eWizardPieExplodedLabels = eWizardPie | kWizExplodedMask | kWizLabelsMask;
    public static final int eWizardDoughnut = eDoughnut + 0x100000;
    public static final int eWizardDoughnutExploded = eWizardDoughnut | kWizExplodedMask;
    public static final int eWizardDoughnutLabels = eDoughnut + 0x100000 + 0x400;
    public static final int eWizardDoughnutExplodedLabels = eWizardDoughnut | kWizExplodedMask | kWizLabelsMask;
    /**
     * 0xD0000 is the 0xC0000 grid and fill pair plus kWizNoSeriesPenMask (0x10000). 0xF0000 also
     * adds kWizXMajorGridMask (0x20000), while the WithLines variants (0xC0000 and 0xE0000) lack
     * the no-pen bit.
     */
    public static final int eWizardScatter = eScatter + 0xD0000;
    public static final int eWizardScatterGrid = eScatter + 0xF0000;
    public static final int eWizardScatterWithLines = eScatter + 0xC0000;
    public static final int eWizardScatterGridWithLines = eScatter + 0xE0000;
    /**
     * 0xF2000 is 0xF0000 with kWizLogarithmicMask (0x2000) added. Its WithLines partner 0xE2000
     * drops only the no-pen bit.
     */
    public static final int eWizardScatterLogarithmic = eScatter + 0xF2000;
    public static final int eWizardScatterLogarithmicWithLines = eScatter + 0xE2000;
    /**
     * Bubble types use the 0xC0000 grid and fill pair. The Grid variants use 0xE0000, which adds
     * kWizXMajorGridMask.
     */
    public static final int eWizardBubble = eBubble + 0xC0000;
    public static final int eWizardBubbleGrid = eBubble + 0xE0000;
    public static final int eWizardBubbleLabels = eBubble + 0xC0000 + kWizLabelsMask;
    public static final int eWizardBubbleGridLabels = eBubble + 0xE0000 + kWizLabelsMask;
    public static final int eWizardHighLowClose = eLine + 0x2D0000 + kWizNoMarkersMask; // no lines or markers
    /**
     * 0x2D0000 in the line above is kWizHighLowMask (0x200000) plus 0xD0000. 0x6D0000 adds
     * kWizOpenCloseMask (0x400000), 0xAD0000 adds kWizVolumeMask (0x800000) instead, and 0xED0000
     * sets all three stock flags.
     */
    public static final int eWizardOpenHighLowClose = eLine + 0x6D0000 + kWizNoMarkersMask;
    public static final int eWizardVolumeHighLowClose = eLine + 0xAD0000 + kWizNoMarkersMask;
    public static final int eWizardVolumeOpenHighLowClose = eLine + 0xED0000
        + kWizNoMarkersMask;
    
    // ============= Selection index, limits and default lengths =========================
    public static final int kSelectionDefaultIndex = -1;

    public static final int kMaxSeries = 255; // max number of series
    /**
     * With 255 series allowed, this total caps the data points summed across every series, not
     * each series alone.
     */
    public static final int kMaxDataPointsTotal = 256000; // max number of data points in all series
    /**
     * 256000 / 32000 = 8, so eight full-length 2D series already reach kMaxDataPointsTotal.
     */
    public static final int kMaxDataPointsPerSeries2D = 32000; // max number of data points for one series for 2D charts
    /**
     * 256000 / 64 gives 4000 points per series for 3D charts.
     */
    public static final int kMaxDataPointsPerSeries3D = kMaxDataPointsTotal / 64; // max number of data points for one series for 3D charts

    public static final int kMajorTickDefaultLength = 60; // default length of major ticks
    /**
     * Half of 60 gives a default minor tick length of 30.
     */
    public static final int kMinorTickDefaultLength = kMajorTickDefaultLength / 2; // default length of minor ticks

    /**
     * A ratio of 1 makes the Y axis default to the same length as the X axis.
     */
    public static final int kYAxisDefaultLengthRatio = 1;  // default ratio of Y axis length to X axis length
}
// end of Constants Interface
