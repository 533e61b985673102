package com.drarenor.smartdata.agiledataengine.handler;

import com.alibaba.excel.metadata.Head;
import com.alibaba.excel.metadata.data.WriteCellData;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.style.column.AbstractColumnWidthStyleStrategy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.poi.ss.usermodel.Cell;

/**
 * Sets each column to the width of its longest text, with non-ASCII (Chinese) characters counted
 * double, capped at Excel's 255 characters. The first row, the notice, spans the sheet and
 * does not widen its column. Widths are kept per column until init() resets them before the next
 * sheet is written.
 */
public class CustomCellStyleStrategy extends AbstractColumnWidthStyleStrategy {

    private static final int MAX_COLUMN_WIDTH = 255;

    private static final Map<Integer, Integer> COLUMN_WIDTHS = new ConcurrentHashMap<>();

    /**
     * Forgets the widths collected for the previous sheet.
     */
    public static void init() {
        COLUMN_WIDTHS.clear();
    }

    @Override
    protected void setColumnWidth(WriteSheetHolder writeSheetHolder, List<WriteCellData<?>> cellDataList, Cell cell,
                                  Head head, Integer relativeRowIndex, Boolean isHead) {
        if (cell.getRowIndex() == 0) {
            return;
        }
        String text = cell.toString();
        int width = 2;
        for (int i = 0; i < text.length(); i++) {
            width += text.charAt(i) < 128 ? 1 : 2;
        }
        width = Math.min(width, MAX_COLUMN_WIDTH);
        Integer current = COLUMN_WIDTHS.get(cell.getColumnIndex());
        if (current == null || width > current) {
            COLUMN_WIDTHS.put(cell.getColumnIndex(), width);
            writeSheetHolder.getSheet().setColumnWidth(cell.getColumnIndex(), width * 256);
        }
    }
}
