/*
 * Checks the Excel export end to end. The write helper asks ExcelUtil.createExcel for a file path,
 * reads that workbook back with Apache POI into an ordered map from sheet name to rows of display
 * text, and deletes the file. The single test compares those maps with the sheets, notice row,
 * header and values the export is expected to produce for a given locale.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.alibaba.fastjson.JSON;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class ExcelUtilTest {

    /** every sheet's name and its rows as text */
    public static Map<String, List<List<String>>> read(InputStream in) throws Exception {
        // LinkedHashMap keeps the sheets in workbook order, so keySet() can be compared with an
        // ordered list in the test.
        Map<String, List<List<String>>> sheets = new LinkedHashMap<>();
        try (Workbook workbook = new XSSFWorkbook(in)) {
            // DataFormatter renders each cell as Excel would display it, so a whole number such as
            // 12000 reads back as "12000".
            DataFormatter text = new DataFormatter();
            for (Sheet sheet : workbook) {
                List<List<String>> rows = new ArrayList<>();
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    // Row iteration visits only cells that exist, so a missing cell would shift
                    // later values left. The West row below therefore expects the export to write
                    // a cell for its absent amount.
                    row.forEach(cell -> cells.add(text.formatCellValue(cell)));
                    rows.add(cells);
                }
                sheets.put(sheet.getSheetName(), rows);
            }
        }
        return sheets;
    }

    /**
     * Hands back the exported file's contents keyed by sheet name; the path createExcel returns is
     * opened as a file on disk.
     */
    private static Map<String, List<List<String>>> write(String question, Object data, String locale) throws Exception {
        File file = new File(ExcelUtil.createExcel(question, data, locale));
        try (InputStream in = new FileInputStream(file)) {
            return read(in);
        } finally {
            // Runs even when reading fails, so each call removes the file it created.
            file.delete();
        }
    }

    @Test
    void writesOneSheetPerModelWithNoticeHeaderAndRows() throws Exception {
        Object models = JSON.parseArray("[{\"actionName\":\"销售\",\"metadata\":[{\"columnName\":\"region\",\"columnComment\":\"区域\"},"
                + "{\"columnName\":\"gone\",\"columnComment\":\"不在数据中\"},{\"columnName\":\"amount\",\"columnComment\":\"金额\"}],"
                + "\"data\":[{\"amount\":12000,\"region\":\"East\"},{\"region\":\"West\"}]},"
                + "{\"actionName\":\"空\",\"metadata\":[{\"columnName\":\"x\"}],\"data\":[]}]");
        // The zh_TW locale selects the traditional-Chinese notice expected as the first row.
        Map<String, List<List<String>>> book = write("销售 明细/导出", models, "zh_TW");
        // the model without rows gets no sheet; columns follow the metadata, kept when the first row has them
        assertEquals(List.of("销售"), new ArrayList<>(book.keySet()));
        // Expected layout: the notice row, then the column comments for region and amount only,
        // because "gone" is absent from the first data row. Values follow metadata order, not the
        // JSON key order, and West has no amount, so its cell shows the text null.
        assertEquals(List.of(List.of("當前明細爲同樣時間區間下的最新數據，有可能和彙總結果不一致，請知悉~"), List.of("区域", "金额"),
                List.of("East", "12000"), List.of("West", "null")), book.get("销售"));

        // With null data the workbook still gets one sheet, named by the no-data text.
        assertEquals(List.of("暂无数据"), new ArrayList<>(write("无数据", null, "zh_CN").keySet()));
    }
}
