/*
 * Checks that ChartConvertDataCompletionUtil.compensateData rewrites PullData rows against the
 * metadata field list. Each metadata field, and each of its original fields, is kept in metadata
 * order, and other keys are dropped. Missing, null or empty cells get a value chosen by data type
 * and nullStyle. When nothing needs filling, the data list object is left in place.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.alibaba.fastjson.JSON;
import com.drarenor.smartdata.agiledataengine.pojo.PullData;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class ChartConvertDataCompletionUtilTest {

    /**
     * Metadata is read from response.data.field and rows from the "data" key of the data map, the
     * shapes compensateData looks for.
     */
    private static PullData pullData(String fields, String rows) {
        PullData pullData = new PullData();
        pullData.setMetadata(JSON.parseObject("{\"response\":{\"data\":{\"field\":" + fields + "}}}"));
        Map<String, Object> data = new HashMap<>();
        data.put("data", JSON.parseArray(rows));
        pullData.setData(data);
        return pullData;
    }

    @Test
    void fillsMissingAndEmptyCellsByTypeAndNullStyle() {
        // Row 2 lacks r, n and s and has empty or null a, e and p, so each fill rule is hit once.
        PullData pullData = pullData("[{\"data_name\":\"r\",\"data_type\":\"string\"},{\"data_name\":\"a\",\"data_type\":\"numeric\"},"
                        + "{\"data_name\":\"e\",\"data_type\":\"string\",\"nullStyle\":\"empty\"},{\"data_name\":\"n\",\"data_type\":\"numeric\",\"nullStyle\":\"none\"},"
                        + "{\"data_name\":\"p\",\"data_type\":\"numeric\",\"nullStyle\":\"null\",\"isDetailedPermissions\":true},"
                        + "{\"data_name\":\"s\",\"data_type\":\"numeric\",\"originalFields\":[{\"data_name\":\"s_r\",\"data_type\":\"string\"}]}]",
                "[{\"r\":\"East\",\"a\":0,\"e\":\"x\",\"n\":1,\"p\":2,\"s\":3,\"s_r\":\"E\",\"extra\":9},{\"a\":\"\",\"e\":null,\"p\":null}]");
        ChartConvertDataCompletionUtil.compensateData(pullData);
        // rows keep only the metadata fields (and their original fields), in metadata order
        assertEquals("[{\"r\":\"East\",\"a\":0,\"e\":\"x\",\"n\":1,\"p\":2,\"s\":3,\"s_r\":\"E\"},"
                        + "{\"r\":\"-\",\"a\":0,\"e\":\"空\",\"n\":\"\",\"p\":\"-\",\"s_r\":\"E\",\"s\":0}]",
                JSON.toJSONString(((Map<?, ?>) pullData.getData()).get("data")));

        PullData complete = pullData("[{\"data_name\":\"r\",\"data_type\":\"string\"}]", "[{\"r\":\"East\",\"extra\":1}]");
        List<?> before = (List<?>) ((Map<?, ?>) complete.getData()).get("data");
        ChartConvertDataCompletionUtil.compensateData(complete);
        // nothing to fill: the rows stay as they were
        assertSame(before, ((Map<?, ?>) complete.getData()).get("data"));
    }
}
