package com.drarenor.smartdata.agiledataengine.pojo.bo;

/**
 * Data fetched for one attribution dimension in one direction ("forward" or "reverse"). The
 * no-arg form, with every field null, stands for a failed query.
 */
public class AttributionDataBo {

    /**
     * 归因维度
     */
    private String dimension;

    /**
     * 方向：forward/reverse
     */
    private String direction;

    /**
     * 取数结果
     */
    private Object data;

    public AttributionDataBo() {
    }

    public AttributionDataBo(String dimension, String direction, Object data) {
        this.dimension = dimension;
        this.direction = direction;
        this.data = data;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
