/*
 * Renders a chart of a JBook through the inherited ImageEncoder routines and answers image map
 * queries about the chart. Each encode overload forwards its resolution and font settings
 * unchanged, encodeWithoutViewScale uses the full-scale render, and getOptimalSize delegates
 * fitting the chart to a dimension. The coordinate getters select an image map area by a section
 * code plus optional series and point names.
 */
package com.f1j.swing;

import com.f1j.spreadsheet.GRChart;
import com.elrevia.util.F1Exception;

public class ChartImageEncoder extends ImageEncoder {

    public void encode(JBook src, GRChart src_chart) throws F1Exception {
        super.renderObject(src, src_chart);
    }

    public void encode(JBook src, GRChart src_chart, int dpi_x, int dpi_y) throws F1Exception {
        super.renderObject(src, src_chart, dpi_x, dpi_y);
    }

    public void encode(JBook src, GRChart src_chart, int dpi_x, int dpi_y, int font_mode) throws F1Exception {
        super.renderObject(src, src_chart, dpi_x, dpi_y, font_mode);
    }

    public void encodeWithoutViewScale(JBook src, GRChart src_chart) throws F1Exception {
        super.renderObjectAtFullScale(src, src_chart);
    }

    public String getDataPointValue(java.lang.String series_name, java.lang.String point_name) throws F1Exception {
        String value = null;
        // Uses the same section codes and names as getImageMapDataPointCoordinates, but reads the
        // stored value instead of the polygon.
        value = getImageMapSection((short) 105, series_name, (short) 106, point_name).getValue();
        // A missing value becomes an F1Exception with code 2 rather than a null return.
        if (value == null)
            throw new F1Exception((short) 2);
        else
            return value;
    }

    public java.awt.Polygon getImageMapChartCoordinates() throws F1Exception {
        return getImageMapArea((short) 100, null);
    }

    public java.awt.Polygon getImageMapDataPointCoordinates(java.lang.String series_name, java.lang.String point_name) throws F1Exception {
        return getImageMapArea((short) 105, series_name, (short) 106, point_name);
    }

    public java.awt.Polygon getImageMapLegendCoordinates() throws F1Exception {
        return getImageMapArea((short) 102, null);
    }

    public java.awt.Polygon getImageMapLegendItemCoordinates(java.lang.String series_name) throws F1Exception {
        return getImageMapArea((short) 103, series_name);
    }

    public java.awt.Polygon getImageMapPlotCoordinates() throws F1Exception {
        return getImageMapArea((short) 101, null);
    }

    public java.awt.Polygon getImageMapSeriesCoordinates(java.lang.String series_name) throws F1Exception {
        // Same first code as the data point lookups, but without the point code and name.
        return getImageMapArea((short) 105, series_name);
    }

    public java.awt.Polygon getImageMapTitleCoordinates() throws F1Exception {
        return getImageMapArea((short) 104, null);
    }

    public int getOptimalSize(JBook chart_owner, GRChart chart, java.awt.Dimension dim) throws F1Exception {
        return super.fitObjectToDimension(chart_owner, chart, dim);
    }
}
