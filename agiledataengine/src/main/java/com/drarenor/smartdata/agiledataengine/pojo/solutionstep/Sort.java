/*
 * Pairs the DataObject to order by with an order string. The setter stores any text as given and
 * does not check its value.
 */
package com.drarenor.smartdata.agiledataengine.pojo.solutionstep;

//排序
public class Sort {


    private DataObject dataObject;


    private String order; //排列顺序


    public DataObject getDataObject() {
        return dataObject;
    }

    public void setDataObject(DataObject dataObject) {
        this.dataObject = dataObject;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }
}
