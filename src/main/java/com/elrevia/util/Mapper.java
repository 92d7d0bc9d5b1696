/*
 * Holds the class-name table that Obj.getMapperClass and getMapperInstance index by a short number
 * to load or create classes by reflection.
 */
package com.elrevia.util;

public class Mapper {

   /**
    * Entries are positional: inserting or removing one shifts every later index that callers pass,
    * so new entries belong at the end. Empty entries only hold their position.
    */
   public static String[] m_strMap = new String[]{"com.f1j.awt.AwtGraphicsFactory", "com.f1j.awt.JDKAdapter_2_0", "com.f1j.spreadsheet.Cache", "com.f1j.awt.FontCache", "com.f1j.awt.PatternPaintCache", "com.quavivan.calc.StatFunction", "com.quavivan.calc.CalcFunction", "com.quavivan.calc.DistributionFunction", "com.quavivan.calc.BuiltinFunction", "com.f1j.swing.chart.UIFactory", "com.quavivan.calc.FormulaToken", "com.quavivan.calc.ParenToken", "com.f1j.calc.ops.CalcEngine", "com.quavivan.calc.CalcEngine", "com.quavivan.calc.RelCellRef", "com.f1j.calc.ops.RangeNode", "com.f1j.calc.ops.RangeProductNode", "com.f1j.calc.ops.NumberNode", "", "com.f1j.spreadsheet.LineShape", "com.f1j.spreadsheet.ButtonObject", "com.f1j.spreadsheet.GRChart", "com.f1j.spreadsheet.ArrowLine", "com.f1j.spreadsheet.ImageObject", "com.f1j.spreadsheet.CheckBoxObject", "com.f1j.spreadsheet.DropDownObject", "com.f1j.spreadsheet.ArcShape", "com.f1j.spreadsheet.BasicShape", "com.f1j.spreadsheet.PolylineShape", "com.f1j.swing.JChart", "com.grid.mvc.Model", "com.grid.mvc.BaseController", "com.quavivan.calc.FinancialFunction", "com.quavivan.calc.AnalysisFunction", "com.quavivan.calc.CurrencyConverter", "com.f1j.spreadsheet.ListBoxObject", "com.f1j.spreadsheet.GroupBoxObject", "com.f1j.spreadsheet.RadioButtonObject", "com.f1j.swing.chart.wizard.ChartFormatDialog", "com.f1j.swing.spreadsheet.FormatObjectDlg", "com.f1j.spreadsheet.GRObject", "com.f1j.spreadsheet.TextBoxObject", "com.f1j.swing.spreadsheet.ChartSheetDialog", "", "", "", "", "", "", "com.f1j.swing.spreadsheet.UIFactory", "com.f1j.data.handler.XML", "com.f1j.data.XSLTDocumentImpl", "com.f1j.data.adapter.DomDataAdapter", "", "com.quavivan.calc.ComplexNumbers", "com.elrevia.util.LocaleFormatter", "com.f1j.xml.xslt.XalanXsltProcessor"};


}
