/*
 * Checks ColumnPermissionValidatorUtil against a mocked IAM answer for dataset DS_SALES and a
 * metric list that names its columns. Aggregate analysis is refused with user_col_beyond or
 * dataset_col_beyond when a column it uses is not allowed. In detail queries, a hidden select is
 * dropped and recorded as masked. A hidden column used in a filter makes the query fail. Refusals
 * carry their message arguments in the response or context.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.alibaba.fastjson.JSON;
import com.drarenor.smartdata.agiledataengine.metric.model.KMMetricData;
import com.drarenor.smartdata.agiledataengine.metric.model.SolutionStepItem;
import com.drarenor.smartdata.agiledataengine.model.AttributionDimensionRequest;
import com.drarenor.smartdata.agiledataengine.model.AttributionDimensionResponse;
import com.drarenor.smartdata.agiledataengine.model.Context;
import com.drarenor.smartdata.agiledataengine.model.DimensionSolutionStep;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import com.drarenor.smartdata.agiledataengine.service.IamService;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;

/** Column permissions of DS_SALES (IAM answer by case) against the fields the solution steps use. */
class ColumnPermissionValidatorUtilTest {

    /**
     * Placeholders are content type, content and alias; select() passes the content as the alias
     * too.
     */
    private static final String SELECT = "{\"dataObject\":{\"contentType\":\"%s\",\"content\":\"%s\",\"alias\":\"%s\",\"source\":\"DS_SALES\",\"dataType\":\"string\"}}";
    /**
     * The Chinese display names of dimensions and measures appear in the refusal arguments, such
     * as 成本 for cost.
     */
    private static final List<KMMetricData> KM = JSON.parseArray("[{\"indicatorId\":\"DS_SALES\",\"dimensions\":[{\"data_name\":\"region\",\"name\":\"区域\"}],"
            + "\"measures\":[{\"data_name\":\"qty\",\"name\":\"销量\"},{\"data_name\":\"cost\",\"name\":\"成本\"}]}]", KMMetricData.class);

    private static IamService iam(String answer) {
        IamService iam = Mockito.mock(IamService.class);
        // The stub matches only the dataset type "dataset", id DS_SALES and false; any other
        // argument list returns the mock's default null.
        Mockito.when(iam.queryColDataPermission(any(), any(), any(), any(), any(), eq("dataset"), eq("DS_SALES"), eq(false)))
                .thenReturn(JSON.parseObject(answer));
        return iam;
    }

    private static BizParams bizParams() {
        AttributionDimensionRequest request = new AttributionDimensionRequest();
        // The zh_CN dataset name 销售明细, read with locale zh_CN, is the name the refusal messages
        // use.
        request.setDatasetList(JSON.parseObject("[{\"datasetId\":\"DS_SALES\",\"lang\":{\"datasetName\":{\"zh_CN\":\"销售明细\"}}}]",
                (java.lang.reflect.Type) List.class));
        request.setLocale("zh_CN");
        request.setMethod("dataset");
        request.setProductVersion("V2");
        return BizParams.build(request);
    }

    private static String select(String contentType, String content) {
        return String.format(SELECT, contentType, content, content);
    }

    /** A sum of one column per region, as the forward query of one dimension. */
    private static List<DimensionSolutionStep> sumOf(String column) {
        // The column appears only inside computeList's SUM params, so the check must look into
        // computed fields, not just selects.
        return JSON.parseArray("[{\"dimension\":\"region\",\"forward\":{\"solutionStep\":[{\"datasetObject\":{\"datasetType\":\"dataset\",\"metric\":\"DS_SALES\"},"
                + "\"select\":[" + select("field", "region") + "," + select("calculate", "total") + "],\"groupby\":[{\"content\":\"region\"}],"
                + "\"computeList\":{\"total\":[{\"calFunction\":\"SUM\",\"params\":[{\"content\":\"" + column + "\"}]}]}}]}}]", DimensionSolutionStep.class);
    }

    private static AttributionDimensionResponse analyse(String answer, String column) {
        AttributionDimensionResponse response = new AttributionDimensionResponse();
        ColumnPermissionValidatorUtil.validateColumnPermissionsByAnalysis(iam(answer), bizParams(), response, sumOf(column), KM);
        return response;
    }

    @Test
    void aggregateQueriesAreRefusedForAnyColumnTheUserMayNotSee() {
        // colEnabled with region and qty allowed: SUM(qty) passes with no code, and SUM(cost) is
        // refused with the dataset and field names.
        String alice = "{\"superadmin\":false,\"colEnabled\":true,\"colPermission\":[{\"table\":\"DS_SALES\",\"fields\":[\"region\",\"qty\"]}]}";
        assertNull(analyse(alice, "qty").getCode());
        AttributionDimensionResponse refused = analyse(alice, "cost");
        assertEquals("user_col_beyond", refused.getCode());
        assertEquals(List.of("【销售明细】数据集的【成本】字段权限"), refused.getPatternArguments());

        // A superadmin passes with an empty permission list, and colEnabled false passes as well.
        assertNull(analyse("{\"superadmin\":true,\"colPermission\":[]}", "cost").getCode());
        assertNull(analyse("{\"superadmin\":false,\"colEnabled\":false}", "cost").getCode());
        // An empty answer is refused as dataset_col_beyond with only the dataset name, and so is a
        // DS_SALES entry with no fields.
        AttributionDimensionResponse none = analyse("{}", "qty");
        assertEquals("dataset_col_beyond", none.getCode());
        assertEquals(List.of("销售明细"), none.getPatternArguments());
        assertEquals("dataset_col_beyond", analyse("{\"superadmin\":false,\"colPermission\":[{\"table\":\"DS_SALES\",\"fields\":[]}]}", "qty").getCode());
    }

    @Test
    void detailQueriesDropHiddenSelectsButAreRefusedForHiddenFilters() {
        String alice = "{\"superadmin\":false,\"colEnabled\":true,\"colPermission\":[{\"table\":\"DS_SALES\",\"fields\":[\"region\",\"qty\"]}]}";
        // The step selects region and cost and filters on the column put in at %s; alice may see
        // region and qty.
        String detail = "[{\"alias\":\"s1\",\"datasetObject\":{\"datasetType\":\"dataset\",\"metric\":\"DS_SALES\",\"alias\":\"DS_SALES\"},"
                + "\"select\":[" + select("field", "region") + "," + select("field", "cost") + "],"
                + "\"filter\":{\"logic\":\"and\",\"children\":[{\"left\":{\"contentType\":\"field\",\"content\":\"%s\",\"source\":\"DS_SALES\"},"
                + "\"operator\":\"gt\",\"right\":[{\"dataObject\":{\"contentType\":\"const\",\"content\":\"1\"}}]}]}}]";

        Context allowed = new Context();
        allowed.setBizParams(bizParams());
        ColumnPermissionValidatorUtil.validateColumnPermissions(iam(alice), allowed, KM, allowed.getBizParams(),
                JSON.parseArray(String.format(detail, "qty"), SolutionStepItem.class), new Snapshot());
        // With the filter on qty the query passes; cost is removed from the detail selects and
        // kept as a masked field.
        assertNull(allowed.getCode());
        assertEquals(List.of("region"), allowed.getBizParams().getDetailSolutionStepItems().get(0).getSelect().stream()
                .map(s -> s.getDataObject().getContent()).collect(Collectors.toList()));
        assertEquals("cost", allowed.getBizParams().getMaskedSelectFields().get(0).getField());

        Context refused = new Context();
        refused.setBizParams(bizParams());
        ColumnPermissionValidatorUtil.validateColumnPermissions(iam(alice), refused, KM, refused.getBizParams(),
                JSON.parseArray(String.format(detail, "cost"), SolutionStepItem.class), new Snapshot());
        // With the filter on cost the query is refused, even though a hidden select alone would
        // only be masked.
        assertEquals("user_col_beyond", refused.getCode());
        assertEquals(List.of("【销售明细】数据集的【成本】字段权限"), refused.getPatternArguments());
    }
}
