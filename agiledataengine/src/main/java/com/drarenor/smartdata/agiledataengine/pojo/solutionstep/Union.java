/*
 * Union step that holds a union type string and a sub-query. The sub-query is itself a
 * SolutionStep, so one step can nest another.
 */
package com.drarenor.smartdata.agiledataengine.pojo.solutionstep;

//并集
public class Union {

    private String unionType;


    private SolutionStep subQuery;

    public String getUnionType() {
        return unionType;
    }

    public void setUnionType(String unionType) {
        this.unionType = unionType;
    }

    public SolutionStep getSubQuery() {
        return subQuery;
    }

    public void setSubQuery(SolutionStep subQuery) {
        this.subQuery = subQuery;
    }


}
