/*
 * Builds new EasyExcel WriteCellStyle objects on each call, getHeadStyle for the header row and
 * getContentStyle for the data rows. Both get the same thin border from setBorder, so head and
 * body cells line up.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;

import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * Cell styles of exported sheets: a grey, bold, centred head and thin-bordered, left-aligned
 * content.
 */
public final class ExcelStyleUtils {

    private ExcelStyleUtils() {
    }

    public static WriteCellStyle getHeadStyle() {
        WriteCellStyle headStyle = new WriteCellStyle();
        headStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        // The grey fill is drawn only with a solid fill pattern; without this line the foreground
        // colour set above shows nothing.
        headStyle.setFillPatternType(FillPatternType.SOLID_FOREGROUND);
        WriteFont headFont = new WriteFont();
        headFont.setFontName("Arial");
        // Head text is 12 points against 11 for content, which sets the header apart on top of its
        // bold weight.
        headFont.setFontHeightInPoints((short) 12);
        headFont.setBold(true);
        headStyle.setWriteFont(headFont);
        setBorder(headStyle);
        headStyle.setHorizontalAlignment(HorizontalAlignment.CENTER);
        headStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        return headStyle;
    }

    /**
     * One style for every content row.
     */
    public static List<WriteCellStyle> getContentStyle() {
        WriteCellStyle contentStyle = new WriteCellStyle();
        WriteFont contentFont = new WriteFont();
        contentFont.setFontName("Arial");
        contentFont.setFontHeightInPoints((short) 11);
        contentStyle.setWriteFont(contentFont);
        setBorder(contentStyle);
        contentStyle.setHorizontalAlignment(HorizontalAlignment.LEFT);
        contentStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // Wrapping keeps long values inside their column width instead of running over the next
        // cell.
        contentStyle.setWrapped(true);
        return Collections.singletonList(contentStyle);
    }

    /**
     * Sets all four sides thin; both styles call it, so a change here reaches head and content
     * alike.
     */
    private static void setBorder(WriteCellStyle style) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
    }
}
