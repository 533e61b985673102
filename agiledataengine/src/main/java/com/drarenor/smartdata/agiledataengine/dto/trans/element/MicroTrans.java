package com.drarenor.smartdata.agiledataengine.dto.trans.element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A trans rule: its steps, and the from/to links that chain them in execution order.
 */
@Data
public class MicroTrans {

    private List<StepElement> step;

    private List<Map<String, String>> order;

    /**
     * Links each step to the one after it, e.g. [a, b, c] gives a→b and b→c.
     */
    public static List<Map<String, String>> buildOrderListByStepList(List<StepElement> steps) {
        List<Map<String, String>> order = new ArrayList<>();
        for (int i = 0; i + 1 < steps.size(); i++) {
            Map<String, String> link = new LinkedHashMap<>(2);
            link.put("from", steps.get(i).getName());
            link.put("to", steps.get(i + 1).getName());
            order.add(link);
        }
        return order;
    }
}
