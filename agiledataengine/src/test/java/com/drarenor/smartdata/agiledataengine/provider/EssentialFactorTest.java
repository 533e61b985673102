/*
 * Sends the metric request with a locale header and compares the step description in data for
 * Simplified and Traditional Chinese.
 */
package com.drarenor.smartdata.agiledataengine.provider;

import com.alibaba.fastjson.JSON;
import com.drarenor.smartdata.agiledataengine.EngineTest;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** POST instant/getEssentialFactor: the metric request of InstantMetricAnalysisTest told in words, in both Chinese scripts. */
class EssentialFactorTest extends EngineTest {

    private String factor(String locale) {
        // Built by hand with JSON content type, the ADMIN token, routerKey T100 and the locale
        // under test.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("token", ADMIN);
        headers.set("routerKey", "T100");
        headers.set("locale", locale);
        String body = JSON.toJSONString(Requests.load("metric-sales-by-region.json", "u_admin"));
        return JSON.parseObject(http.exchange("/instant/getEssentialFactor", HttpMethod.POST, new HttpEntity<>(body, headers), String.class)
                .getBody()).getString("data");
    }

    @Test
    void describesTheStepsFiltersGroupsAndSortInTheCallersLocale() {
        // The expected texts keep the spacing the service emits, including doubled spaces around
        // operators and trailing spaces, so any whitespace change fails the test. The dataset name
        // is left as 销售金额 in zh_TW, while the sort field becomes 銷售金額.
        assertEquals("Step 1:\n 数据集: 销售金额\n 筛选条件: 日期  >=   2024-02-01 00:00:00  且 产品  不等于   Tablet \n"
                + " 分组维度: 区域\n 排序条件: 销售金额 降序 ", factor("zh_CN"));
        assertEquals("Step 1:\n 資料集: 销售金额\n 篩選條件: 日期  >=   2024-02-01 00:00:00  且 產品  不等於   Tablet \n"
                + " 分組維度: 區域\n 排序條件: 銷售金額 降序 ", factor("zh_TW"));
    }
}
