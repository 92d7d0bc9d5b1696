package com.elrevia.util;

public class Mapper {

   /**
    * Obj.getMapperClass and getMapperInstance load classes by their position in this array.
    * Entries must keep their order, and callers pass the index as a short.
    */
   public static String[] m_strMap = new String[]{"com.f1j.awt.g5", "com.f1j.awt.JDKAdapter_2_0", "com.f1j.spreadsheet.Cache", "com.f1j.awt.ik", "com.f1j.awt.tv", "com.f1j.calc.aw", "com.f1j.calc.ax", "com.f1j.calc.ay", "com.f1j.calc.az", "com.f1j.swing.chart.UIFactory", "com.f1j.calc.a4", "com.f1j.calc.a5", "com.f1j.calc.pro.CalcEngine", "com.f1j.calc.CalcEngine", "com.f1j.calc.nw", "com.f1j.calc.pro.oq", "com.f1j.calc.pro.op", "com.f1j.calc.pro.o7", "", "com.f1j.ss.dv", "com.f1j.ss.dx", "com.f1j.ss.GRChart", "com.f1j.ss.ez", "com.f1j.ss.e0", "com.f1j.ss.e1", "com.f1j.ss.e4", "com.f1j.ss.e7", "com.f1j.ss.e8", "com.f1j.ss.e9", "com.f1j.swing.JChart", "com.f1j.mvc.Model", "com.f1j.mvc.cq", "com.f1j.calc.a0", "com.f1j.calc.a1", "com.f1j.calc.a3", "com.f1j.ss.fa", "com.f1j.ss.fb", "com.f1j.ss.fc", "com.f1j.swing.chart.wizard.kl", "com.f1j.swing.spreadsheet.FormatObjectDlg", "com.f1j.spreadsheet.GRObject", "com.f1j.ss.fd", "com.f1j.swing.spreadsheet.ChartSheetDialog", "", "", "", "", "", "", "com.f1j.swing.spreadsheet.UIFactory", "com.f1j.data.handler.XML", "com.f1j.data.br", "com.f1j.data.adapter.bq", "", "com.f1j.calc.a2", "com.elrevia.util.LocaleFormatDefaults", "com.f1j.xml.xslt.g1"};


}
