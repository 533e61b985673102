/*
 * Turns a stored query schema, request data and a DataDescription into the JSON query the engine
 * runs, and builds a data-center query from a description alone. Each query path copies or parses
 * the schema and ANDs the description's permission filters onto its filter tree. buildQuerySchema
 * then adds its own dynamic filters, while the other paths let ISchemaConvertor beans, fetched by
 * name through ContextUtils, rewrite it per dynamic-schema entry. All three finish with
 * doParamReplace filling each param from reqData or a default. Permission leaves name display
 * fields, mapped back to field keys through the inverted showFieldsMapping, or through
 * fieldMapping on the data-center path.
 */
package com.drarenor.smartdata.agiledataengine.service.schema;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.constant.TransConstant;
import com.drarenor.smartdata.agiledataengine.dto.schema.SchemaTransDto;
import com.drarenor.smartdata.agiledataengine.pojo.bo.DataCenterParamBo;
import com.drarenor.smartdata.agiledataengine.pojo.node.DataCenterFilterNode;
import com.drarenor.smartdata.agiledataengine.pojo.node.FilterNode;
import com.drarenor.smartdata.agiledataengine.pojo.trans.DataDescription;
import com.drarenor.smartdata.agiledataengine.pojo.trans.DataItem;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;
import com.drarenor.smartdata.agiledataengine.util.DateUtils;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SchemaBuilder implements ISchemaBuilder {


  private static final Logger LOGGER = LoggerFactory.getLogger(SchemaBuilder.class);

  @Override
  public Map<String, Object> buildQuerySchema(JSONObject querySchema, Map<String, Object> reqData,
      String actionId, DataDescription dataDescription) {
    // Round-trips through a JSON string to get a deep copy, so the filters and param values added
    // below never change the caller's schema.
    JSONObject currentQuerySchema = JsonUtil.getObject(JsonUtil.getJsonString(querySchema));

    // Must run before doParamReplace: it appends params whose value is a data-item name, and
    // doParamReplace then swaps that name for the request value.
    buildDynamicFilters(currentQuerySchema, dataDescription);

    // Wraps whatever filter exists at this point, so the dynamic filters added just above end up
    // inside the AND group with the permission filters.
    buildPermissionFilters(currentQuerySchema, dataDescription);
    doParamReplace(reqData, actionId, currentQuerySchema);
    return currentQuerySchema;
  }

  /**
   * Fills the value of every entry in the schema's params array, which must exist, from reqData.
   * An entry with source reads reqData[source], optionally cuts a 'left#right' range by interval,
   * falls back to getValue's default when the key is absent, and drops source and interval; an
   * entry without source treats its own value as the reqData key. Request values for these keys
   * must be strings, since they are cast.
   */
  private void doParamReplace(Map<String, Object> reqData, String actionId,
      JSONObject currentQuerySchema) {
    JSONArray params = currentQuerySchema.getJSONArray("params");
    for (int i = 0; i < params.size(); i++) {
      JSONObject paramJsonObject = params.getJSONObject(i);
      String inputParamKey = "";
      String inputValue = "";
      if (paramJsonObject.containsKey("source")) {
        inputParamKey = paramJsonObject.getString("source");
        String interval = paramJsonObject.getString("interval");
        // Null when the key is absent; an empty string is kept and later returned by getValue
        // as-is rather than replaced by a default.
        inputValue = (String)reqData.get(inputParamKey);
        if (StringUtils.isNotEmpty(inputValue)) {
          if (StringUtils.isNotEmpty(interval)) {
            switch (interval) {
              // Takes the part before the first '#': "10#20" yields "10"; the value must contain
              // '#'.
              case "between-left":
                int splitPos = inputValue.indexOf('#');
                inputValue = inputValue.substring(0, splitPos);
                break;
              // Takes the part after the first '#': "10#20" yields "20", and a value without '#'
              // is kept whole because indexOf returns -1 and the start becomes 0.
              case "between-right":
                splitPos = inputValue.indexOf('#') + 1;
                inputValue = inputValue.substring(splitPos);
                break;
              // Unknown interval: logged with actionId, and the full value is kept.
              default:
                LOGGER.info("BMDAction:{}替换查询参数souce:{}时遇到未识别的interval:{}",
                    new Object[]{actionId, inputParamKey, interval});
                break;
            }
          }
        }
        String value = this.getValue(paramJsonObject, inputValue);
        paramJsonObject.put("value", value);
        // Removing source and interval leaves the entry in the same shape as a value-keyed param.
        paramJsonObject.fluentRemove("source");
        paramJsonObject.fluentRemove("interval");
      } else {
        // Here value holds the request key, e.g. value "region" becomes reqData["region"], or null
        // when that key is missing.
        inputParamKey = paramJsonObject.getString("value");
        inputValue = (String)reqData.get(inputParamKey);
        paramJsonObject.put("value", inputValue);
      }
    }
  }

  @Override
  public Map<String, Object> buildQuerySchemaByNewStrategy(JSONObject querySchema, Map<String, Object> reqData,
      DataDescription dataDescription) {
    // Deep copy as in buildQuerySchema; with no description the copy is returned without
    // permission filters, convertors or param replacement.
    JSONObject currentQuerySchema = JsonUtil.getObject(JsonUtil.getJsonString(querySchema));
    if(dataDescription == null) {
      return currentQuerySchema;
    }
    buildPermissionFilters(currentQuerySchema, dataDescription);
    // Each dynamic-schema key that TransConstant.CONVERTOR_MAP names is handled by the convertor
    // bean of that name, which receives currentQuerySchema; keys with no mapping are skipped.
    // Every convertor gets the whole computeList object alongside its own entry.
    JSONObject dynamicSchema = dataDescription.getDynamicSchema();
    JSONObject computeObj = dynamicSchema.getJSONObject("computeList");
    dynamicSchema.forEach((k,v) ->{
      String beanName = TransConstant.CONVERTOR_MAP.get(k);
      if(StringUtils.isNotEmpty(beanName)){
        ISchemaConvertor iSchemaConvertor = ContextUtils.getBean(beanName,ISchemaConvertor.class);
        iSchemaConvertor.convert(new SchemaTransDto(currentQuerySchema,v,computeObj,reqData));
      }
    });
    // Runs last, on the schema as the convertors left it; the empty actionId only appears in the
    // unknown-interval log line.
    doParamReplace(reqData, "", currentQuerySchema);
    return currentQuerySchema;
  }

  @Override
  public Map<String, Object> buildExportQuerySchema(String querySchema, Map<String, Object> reqData,
      DataDescription dataDescription) {
    // Parsing the string already yields a fresh object, so no copy is taken here.
    JSONObject currentQuerySchema = JsonUtil.getObject(querySchema);
    if(dataDescription == null) {
      return currentQuerySchema;
    }
    buildPermissionFilters(currentQuerySchema, dataDescription);
    JSONObject dynamicSchema = dataDescription.getDynamicSchema();
    // computeList is read first and then removed from the dynamic schema, so the loop below never
    // treats it as an entry.
    JSONObject computeObj = dynamicSchema.getJSONObject("computeList");
    dynamicSchema.remove("computeList");
    dynamicSchema.forEach((k,v) ->{
      // Only the filter entry, matched ignoring case, is converted here; the bean name is still
      // looked up with the key as written, so CONVERTOR_MAP must hold that exact spelling.
      if ("filter".equalsIgnoreCase(k)) {
        String beanName = TransConstant.CONVERTOR_MAP.get(k);
        ISchemaConvertor iSchemaConvertor = ContextUtils.getBean(beanName,ISchemaConvertor.class);
        iSchemaConvertor.convert(new SchemaTransDto(currentQuerySchema,v,computeObj,reqData));
      }
    });
    doParamReplace(reqData, "", currentQuerySchema);
    // Runs after param replacement, so the detail schema carries the filled param values.
    convertToDetailSchema(currentQuerySchema);
    return currentQuerySchema;
  }

  /**
   * Rewrites an aggregate schema into a row-level one: dataType becomes 2, each measure is
   * appended to dimensions with its field, name, dataType and releaseFlag plus null alias, default
   * and date granularity, and measures is emptied. Both arrays must exist. For example measures
   * [amount] and dimensions [region] become dimensions [region, amount] and measures [].
   */
  private void convertToDetailSchema(JSONObject currentSchema){
    currentSchema.put("dataType", 2);
    currentSchema.getJSONArray("measures").forEach(item ->{
      JSONObject measure = (JSONObject)item;
      JSONObject dimension = new JSONObject();
      dimension.put("field",measure.getString("field"));
      dimension.put("name",measure.getString("name"));
      dimension.put("dataType",measure.getString("dataType"));
      dimension.put("releaseFlag",measure.getString("releaseFlag"));
      dimension.put("fieldAlias",null);
      dimension.put("fieldAlias",null);
      dimension.put("defaultValue",null);
      dimension.put("dateGranularity",null);
      currentSchema.getJSONArray("dimensions").add(dimension);
    });
    currentSchema.put("measures",new JSONArray());
  }

  @Override
  public DataCenterParamBo buildDataCenterSchema(DataDescription dataDescription){
    // Starts from an empty skeleton so convertors can append to its arrays; distinct is then
    // overwritten by the dynamic schema's value, which is null when that key is absent.
    JSONObject querySchema = createBaseQuerySchema();
    querySchema.put("distinct",dataDescription.getDynamicSchema().get("distinct"));

    JSONObject dynamicSchema = dataDescription.getDynamicSchema();
    // Maps the names used in the description's permissions and sort entries to the schema fields
    // written into the query.
    JSONObject mappingFields = (JSONObject)dynamicSchema.get("fieldMapping");

    // Sets the base filter before the convertors run, so they receive a schema already holding it.
    buildDatasetPermission(querySchema, dataDescription.getDatasetPermissions(),mappingFields);
    JSONObject computeObj = dynamicSchema.getJSONObject("computeList");
    dynamicSchema.forEach((k,v) ->{
      String beanName = TransConstant.DATA_CENTER_CONVERTOR_MAP.get(k);
      if(StringUtils.isNotEmpty(beanName)){
        ISchemaConvertor iSchemaConvertor = ContextUtils.getBean(beanName,ISchemaConvertor.class);
        // The fourth DTO slot carries mappingFields here instead of request data.
        iSchemaConvertor.convert(new SchemaTransDto(querySchema,v,computeObj,mappingFields));
      }
    });
    JSONArray orderColumns = buildOrderColumns(dynamicSchema.getJSONArray("sort"),computeObj,mappingFields);
    return new DataCenterParamBo(querySchema,orderColumns);

  }

  /**
   * Empty dimensions, measures, havingFilters and computedFields arrays and an empty filter
   * object, for buildDatasetPermission and the convertors to fill.
   */
  private JSONObject createBaseQuerySchema() {
    JSONObject querySchema = new JSONObject();
    querySchema.put("dataType","2");
    querySchema.put("distinct","false");
    querySchema.put("dimensions",new JSONArray());
    querySchema.put("measures",new JSONArray());
    querySchema.put("filter",new JSONObject());
    querySchema.put("havingFilters",new JSONArray());
    querySchema.put("computedFields",new JSONArray());
    return querySchema;
  }

  /**
   * Turns each sort entry into {field, type}, with type copied from order. A calculate entry looks
   * up its computeList array and keeps the content name when the first element's calFunction
   * appears in the aggregate list, otherwise it uses that element's newField; any other entry is
   * translated through mappingFields and becomes null if unmapped. E.g. calFunction "sum" keeps
   * the name, "rank" switches to newField. A null or empty sort gives an empty array.
   */
  private JSONArray buildOrderColumns(JSONArray sort, JSONObject computeObj, JSONObject mappingFields) {
    if (CollectionUtils.isEmpty(sort)) {
      return new JSONArray();
    }
    JSONArray newSort = new JSONArray();
    sort.forEach( item ->{
      JSONObject jsonObject = (JSONObject)item;
      JSONObject dataObject = jsonObject.getJSONObject("dataObject");
      String field =  dataObject.getString("content");
      String contentType = dataObject.getString("contentType");
      if("calculate".equals(contentType)){
        JSONArray innerComputeObj = computeObj.getJSONArray(field);
        String function = innerComputeObj.getJSONObject(0).getString("calFunction");
        // contains on the joined string is a substring test, so fragments such as "AVER" count as
        // matches too.
        if(!"AVERAGE,SUM,COUNT,MAX,MIN,STDDEV".contains(function.toUpperCase())){
          field = innerComputeObj.getJSONObject(0).getString("newField");
        }
      }else{
        field = mappingFields.getString(field);
      }
      String order = jsonObject.getString("order");
      JSONObject sortSchemaObj = new JSONObject();
      sortSchemaObj.put("field", field);
      sortSchemaObj.put("type", order);
      newSort.add(sortSchemaObj);
    });
    return newSort;
  }

  /**
   * With no dataset permissions the skeleton's empty filter stays; otherwise the filter is
   * replaced by an AND group of each converted permission, skipping those that convert to null.
   */
  private void buildDatasetPermission(JSONObject querySchema, JSONArray permissions, JSONObject mappingFields) {
    if(CollectionUtils.isEmpty(permissions)) {
      return;
    }
    JSONArray children = new JSONArray();
    permissions.forEach(permission -> {
      DataCenterFilterNode filterNode = processDatasetFilter((JSONObject)permission, mappingFields);
      if(filterNode!=null){
        children.add(JSONObject.toJSON(filterNode));
      }
    });
    JSONObject filter = new JSONObject();
    filter.put("logical","and");
    filter.put("children",children);
    querySchema.put("filter",filter);
  }

  /**
   * Recursively converts a permission tree: filterType and/or in any case makes a group whose
   * children come from the filterValue array, dropping null children; any other filterType is a
   * leaf comparing the mapped field to filterValue as a constant, with the operator from the
   * dataset comparison map. An unmapped field still yields a leaf, with a null leftValue.
   */
  private DataCenterFilterNode processDatasetFilter(JSONObject filter,JSONObject mappingFields) {

    if(MapUtils.isEmpty(filter)){
      return null;
    }
    DataCenterFilterNode filterNode = new DataCenterFilterNode();
    String logic = filter.getString("filterType");
    if("and".equalsIgnoreCase(logic) || "or".equalsIgnoreCase(logic)){
      filterNode.setLogical(logic);
      JSONArray children = filter.getJSONArray("filterValue");
      for(int i = 0; i < children.size(); i++){
        JSONObject child = children.getJSONObject(i);
        DataCenterFilterNode childNode = processDatasetFilter(child,mappingFields);
        if(childNode!=null){
          filterNode.getChildren().add(childNode);
        }
      }
    }else{
      filterNode.setLeftValue(mappingFields.getString(filter.getString("filterField")));
      filterNode.setOperator(TransConstant.DATASET_PERMISSION_FILTER_TYPE_COMPARISON_MAP.get(filter.getString("filterType")));
      filterNode.setRightValue(filter.getString("filterValue"));
      filterNode.setRightType("const");
    }
    return filterNode;
  }

  /**
   * Applies only when a description exists and the schema has measures. For each string-typed data
   * item whose name is a display value in showFieldsMapping, it appends a param and an eq filter
   * sharing a random UUID key: the filter compares the mapped field with the param, whose value is
   * the item name that doParamReplace later resolves from reqData. The schema must hold params,
   * filter.children and dimensions arrays.
   */
  private void buildDynamicFilters(JSONObject querySchema, DataDescription dataDescription) {
    if(dataDescription == null) {
      return;
    }
    if(CollectionUtils.isEmpty(querySchema.getJSONArray("measures"))) {
      return ;
    }
    List<DataItem> items = dataDescription.getDataItems().stream()
        .filter(dataItem -> dataItem.getType().equalsIgnoreCase("string"))
        .collect(Collectors.toList());
    JSONObject showFieldsMapping = querySchema.getJSONObject("showFieldsMapping");
    // Inverts showFieldsMapping to display name → field key; display names must be unique, as
    // Collectors.toMap throws IllegalStateException on a duplicate key.
    Map<String,String> newMap = showFieldsMapping.entrySet().stream()
        .collect(Collectors.toMap(entry-> entry.getValue().toString(), entry->entry.getKey()));
    if(!CollectionUtils.isEmpty(items)){
      for(DataItem item: items){
        if(!newMap.containsKey(item.getName())){
          continue;
        }
        String uuid = UUID.randomUUID().toString();
        JSONObject paramJsonObject = new JSONObject();
        paramJsonObject.put("field",item.getName());
        paramJsonObject.put("name",item.getName());
        paramJsonObject.put("dataType",0);
        paramJsonObject.put("releaseFlag",0);
        paramJsonObject.put("key",uuid);
        paramJsonObject.put("value",item.getName());
        paramJsonObject.put("required","0");
        querySchema.getJSONArray("params").add(paramJsonObject);
        JSONObject filterJsonObject = new JSONObject();
        filterJsonObject.put("leftValue",newMap.get(item.getName()));
        filterJsonObject.put("operator","eq");
        filterJsonObject.put("rightValue",item.getName());
        filterJsonObject.put("rightType","param");
        filterJsonObject.put("key",uuid);
        filterJsonObject.put("logical","and");
        filterJsonObject.put("children", new JSONArray());
        querySchema.getJSONObject("filter").getJSONArray("children").add(filterJsonObject);
      }    
    }
    if (!CollectionUtils.isEmpty(dataDescription.getDimensions())) {
      // Dimensions named in the description keep their default; every other dimension that allows
      // aggregation and whose dataType is neither 7 nor 1 gets defaultValue auto. E.g. with
      // mapping {f_region: Region, f_city: City} and requested dimension Region, map is {f_region:
      // Region}, so only f_city becomes auto.
      boolean match = dataDescription.getDimensions().stream().anyMatch(item -> newMap.containsKey(item));
      if (match) {
        Map<String, String> map = dataDescription.getDimensions().stream().filter(item -> newMap.get(item) != null)
            .collect(Collectors.toMap(item -> newMap.get(item), item -> item));
        querySchema.getJSONArray("dimensions").stream()
            .filter(dimension -> !"N".equals(((JSONObject) dimension).getString("isEnableAggregate")))
            .filter(dimension -> ((JSONObject) dimension).getInteger("dataType") != 7
                && ((JSONObject) dimension).getInteger("dataType") != 1)
            .filter(dimension -> !map.containsKey(((JSONObject) dimension).getString("field")))
            .forEach(dimension -> ((JSONObject) dimension).put("defaultValue", "auto"));
      } else {
        // No requested dimension is displayed, so all eligible dimensions get auto, the same
        // result as the branch above with an empty exclusion map.
        querySchema.getJSONArray("dimensions").stream()
            .filter(dimension -> !"N".equals(((JSONObject) dimension).getString("isEnableAggregate")))
            .filter(dimension -> ((JSONObject) dimension).getInteger("dataType") != 7
                && ((JSONObject) dimension).getInteger("dataType") != 1)
            .forEach(dimension -> ((JSONObject) dimension).put("defaultValue", "auto"));
      }
    } else {
      querySchema.getJSONArray("dimensions").stream()
          .filter(dimension -> !"N".equals(((JSONObject) dimension).getString("isEnableAggregate")))
          .filter(dimension -> ((JSONObject) dimension).getInteger("dataType") != 7
              && ((JSONObject) dimension).getInteger("dataType") != 1)
          .forEach(dimension -> ((JSONObject) dimension).put("defaultValue", "auto"));
    }
  }

  /**
   * Row permissions take precedence: datasetPermissions are used only when permissions is empty.
   * Either way the existing filter becomes the first child of a new AND group, so it is kept and
   * narrowed. A null description leaves the schema untouched.
   */
  private void buildPermissionFilters(JSONObject querySchema, DataDescription dataDescription) {
    if(dataDescription == null) {
      return;
    }
    // 获得显示字段的映射关系
    JSONObject showFieldsMapping = querySchema.getJSONObject("showFieldsMapping");
    // Inverted to display name → field key, with the same uniqueness requirement on display names.
    Map<String,String> mapping = showFieldsMapping.entrySet().stream()
        .collect(Collectors.toMap(entry-> entry.getValue().toString(), entry->entry.getKey()));

    // 将 auth 权限中的 filter 条件拼到 query 中，形成 AND 关系
    JSONObject permissions = dataDescription.getPermissions();
    if(!CollectionUtils.isEmpty(permissions)){
      FilterNode filterNode = processFilter(permissions,mapping);
      if(filterNode!=null) {
        JSONObject filter = new JSONObject();
        JSONArray children = new JSONArray();
        filter.put("logical","and");
        filter.put("children",children);
        children.add(querySchema.getJSONObject("filter"));
        children.add(JSONObject.toJSON(filterNode));
        querySchema.put("filter",filter);
      }
    } else if (!CollectionUtils.isEmpty(dataDescription.getDatasetPermissions())){
      //将 datasetPermissions 权限中的 filter 条件拼到 query 中，形成 AND 关系
      JSONArray children = new JSONArray();
      // The wrapper is built even when every permission converts to null, leaving the old filter
      // as its single child.
      children.add(querySchema.getJSONObject("filter"));
      dataDescription.getDatasetPermissions().forEach(permission -> {
        FilterNode filterNode = processFilter((JSONObject)permission,mapping);
        if(filterNode!=null){
          children.add(JSONObject.toJSON(filterNode));
        }
      });
      JSONObject filter = new JSONObject();
      filter.put("logical","and");
      filter.put("children",children);
      querySchema.put("filter",filter);
    }
  }

  /**
   * Same tree conversion as processDatasetFilter but with the permission comparison map and no
   * empty check; a leaf whose filterField is not a displayed name returns null and is dropped by
   * its caller, while a group whose children are all dropped is still returned, empty.
   */
  private FilterNode processFilter(JSONObject filter, Map<String,String> mapping) {

    FilterNode filterNode = new FilterNode();
    String logic = filter.getString("filterType");
    if("and".equalsIgnoreCase(logic) || "or".equalsIgnoreCase(logic)){
      filterNode.setLogical(logic);
      JSONArray children = filter.getJSONArray("filterValue");
      for(int i = 0; i < children.size(); i++){
        JSONObject child = children.getJSONObject(i);
        FilterNode childNode = processFilter(child,mapping);
        if(childNode!=null){
          filterNode.getChildren().add(childNode);
        }
      }
    }else{
      if(!mapping.containsKey(filter.getString("filterField"))){
        return null;
      }
      filterNode.setLeftValue(mapping.get(filter.getString("filterField")));
      filterNode.setOperator(TransConstant.PERMISSION_FILTER_TYPE_COMPARISON_MAP.get(filter.getString("filterType")));
      filterNode.setRightValue(filter.getString("filterValue"));
      filterNode.setRightType("const");
    }
    return filterNode;
  }

  /**
   * A non-null request value, even an empty one, wins. Otherwise paramDefault.method chooses a
   * DateUtils helper or, for custom, paramDefault.value; with no paramDefault or an unknown method
   * the result is null, logged as a warning.
   */
  private String getValue(JSONObject paramJsonObject, String val) {
    if (val != null) {
      return val;
    }
    if(!paramJsonObject.containsKey("paramDefault")){
      LOGGER.warn("图谱中的条件参数并未获得且未设定default默认值");
      return null;
    }
    JSONObject paramDefault = paramJsonObject.getJSONObject("paramDefault");
    String method = paramDefault.getString("method");
    switch (method){
      case "firstDayOfMonthYearAgo":
        val = DateUtils.firstDayOfMonthYearAgo("");
        break;
      case "firstDateOfLastMonth":
        val = DateUtils.getfirstDayOfLastMonth("");
        break;
      case "lastDateOfLastMonth":
        val = DateUtils.getLastDayOfLastMonth("");
        break;
      case "firstDayOfThisYear":
        val = DateUtils.firstDayOfThisYear();
        break;
      case "lastDayOfThisYear":
        val = DateUtils.lastDayOfThisYear();
        break;
      case "firstDateOfMonth":
        val = DateUtils.firstDayOfThisMonth();
        break;
      case "lastDateOfMonth":
        val = DateUtils.lastDayOfThisMonth();
        break;
      case "custom":
        val = paramDefault.getString("value");
        break;
      default:
        LOGGER.warn("未识别的 method 类型: {}", method);
        break;
    }

    return val;
  }

}
