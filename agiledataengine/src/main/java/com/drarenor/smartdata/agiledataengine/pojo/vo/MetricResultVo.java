/*
 * Wraps metric result data of any type together with a DebugDto. The only constructor takes both
 * values, and either can be replaced later through its setter.
 */
package com.drarenor.smartdata.agiledataengine.pojo.vo;

import com.drarenor.smartdata.agiledataengine.dto.DebugDto;

public class MetricResultVo {

    private Object data;

    private DebugDto debugDto;

    public MetricResultVo(Object data, DebugDto debugDto) {
        this.data = data;
        this.debugDto = debugDto;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public DebugDto getDebugDto() {
        return debugDto;
    }

    public void setDebugDto(DebugDto debugDto) {
        this.debugDto = debugDto;
    }
}
