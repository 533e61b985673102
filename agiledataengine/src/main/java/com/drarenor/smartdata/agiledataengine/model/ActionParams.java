/*
 * Describes one action's input and output parameters, and turns an output list into its names,
 * kept in the same order.
 */
package com.drarenor.smartdata.agiledataengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.util.CollectionUtils;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActionParams implements Serializable {

    private static final long serialVersionUID = 8983470982349162875L;

    private String actionId;

    /**
     * Starts empty, not null, under the no-args constructor; the all-args constructor can set it
     * to null.
     */
    private List<BaseParam> output = new ArrayList<>(4);

    private List<BaseParam> input = new ArrayList<>(4);

    /**
     * 根据输出参数构建输出参数名称列表
     *
     * @param output 输出参数结构
     *
     * @return 输出参数名称列表
     */
    public static List<String> buildOutputNames(List<BaseParam> output) {
        if(CollectionUtils.isEmpty(output)){
            // Null or empty input gives the immutable empty list, so callers must not add to it.
            return Collections.EMPTY_LIST;
        }
        List<String> outputNames = new ArrayList<>(output.size());
        for (BaseParam baseParam : output) {
            outputNames.add(baseParam.getName());
        }
        return outputNames;
    }
}
