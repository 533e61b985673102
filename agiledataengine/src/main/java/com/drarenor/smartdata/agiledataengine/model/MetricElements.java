/*
 * A fixed list of metric parts (metricSource, group, condition), each with a simplified and a
 * traditional Chinese label and a sort order from 1 to 3. The static lookups scan the values in
 * order and match the key case-insensitively.
 */
package com.drarenor.smartdata.agiledataengine.model;

public enum MetricElements {

    METRICSOURCE("metricSource","数据集","資料來源",1),
    GROUP("group","分组","分組",2),
    CONDITION("condition","条件","條件",3);

    public String name;
    private String nameCN;
    private String nameCNTra;
    private int order;
    
    /**
     * Locale zh_CN, in any case, picks the simplified label; any other locale, null included,
     * picks the traditional one. An unknown or null key returns an empty string.
     */
    public static String getNameCN(String name,String locale){
        for (MetricElements metricElements : MetricElements.values()){
            if (metricElements.name.equalsIgnoreCase(name)){
                return "zh_CN".equalsIgnoreCase(locale)?metricElements.nameCN:metricElements.nameCNTra;
            }
        }
        return "";
    }

    /**
     * Example: GROUP returns 2. An unknown or null key returns 0, which sorts before every defined
     * order.
     */
    public static int getOrder(String name){
        for (MetricElements metricElements : MetricElements.values()){
            if (metricElements.name.equalsIgnoreCase(name)){
                return metricElements.order;
            }
        }
        return 0;
    }

    public String getName() {
        return name;
    }

    public String getNameCN() {
        return nameCN;
    }
    
    public String getNameCNTra() {
        return nameCNTra;
    }

    public int getOrder() {
        return order;
    }

    MetricElements(String name, String nameCN,String nameCNTra, int order) {
        this.name = name;
        this.nameCN = nameCN;
        this.nameCNTra = nameCNTra;
        this.order = order;
    }
}
