/*
 * Exports query results to an .xlsx file under the run path and returns the file's path.
 * createExcel turns the incoming data into response models with a JSON round trip and writes one
 * sheet per model. Each sheet gets a locale-dependent notice row, then a header row built from
 * metadata comments, then the data rows arranged in header order. buildSheetHeader returns both
 * the field order and the header row, and buildSheetData relies on that field order to line up its
 * cells. Empty or non-list data produces a workbook with a single empty placeholder sheet.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.builder.ExcelWriterSheetBuilder;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.style.HorizontalCellStyleStrategy;
import com.drarenor.app.common.DWPathUtils;
import com.drarenor.smartdata.agiledataengine.handler.CustomCellStyleStrategy;
import com.drarenor.smartdata.agiledataengine.handler.CustomWriteHandler;
import com.drarenor.smartdata.agiledataengine.model.ExcelPullingResonseModel;

import io.seata.common.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;

public final class ExcelUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelUtil.class);

    /**
     * Resolved once when the class loads, so every export goes to the same directory.
     */
    private static final String FILE_PATH = DWPathUtils.getRunPath() + "/";

    /**
     * 构建文件路径和文件名
     * @param question 问题
     * @return
     */
    public static String getFileName(String question, String locale){
        // 移除所有空白字符和斜杠
        question = question.replaceAll("\\s","").replace("/","");
        // Whitespace and slashes are removed first so the question cannot add path segments. A
        // timestamp suffix separates repeated exports of the same question.
        return FILE_PATH + question+"_" + DateTimeUtil.formatToYMDHMS(new Date(System.currentTimeMillis()))+".xlsx";
    }

    /**
     * 导出excel文件
     * @param question 问题
     * @param data 数据
     * @return
     */
    public static String createExcel(String question,Object data, String locale){
        String fileName = getFileName(question, locale);

        // Any data that is not a non-empty List produces a workbook with one empty sheet, and its
        // path is still returned.
        if(ObjectUtils.isEmpty(data) || !(data instanceof List)){
            EasyExcel.write(fileName).sheet("暂无数据").doWrite(Collections.EMPTY_LIST);
            return fileName;
        }

        // Serializes to JSON and reads it back to turn generic maps into typed response models.
        List<ExcelPullingResonseModel> resonseModels = JsonUtil.getList(JsonUtil.getJsonString(data),ExcelPullingResonseModel.class);

        ExcelWriter excelWriter =  EasyExcel.write(fileName).build();

        // One style strategy instance is shared by every sheet in this workbook.
        HorizontalCellStyleStrategy horizontalCellStyleStrategy =
                new HorizontalCellStyleStrategy(ExcelStyleUtils.getHeadStyle(), ExcelStyleUtils.getContentStyle());

        for(ExcelPullingResonseModel resonseModel : resonseModels){
            // 构建sheet
            String sheetName = resonseModel.getActionName();
            WriteSheet sheet= EasyExcel.writerSheet(sheetName)
                    .registerWriteHandler(horizontalCellStyleStrategy)
                    .registerWriteHandler(new CustomWriteHandler())
                    .registerWriteHandler(new CustomCellStyleStrategy()).build();
            // Models with no data or no metadata are logged and skipped, so they get no sheet.
            // This check also guarantees that buildSheetHeader can read the first data row.
            if(CollectionUtils.isEmpty(resonseModel.getData())){
                LOGGER.error("导出指标：{} 的数据没找到对应的数据，请找执行引擎确认",sheetName);
                continue;
            }

            if(CollectionUtils.isEmpty(resonseModel.getMetadata())){
                LOGGER.error("导出指标：{} 的数据没找到对应的元数据，请找执行引擎确认",sheetName);
                continue;
            }

            Map<String,List> header = buildSheetHeader(resonseModel.getData(),resonseModel.getMetadata());
            List<List> excelData = new ArrayList<>();
            // Row order is the notice row, then the single header row, then one row per record.
            excelData.addAll(buildToast(locale));
            excelData.addAll(header.get("sheetHeader"));
            excelData.addAll(buildSheetData(header.get("headerName"),resonseModel.getData()));
            // Called before each sheet is written.
            CustomCellStyleStrategy.init();
            excelWriter.write(excelData,sheet);
        }
        // Nothing is complete on disk until finish runs.
        excelWriter.finish();

        return fileName;
    }

    private static Collection<? extends List> buildToast(String locale) {
        List<List<String>> toastList = new ArrayList<>(1);
        List<String> toast = new ArrayList<>(1);
        // zh_TW gets the traditional-character notice and any other locale, including null, gets
        // the simplified one. The notice says the detail rows are the latest data for the same
        // time range and may differ from the summary totals.
        if("zh_TW".equalsIgnoreCase(locale)){
            toast.add("當前明細爲同樣時間區間下的最新數據，有可能和彙總結果不一致，請知悉~");
        }else{
            toast.add("当前明细为同样时间区间下的最新数据，有可能和汇总结果不一致，请知悉~");
        }
        toastList.add(toast);

        return toastList;
    }

    /**
     * 构建sheet数据
     * @param header 字段
     * @param datas 内容
     * @return
     */
    private static List<List<String>> buildSheetData(List<String> header,List<Map<String,Object>> datas){
        // Each cell is taken by header field name. A field missing from a row is written as the
        // text "null", and keys not in the header are dropped.
        List<List<String>> sheetData = new ArrayList<>(datas.size());
        for(Map<String,Object> data : datas){
            // 单行内容
            List<String> excelData = new ArrayList<>(data.size());

            // 补充对齐字段顺序（根据header的遍历）
            for(String field : header){
                excelData.add(String.valueOf(data.get(field)));
            }
            sheetData.add(excelData);
        }

        return sheetData;
    }

    /**
     * 构建sheet头
     * @param datas 字段数据
     * @param metadata 元数据
     * @return
     */
    private static Map<String,List> buildSheetHeader( List<Map<String,Object>> datas,List<Map<String,Object>> metadata){
        Map<String,List> header = new HashMap<>(2);

        List<String> headerName = new ArrayList<>(metadata.size());
        List<Object> headerValue = new ArrayList<>(metadata.size());

        // 仅需遍历第一行，元数据 匹配 data 的column_name，找不到匹配数据的元数据被丢弃
        Map<String,Object> data = datas.get(0);
        for(Map<String,Object> meta : metadata){
            for(String field : data.keySet()){
                if(field.equals(meta.get("columnName"))){
                    // 字段名
                    headerName.add((String)meta.get("columnName"));
                    // 字段描述
                    headerValue.add(meta.get("columnComment"));
                    break;
                }
            }
        }

        // 放置sheet头
        List<List<Object>> sheetHeader = new ArrayList<>(1);
        sheetHeader.add(headerValue);


        // headerName holds the field order used for the data rows, and sheetHeader holds one row
        // of column comments.
        header.put("headerName",headerName);
        header.put("sheetHeader",sheetHeader);

        return header;
    }
}
