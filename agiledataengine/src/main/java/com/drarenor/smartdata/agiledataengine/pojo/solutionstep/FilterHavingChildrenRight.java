/*
 * Mutable holder that pairs a BaseObject with a DatasetObject through plain getters and setters.
 * Nothing is checked, so either field stays null until it is set.
 */
package com.drarenor.smartdata.agiledataengine.pojo.solutionstep;

//满足所有右子节点的左节点数据存在
public class FilterHavingChildrenRight {

    private BaseObject dataObject;


    private DatasetObject datasetObject;


    public BaseObject getDataObject() {
        return dataObject;
    }

    public void setDataObject(BaseObject dataObject) {
        this.dataObject = dataObject;
    }

    public DatasetObject getDatasetObject() {
        return datasetObject;
    }

    public void setDatasetObject(DatasetObject datasetObject) {
        this.datasetObject = datasetObject;
    }
}
