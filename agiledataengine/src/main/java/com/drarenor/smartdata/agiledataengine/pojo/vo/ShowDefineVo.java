package com.drarenor.smartdata.agiledataengine.pojo.vo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A showDefine (展示定义) held as its own map, so it can stand wherever a showDefine map is read:
 * {"showType": [{"actionId": ..., "type": [{"value": ..., "title": ..., "userGraph": ...}]}],
 * "aliasGrain": ..., ...}. Every key of the source is kept.
 */
public class ShowDefineVo extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = -3137712934563549182L;

    /**
     * Deep copy of the given showDefine (a map or any object with that JSON shape), so changes to
     * the copy never reach the source. Null gives an empty showDefine.
     */
    public static ShowDefineVo from(Object showDefine) {
        ShowDefineVo vo = new ShowDefineVo();
        if (showDefine != null) {
            JSONObject copy = JSON.parseObject(JSON.toJSONString(showDefine));
            if (copy != null) {
                vo.putAll(copy);
            }
        }
        return vo;
    }

    /**
     * The single chart type, showType[0].type[0]. Missing steps of that path are created empty
     * in this showDefine, so setting a value on the result always lands in it.
     */
    @SuppressWarnings("unchecked")
    public Type getSingleType() {
        Object showTypes = get("showType");
        if (!(showTypes instanceof List) || ((List<Object>) showTypes).isEmpty()
                || !(((List<Object>) showTypes).get(0) instanceof Map)) {
            List<Object> created = new ArrayList<>(1);
            created.add(new LinkedHashMap<String, Object>(2));
            put("showType", created);
            showTypes = created;
        }
        Map<String, Object> showType = (Map<String, Object>) ((List<Object>) showTypes).get(0);
        Object types = showType.get("type");
        if (!(types instanceof List) || ((List<Object>) types).isEmpty()
                || !(((List<Object>) types).get(0) instanceof Map)) {
            List<Object> created = new ArrayList<>(1);
            created.add(new LinkedHashMap<String, Object>(4));
            showType.put("type", created);
            types = created;
        }
        return new Type((Map<String, Object>) ((List<Object>) types).get(0));
    }

    /**
     * One chart type entry, read and written through to the showDefine that holds it.
     */
    public static class Type {

        private final Map<String, Object> item;

        public Type(Map<String, Object> item) {
            this.item = item;
        }

        /**
         * The chart type code as text (a stored 2 gives "2"); null when unset.
         */
        public String getValue() {
            Object value = item.get("value");
            return value == null ? null : String.valueOf(value);
        }

        public void setValue(String value) {
            item.put("value", value);
        }

        /**
         * The chart type the user chose, as text; null when unset.
         */
        public String getUserGraph() {
            Object userGraph = item.get("userGraph");
            return userGraph == null ? null : String.valueOf(userGraph);
        }
    }
}
