/*
 * Describes a join step: a join type, the dataset being joined and a list of On conditions. The
 * getters turn the stored SQL-style type into a short keyword, and the On getter never returns
 * null.
 */
package com.drarenor.smartdata.agiledataengine.pojo.solutionstep;

import java.util.ArrayList;
import java.util.List;

//关联

public class Join {

    private String joinType;            //LEFT JOIN/ RIGHT JOIN/FULL JOIN/INNER JOIN

    private DatasetObject datasetObject;           //数据集

    private List<On> on;

    /**
     * Only the four exact upper-case strings match. Anything else, such as "left join" or "CROSS
     * JOIN", falls through to "cross". A null joinType throws NullPointerException, because a
     * switch on a String dereferences it.
     */
    public String getJoinType() {
        switch (joinType) {
            //关联类型：
            //left：左连，right：右连，full：全连，inner：内连
            case "LEFT JOIN":
                return "left";
            case "RIGHT JOIN":
                return "right";
            case "FULL JOIN":
                return "full";
            case "INNER JOIN":
                return "inner";
        }
        return "cross";
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public DatasetObject getDatasetObject() {
        return datasetObject;
    }

    public void setDatasetObject(DatasetObject datasetObject) {
        this.datasetObject = datasetObject;
    }

    public List<On> getOn() {
        // When the list is unset, a new empty list is returned and not stored. Adding to that list
        // therefore changes nothing in this object.
        return on == null ? new ArrayList<>() : on;
    }

    public void setOn(List<On> on) {
        this.on = on;
    }


}
