/*
 * Lists the fields plotted on a chart's x and y axes, each given by id or name, with
 * Lombok-generated accessors.
 */
package com.drarenor.smartdata.agiledataengine.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ShowGraphConfig {
    /**
     * x轴字段，id或者名字
     */
    private List<String> x = new ArrayList<>(2);
    /**
     * y轴字段，id或者名字
     */
    private List<String> y = new ArrayList<>(2);
}
