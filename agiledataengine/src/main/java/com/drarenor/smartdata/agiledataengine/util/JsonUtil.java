/*
 * Static wrappers over fastjson for parsing text into typed objects, JSON objects, lists and maps,
 * and for serializing back. Conversions from maps to typed objects go through JSON text, so they
 * follow fastjson's field-name matching. Most wrappers add no null handling of their own.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

public final class JsonUtil  {

  private JsonUtil() {}

  public static <T> T getObject(final String jsonText, final Class<T> clazz) {
    return JSONObject.parseObject(jsonText, clazz);
  }

  public static JSONObject getObject(final String jsonText) {
    return JSONObject.parseObject(jsonText);
  }

  public static <T> T parseObject(String text, TypeReference<T> type) {
    return JSONObject.parseObject(text, type);
  }

  /**
   * data must parse to a JSON object: a null parse result fails on the chained getObject call.
   */
  public static <T> T getObjectByKey(final String data, final String key, final Class<T> cls) {
    return getObject(data, JSONObject.class).getObject(key, cls);
  }

  public static String getJsonString(final Object object) {
    return JSONObject.toJSONString(object);
  }

  public static <T> List<T> getList(final String jsonStr, final Class<T> clazz) {
    return JSONObject.parseArray(jsonStr, clazz);
  }

  public static JSONArray getList(final String jsonStr) {
    return JSON.parseArray(jsonStr);
  }

  /**
   * The key must hold a JSON array, because the chained toJavaList runs on the result of
   * getJSONArray.
   */
  public static <T> List<T> getListByKey(final String data, final String key, final Class<T> cls) {
    return getObject(data, JSONObject.class).getJSONArray(key).toJavaList(cls);
  }

  public static Map<String,Object> json2Map(String jsonStr){
    // Parses into a raw Map, so the value types are whatever fastjson chose, for example
    // JSONObject for nested objects.
    return JSONObject.parseObject(jsonStr, Map.class);
  }

  /**
   * A null or empty list gives a new empty list. Otherwise each map is converted in order by
   * parseMapObject.
   */
  public static <T> List<T> listMapToListT(List<Map<String, Object>> listmap,Class<T> object){
    List<T> paramList=new ArrayList<>();
    if(!CollectionUtils.isEmpty(listmap)){
      for(Map<String, Object> map:listmap){
        paramList.add(parseMapObject(map,object));
      }
    }
    return paramList;
  }
  public static <T> T parseMapObject(Map<String,Object> paramMap, Class<T> cls){
    // The map is serialized and parsed again, so its keys must match the JSON property names of
    // cls for the values to land.
    return JSONObject.parseObject(JSONObject.toJSONString(paramMap),cls);
  }

  public static <T> Map<String,T> deepCopyMaps(final Map<String,T> maps){
    // A null or empty input gives a new empty map, never the input itself.
    if(CollectionUtil.isEmpty(maps)){
      return new HashMap<>(1);
    }
    // Copies keys and value references only. The values themselves are shared with the source map,
    // not cloned.
    final Map<String, T> newMaps = new HashMap<>(maps.size());
    if (maps instanceof Map) {
      for (String key : maps.keySet()) {
        newMaps.put(key, maps.get(key));
      }
    }
    return newMaps;
  }


  public static String getJsonString(final Object object, SerializerFeature feature) {
    return JSON.toJSONString(object, feature);
  }

  public static <T> List<T> getListByKey(final JSONObject data, final String key, final Class<T> cls) {
    return data.getJSONArray(key).toJavaList(cls);
  }

  /**
   * A null or empty list gives the immutable Collections.emptyList(). Empty inner maps are
   * skipped, so the result can be shorter than the input. Only String values are kept: [{a="x",
   * b=1}] becomes [{a="x"}].
   */
  public static List<Map<String, String>> coverListMapObjectToListMapString(
      List<Map<String, Object>> data) {
    if (CollectionUtils.isEmpty(data)) {
      return Collections.emptyList();
    }
    List<Map<String, String>> newDatas = new ArrayList<>(data.size());
    for (Map<String, Object> dataMap : data) {
      if (CollectionUtils.isEmpty(dataMap)) {
        continue;
      }
      Map<String, String> newDataMap = new HashMap<>(dataMap.size());
      for (String key : dataMap.keySet()) {
        if (dataMap.get(key) instanceof String) {
          newDataMap.put(key, (String) dataMap.get(key));
        }
      }
      newDatas.add(newDataMap);
    }
    return newDatas;
  }

}
