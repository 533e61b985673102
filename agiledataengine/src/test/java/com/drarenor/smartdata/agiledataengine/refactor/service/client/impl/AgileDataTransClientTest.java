/*
 * Starts a Spring context holding ContextUtils, the trans engine, AgileDataTransClient, the schema
 * creator, the convertor and all eight of its transformers, so the processors can look these up
 * through ContextUtils. Filter, sort and limit processors then run in turn on the data of step s1
 * in one ExecuteContext. Each processor works on the rows left by the one before it, and all three
 * finish with the ids 3, 4, 1.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.client.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.executionengine.trans.TransEngine;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.refactor.service.processor.FilterAfterProcessor;
import com.drarenor.smartdata.agiledataengine.refactor.service.processor.LimitAfterProcessor;
import com.drarenor.smartdata.agiledataengine.refactor.service.processor.SortAfterProcessor;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.CalculateTransformer;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.DistinctTransformer;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.FilterTransformer;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.GroupTransformer;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.JoinTransformer;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.LimitTransformer;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.SortsTransformer;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.TransDefinitionConvertor;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.UnionTransformer;
import com.drarenor.smartdata.agiledataengine.service.template.impl.TransSchemaCreator;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The after-execution processors of a refactor step filter, sort and page the step's data through
 * AgileDataTransClient and the trans engine, looked up with ContextUtils.
 */
class AgileDataTransClientTest {

    @Test
    void filterSortAndLimitProcessorsReshapeTheStepData() {
        // try-with-resources closes the context after the test. All eight transformers are listed
        // because TransDefinitionConvertor takes one of each in its constructor.
        try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(ContextUtils.class,
                TransEngine.class, AgileDataTransClient.class, TransSchemaCreator.class, TransDefinitionConvertor.class,
                FilterTransformer.class, DistinctTransformer.class, CalculateTransformer.class, LimitTransformer.class,
                GroupTransformer.class, SortsTransformer.class, JoinTransformer.class, UnionTransformer.class)) {
            // Tenant and token are set on the context that the processors receive.
            ExecuteContext context = new ExecuteContext();
            context.setTenantId("t1");
            context.setToken("token");
            // Five rows: the amounts are 10, 90, 40, 30 and 5, and only id 2 is in region E.
            context.setData("s1", JSON.parseArray("[{\"id\":1,\"region\":\"N\",\"amount\":10},{\"id\":2,\"region\":\"E\",\"amount\":90},"
                    + "{\"id\":3,\"region\":\"S\",\"amount\":40},{\"id\":4,\"region\":\"N\",\"amount\":30},{\"id\":5,\"region\":\"S\",\"amount\":5}]"));
            // The step alias s1 is the key under which the processors read and replace the data.
            Step step = new Step();
            step.setAlias("s1");

            // region not equal to E drops id 2 and leaves ids 1, 3, 4 and 5.
            new FilterAfterProcessor(JSON.parseObject("{\"logic\":\"and\",\"children\":[{\"left\":{\"content\":\"region\",\"contentType\":\"field\"},"
                    + "\"operator\":\"neq\",\"right\":[{\"dataObject\":{\"content\":\"E\",\"contentType\":\"const\"}}]}]}"))
                    .postProcessAfterExecution(context, step);
            // A calculate-type sort on amount in descending order gives 40, 30, 10, 5, that is ids
            // 3, 4, 1, 5.
            new SortAfterProcessor(JSON.parseArray("[{\"dataObject\":{\"content\":\"amount\",\"contentType\":\"calculate\"},\"order\":\"desc\"}]"))
                    .postProcessAfterExecution(context, step);
            // startPos 0 to endPos 2 keeps three rows, so both ends are included, and id 5 is
            // dropped.
            new LimitAfterProcessor(JSON.parseObject("{\"startPos\":0,\"endPos\":2}"))
                    .postProcessAfterExecution(context, step);

            // Read back under the same alias, the data is the final result after all three
            // processors.
            JSONArray rows = (JSONArray) context.getData("s1");
            assertEquals(Arrays.asList(3, 4, 1), rows.stream().map(row -> ((JSONObject) row).get("id")).collect(Collectors.toList()));
        }
    }
}
