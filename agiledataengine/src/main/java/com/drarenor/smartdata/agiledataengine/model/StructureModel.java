package com.drarenor.smartdata.agiledataengine.model;

import com.drarenor.smartdata.agiledataengine.pojo.BizParams;

public enum StructureModel {

    DATAFLOW ("dataflow"),
    DATASET ("dataset"),
    METRIC_DATASET ("metricDataset"),
    METRIC ("metric");

    public String model;

    /**
     * Matching ignores case, and null or unknown input falls back to DATAFLOW.
     */
    public static StructureModel of(String modelParam){
        for (StructureModel sModel : StructureModel.values()){
            if(sModel.model.equalsIgnoreCase(modelParam)){
                return sModel;
            }
        }
        return DATAFLOW;
    }

    /**
     * Returns the metric ids, dataset ids or scene code (as a one-item list; a null or unknown method
     * is a scene, as in of) that match the method, cast unchecked to the caller's type, and null for
     * metricDataset.
     */
    public static <T> T handleQueryPermissionParam(BizParams bizParams){
        String method = bizParams.getMethod();
        if(METRIC.getModel().equalsIgnoreCase(method)){
            return (T)bizParams.getMetricIds();
        } else if(DATASET.getModel().equalsIgnoreCase(method)){
            return (T)bizParams.getDatasetIds();
        }else if(DATAFLOW == of(method)){
            return (T)java.util.Collections.singletonList(bizParams.getSceneCode());
        }else{
            return null;
        }
    }

    StructureModel(String model){
        this.model = model;
    }

    public String getModel() {
        return model;
    }
}
