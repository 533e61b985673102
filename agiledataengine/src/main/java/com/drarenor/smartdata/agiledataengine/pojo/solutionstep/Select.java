/*
 * Holds the DataObject of attributes for a query step and the DatasetObject it reads from. The
 * accessors are plain and do not check either value.
 */
package com.drarenor.smartdata.agiledataengine.pojo.solutionstep;

//查询语句
public class Select {


    private DataObject dataObject;  //相关属性


    private DatasetObject datasetObject;

    public DataObject getDataObject() {
        return dataObject;
    }

    public void setDataObject(DataObject dataObject) {
        this.dataObject = dataObject;
    }

    public DatasetObject getDatasetObject() {
        return datasetObject;
    }

    public void setDatasetObject(DatasetObject datasetObject) {
        this.datasetObject = datasetObject;
    }


}
