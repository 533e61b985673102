/*
 * Builds the descriptors for the filter, sort, group and limit controls of a query form. Each
 * static factory creates a DataFilterItem and sets a DataTypeEnum method string as its control
 * type. It then prefixes the key by role ("filter_", "sort_", "limit_" or "group_") and stores a
 * default value, usually with an operator. Multi-value inputs are joined into one comma-separated
 * string, and ranges are wrapped in a ScopeField. Select controls get their OptionItem list from
 * one of three private helpers. Each factory returns a new instance, so callers share no state.
 */
package com.drarenor.smartdata.agiledataengine.model;

import com.drarenor.smartdata.agiledataengine.metric.model.FilterItem;
import com.drarenor.smartdata.agiledataengine.util.DateTimeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.util.CollectionUtils;

/**
 * Lombok generates the accessors, equals, hashCode and toString; the all-args constructor takes
 * the eight fields in declaration order.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataFilterItem implements Serializable {

  private String dataType;
  private String title;
  private String key;
  private Object defaultValue;
  private String format;
  private String operator;
  /**
   * True by default; the factories that show a single value set it to false.
   */
  private Boolean multiple = true;
  /**
   * Starts empty; factories other than the select ones leave this empty list in place rather than
   * null.
   */
  private List<OptionItem> options = new ArrayList<>(2);

  public static DataFilterItem buildGroup(String locale) {
    DataFilterItem group = new DataFilterItem();
    group.setKey("group_");
    group.setDataType(DataTypeEnum.SELECT.getMethod());
    // Locale "zh_TW" gets the traditional-character title, and any other locale, including null,
    // gets the simplified one; ${label} is kept as a placeholder.
    if ("zh_TW".equals(locale)) {
      group.setTitle("按${label}分組");
    } else {
      group.setTitle("按${label}分组");
    }
    return group;
  }

  public static DataFilterItem buildRangeDate(String key, String title, String start, String end) {
    DataFilterItem rangeDate = new DataFilterItem();
    rangeDate.setDataType(DataTypeEnum.RANGE_DATE.getMethod());
    rangeDate.setTitle(title);
    rangeDate.setKey("filter_" + key);
    // The format is inferred from the start value alone by DateTimeUtil.judgeFormat; end is not
    // inspected.
    rangeDate.setFormat(DateTimeUtil.judgeFormat(start));
    rangeDate.setDefaultValue(new ScopeField(start, end));
    return rangeDate;
  }

  public static DataFilterItem buildDate(String key, String title, String value, String operator) {
    DataFilterItem date = new DataFilterItem();
    date.setDataType(DataTypeEnum.DATE.getMethod());
    date.setTitle(title);
    date.setKey("filter_" + key);
    date.setDefaultValue(value);
    date.setMultiple(false);
    date.setFormat(DateTimeUtil.judgeFormat(value));
    date.setOperator(operator);
    return date;
  }

  public static DataFilterItem buildNumSelect(String key, String title, String value,
      boolean multiple, String operator) {
    DataFilterItem select = new DataFilterItem();
    select.setDataType(DataTypeEnum.SELECT.getMethod());
    select.setTitle(title);
    select.setKey("filter_" + key);
    select.setDefaultValue(value);
    select.setMultiple(multiple);
    // The default value is reused to build a two-entry option list of empty versus non-empty.
    select.setOptions(buildEmptyOptions(value));
    select.setOperator(operator);
    return select;
  }

  private static List<OptionItem> buildEmptyOptions(String value) {
    List<OptionItem> optionItems = new ArrayList<>(2);
    // Matches "null" in any case: the incoming value becomes the first option and a not_null
    // alternative is added with false; any other value becomes the first option, with a "NULL"
    // alternative.
    if ("null".equalsIgnoreCase(value)) {
      optionItems.add(OptionItem
          .build(value, "空"));
      optionItems.add(new OptionItem("非空", "not_null", false));
    } else {
      optionItems.add(OptionItem.build(value, "非空"));
      optionItems.add(new OptionItem("空", "NULL", false));
    }
    return optionItems;
  }

  public static DataFilterItem buildInput(String key, String title,
      List<FilterItem.ConditionItemWrap> right,
      String operator, int prefix) {
    DataFilterItem input = new DataFilterItem();
    input.setDataType(DataTypeEnum.INPUT.getMethod());
    input.setTitle(title);
    // A prefix of 0 or more is prepended as digits, e.g. prefix 2 and key "age" give
    // "2filter_age"; a negative prefix leaves the plain filter key.
    if (prefix >= 0) {
      input.setKey(prefix + "filter_" + key);
    } else {
      input.setKey("filter_" + key);
    }
    StringBuilder value = new StringBuilder();
    // Joins each condition's content with commas, e.g. contents 3 and 5 give "3,5"; an empty list
    // yields an empty string.
    for (FilterItem.ConditionItemWrap itemWrap : right) {
      if (value.length() == 0) {
        value.append(itemWrap.getDataObject().getContent());
      } else {
        value.append(",").append(itemWrap.getDataObject().getContent());
      }
    }
    input.setDefaultValue(value.toString());
    input.setMultiple(true);
    input.setOperator(operator);
    return input;
  }

  public static DataFilterItem buildSingleNum(String key, String title, String value,
      String operator) {
    DataFilterItem singleNum = new DataFilterItem();
    singleNum.setDataType(DataTypeEnum.NUMBER.getMethod());
    singleNum.setTitle(title);
    singleNum.setKey("filter_" + key);
    singleNum.setDefaultValue(value);
    singleNum.setMultiple(false);
    singleNum.setOperator(operator);
    return singleNum;
  }

  public static DataFilterItem buildRangeNum(String key, String title, String start, String end) {
    DataFilterItem rangeNum = new DataFilterItem();
    rangeNum.setDataType(DataTypeEnum.RANGE_NUMBER.getMethod());
    rangeNum.setTitle(title);
    rangeNum.setKey("filter_" + key);
    rangeNum.setDefaultValue(new ScopeField(start, end));
    // There is no operator parameter, because a range always holds a start/end pair and uses
    // between.
    rangeNum.setOperator("between");
    return rangeNum;
  }

  public static DataFilterItem buildMultiNum(String key, String title,
      List<FilterItem.ConditionItemWrap> right,
      String operator) {
    DataFilterItem multiNum = new DataFilterItem();
    multiNum.setDataType(DataTypeEnum.NUMBER.getMethod());
    multiNum.setTitle(title);
    multiNum.setKey("filter_" + key);
    StringBuilder value = new StringBuilder();
    // Same comma join as buildInput, e.g. 10 and 20 give "10,20", but the type is NUMBER and the
    // key never takes a numeric prefix.
    for (FilterItem.ConditionItemWrap itemWrap : right) {
      if (value.length() == 0) {
        value.append(itemWrap.getDataObject().getContent());
      } else {
        value.append(",").append(itemWrap.getDataObject().getContent());
      }
    }
    multiNum.setDefaultValue(value.toString());
    multiNum.setMultiple(true);
    multiNum.setOperator(operator);
    return multiNum;
  }

  public static DataFilterItem buildText(String key, String title, String operator) {
    DataFilterItem text = new DataFilterItem();
    text.setKey("filter_" + key);
    text.setTitle(title);
    // No dataType is set, so it stays null, and the default value is an empty string.
    text.setDefaultValue("");
    text.setOperator(operator);
    return text;
  }

  public static DataFilterItem buildSort(String title, String key, String value, String order) {
    DataFilterItem sort = new DataFilterItem();
    sort.setDataType(DataTypeEnum.SELECT.getMethod());
    // E.g. title "Sales" and value "top" give "Sales top ${label}".
    sort.setTitle(title + " " + value + " ${label}");
    sort.setKey("sort_" + key);
    sort.setMultiple(false);
    sort.setDefaultValue(order);
    sort.setOptions(buildSortOptions(order));
    return sort;
  }

  private static List<OptionItem> buildSortOptions(String order) {
    List<OptionItem> optionItems = new ArrayList<>(2);
    // Only "asc" (any case) puts ascending first; any other order, including null, is put first
    // under the descending label, with asc as the alternative.
    if ("asc".equalsIgnoreCase(order)) {
      optionItems.add(OptionItem
          .build(order, "升序"));
      optionItems.add(new OptionItem("降序", "desc", false));
    } else {
      optionItems.add(OptionItem.build(order, "降序"));
      optionItems.add(new OptionItem("升序", "asc", false));
    }
    return optionItems;
  }

  public static DataFilterItem buildLimit(String locale, int value) {
    DataFilterItem limit = new DataFilterItem();
    limit.setDataType(DataTypeEnum.NUMBER.getMethod());
    limit.setTitle("zh_TW".equals(locale) ? "限制條數 " : "限制条数 ");
    // Stored as a boxed Integer, unlike the String defaults of most other factories.
    limit.setDefaultValue(value);
    limit.setKey("limit_");
    limit.setMultiple(false);
    return limit;
  }

  public static DataFilterItem buildTextSelect(String key, String title, List<Map> options,
      List<String> selectData, boolean multiple, String operator) {
    DataFilterItem select = new DataFilterItem();
    // The set makes each lookup constant time; the control is SELECT only when some option's value
    // under key, in String.valueOf form, is among selectData, and otherwise it falls back to INPUT
    // with no options.
    Set<String> targets = new HashSet<>(selectData);
    boolean hasSelectedOption = options.stream().anyMatch(m -> targets.contains(String.valueOf(m.get(key))));
    select.setDataType(hasSelectedOption ? DataTypeEnum.SELECT.getMethod() : DataTypeEnum.INPUT.getMethod());
    select.setTitle(title);
    select.setKey("filter_" + key);
    // A single selection is stored as is; otherwise values are comma-joined, e.g. ["a","b"] gives
    // "a,b", and an empty list gives an empty string.
    if (selectData.size() == 1) {
      select.setDefaultValue(selectData.get(0));
    } else {
      StringBuilder defaultValue = new StringBuilder(selectData.size());
      for (String data : selectData) {
        if (defaultValue.length() == 0) {
          defaultValue.append(data);
        } else {
          defaultValue.append(",").append(data);
        }
      }
      select.setDefaultValue(defaultValue.toString());
    }
    select.setMultiple(multiple);
    select.setOptions(hasSelectedOption ? buildOptions(options, selectData, key) : new ArrayList<>());
    select.setOperator(operator);
    return select;
  }

  private static List<OptionItem> buildOptions(List<Map> options, List<String> selectData,
      String key) {
    List<OptionItem> optionItems;
    if (CollectionUtils.isEmpty(options)) {
      // 沒有options時,selectData全部作為已選中的選項
      optionItems = new ArrayList<>(selectData.size());
      for (String value : selectData) {
        OptionItem item = new OptionItem();
        item.setLabel(value);
        item.setValue(value);
        item.setIsSelect(true);
        optionItems.add(item);
      }
    } else {
      optionItems = new ArrayList<>(options.size());
      // Counts matched selections; once every entry of selectData has matched, later options skip
      // the scan and are set unselected, e.g. selectData ["a"] with options a, a marks only the
      // first a. Options that fail to match before then keep OptionItem's default flag.
      int selectSize = 0;
      for (Map option : options) {
        OptionItem item = new OptionItem();
        // Option values under key are used by their string form; null stays null.
        String value = Objects.toString(option.get(key), null);
        item.setLabel(value);
        item.setValue(value);
        if (selectSize != selectData.size()) {
          for (String data : selectData) {
            // The comparison is exact and case-sensitive, and a null option value never matches.
            if (data.equals(value)) {
              item.setIsSelect(true);
              selectSize++;
              break;
            }
          }
        } else {
          item.setIsSelect(false);
        }
        optionItems.add(item);
      }
    }
    return optionItems;
  }


}
