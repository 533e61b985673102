/*
 * Styles content cells during an EasyExcel write based on the zero-based row index. Row 0 gets a
 * red 12-point font and no wrapping, and row 1 gets a grey solid fill with a bold 12-point Arial
 * font. Every cell gets thin borders and left, vertically centred alignment, and every row except
 * row 0 wraps. The method adjusts the cell's origin style and write style from the handler
 * context, then stores the origin style back on the cell data.
 */
package com.drarenor.smartdata.agiledataengine.handler;

import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.write.handler.context.CellWriteHandlerContext;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.AbstractVerticalCellStyleStrategy;

import java.util.Objects;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;

public class CustomWriteHandler extends AbstractVerticalCellStyleStrategy {

    @Override
    protected void setContentCellStyle(CellWriteHandlerContext context) {
        WriteCellData<?> cellData = context.getFirstCellData();
        // This may be null; only row 1 creates one here, so other rows keep whatever the cell data
        // already held, possibly null.
        CellStyle originCellStyle = cellData.getOriginCellStyle();

        // 获取单元格
        Cell cell = context.getCell();
        // 创建字体
        WriteFont headWriteFont = new WriteFont();

        if (cell.getRowIndex() == 0){
            //第一行字体红色
            headWriteFont.setColor(IndexedColors.RED.getIndex());
            //第一行字体大小12
            headWriteFont.setFontHeightInPoints((short) 12);
        }

        // 设置背景第二行的单元格为灰色
        if (cell.getRowIndex() == 1) {
            if (Objects.isNull(originCellStyle)) {
                // The style is created from the workbook so the grey fill has a style to live on;
                // it is kept only because it is stored back onto the cell data afterwards.
                originCellStyle = context.getWriteWorkbookHolder().getWorkbook().createCellStyle();
            }
            // 设置单元格背景颜色
            originCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            //设置字体大小
            headWriteFont.setFontHeightInPoints((short) 12);
            //设置字体
            headWriteFont.setFontName("Arial");
            //设置字体是否加粗
            headWriteFont.setBold(true);
        }

        // A solid pattern makes the foreground colour visible; it is set on any non-null origin
        // style, not just row 1's.
        if (!Objects.isNull(originCellStyle)) {
            originCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }

        WriteCellStyle writeCellStyle = cellData.getWriteCellStyle();
        // Clears the write-style fill colour, leaving the fill to the origin style.
        writeCellStyle.setFillForegroundColor(null);
        //设置边框线属性
        writeCellStyle.setBorderBottom(BorderStyle.THIN);
        writeCellStyle.setBorderLeft(BorderStyle.THIN);
        writeCellStyle.setBorderRight(BorderStyle.THIN);
        writeCellStyle.setBorderTop(BorderStyle.THIN);
        //设置水平对齐的样式为居左对齐
        writeCellStyle.setHorizontalAlignment(HorizontalAlignment.LEFT);
        //设置垂直对齐的样式居中
        writeCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        //设置是否在一个单元格自动换行,第一行不换行，其余的时候换行
        if (cell.getRowIndex()==0){
            writeCellStyle.setWrapped(false);
        }else {
            writeCellStyle.setWrapped(true);
        }
        // This write-back keeps a style newly created for row 1; without it, the grey fill would
        // be discarded.
        cellData.setOriginCellStyle(originCellStyle);

        // The font is set for every row; rows past 1 receive a WriteFont with none of its
        // properties set.
        cellData.getWriteCellStyle().setWriteFont(headWriteFont);


    }

}
