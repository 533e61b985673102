/*
 * Describes one field of a metadata tree: its names, type, key flags, formatting hints and a
 * nested list of child nodes, so a single node can hold a whole structure. buildMetaData makes a
 * new node from a source node for a given locale and feature. buildMetaDataResponseData copies a
 * narrower set of attributes into an existing node. Both methods map the type number to numeric
 * and copy every other type unchanged.
 */
package com.drarenor.smartdata.agiledataengine.model;

import com.drarenor.smartdata.agiledataengine.metric.model.LangItem;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MetaDataResponseData implements Serializable{
	
	private static final long serialVersionUID = 5178290160815019757L;

	public String getIs_datakey() {
		return is_datakey;
	}

	public void setIs_datakey(String is_datakey) {
		this.is_datakey = is_datakey;
	}

	public Boolean getIs_array() {
		return is_array;
	}

	public void setIs_array(Boolean is_array) {
		this.is_array = is_array;
	}

	public String getData_type() {
		return data_type;
	}

	public void setData_type(String data_type) {
		this.data_type = data_type;
	}

	public String getData_name() {
		return data_name;
	}

	public void setData_name(String data_name) {
		this.data_name = data_name;
	}

	public String getRequired() {
		return required;
	}

	public void setRequired(String required) {
		this.required = required;
	}

	private String data_name;

	private String name;	// 中文名稱

	private String data_type;

	private String required;

	private String is_datakey;

	private Boolean is_array;
	
	private Boolean is_businesskey;
	
	public Boolean getIs_businesskey() {
		return is_businesskey;
	}

	public void setIs_businesskey(Boolean is_businesskey) {
		this.is_businesskey = is_businesskey;
	}

	private String description;

	private String remark;

	private String precision;

	private String enum_key;

	private Boolean can_sort;

	private Boolean can_filter;
	
	private String percent;
	
	private String decimal;
	
	private String nullStyle;
	
	private String dateFormat;
	
	private LangItem lang;

	/**
	 * Starts as an empty copy-on-write list, so iteration works on a snapshot and never throws
	 * ConcurrentModificationException while items are added. setField replaces the list instance,
	 * possibly with null.
	 */
	private List<MetaDataResponseData> field = new CopyOnWriteArrayList<>();
	
	private String feature;
	
	/**
	 * Defaults to 2. buildMetaData treats 1 as a system field that keeps its stored description;
	 * any other value takes its description from lang or from name.
	 */
	private int fieldType = 2;

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	/**
	 * Returns a new node and does not change the source. The fields it does not set (lang,
	 * enum_key, dateFormat, is_array and the child list) keep their defaults, so the result always
	 * has fieldType 2 and no children.
	 */
	public static MetaDataResponseData buildMetaData(MetaDataResponseData orgResponseData, String locale, String feature){

		MetaDataResponseData data = new MetaDataResponseData();

		// Example: a source type of number becomes numeric, while string, null or any other value
		// is copied as is. The constant is on the left, so a null type does not throw.
		if("number".equals(orgResponseData.getData_type())){
			data.setData_type("numeric");
		}else{
			data.setData_type(orgResponseData.getData_type());
		}

		data.setIs_datakey(orgResponseData.getIs_datakey());
		data.setRequired(orgResponseData.getRequired());
		data.setIs_businesskey(orgResponseData.getIs_businesskey());

		// For fieldType 1 the stored description is kept. Otherwise the text lang gives for the
		// locale is used, falling back to name when lang is null. Example: fieldType 2, lang null
		// and name Amount give the description Amount.
		if( 1 == orgResponseData.getFieldType() ){//系統欄位
			data.setDescription( orgResponseData.getDescription() );
		}else{
			if( orgResponseData.getLang() != null ){
				data.setDescription(orgResponseData.getLang().getLangByLocale(locale));
			}else{
				data.setDescription(orgResponseData.getName());
			}
		}

		data.setRemark(orgResponseData.getRemark());
		data.setPrecision(orgResponseData.getPrecision());
		data.setNullStyle(orgResponseData.getNullStyle());
		data.setName(orgResponseData.getName());				//中文
		data.setData_name(orgResponseData.getData_name());	//英文
		data.setCan_sort(orgResponseData.getCan_sort());
		data.setCan_filter(orgResponseData.getCan_filter());
		data.setPercent(orgResponseData.getPercent());
		data.setDecimal(orgResponseData.getDecimal());
		data.setFeature(feature);

		return data;
	}

	/**
	 * Overwrites this node in place. Unlike buildMetaData, it copies description directly whatever
	 * the fieldType, and it leaves name, data_name, precision, nullStyle, feature, lang and
	 * children untouched.
	 */
	public void buildMetaDataResponseData(MetaDataResponseData orgResponseData) {
		if("number".equals(orgResponseData.getData_type())){
			this.setData_type("numeric");
		}else{
			this.setData_type(orgResponseData.getData_type());
		}

		this.setIs_datakey(orgResponseData.getIs_datakey());
		this.setRequired(orgResponseData.getRequired());
		this.setIs_businesskey(orgResponseData.getIs_businesskey());
		this.setDescription(orgResponseData.getDescription());
		this.setRemark(orgResponseData.getRemark());
		this.setCan_sort(orgResponseData.getCan_sort());
		this.setCan_filter(orgResponseData.getCan_filter());
		this.setPercent(orgResponseData.getPercent());
		this.setDecimal(orgResponseData.getDecimal());

	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNullStyle() {
		return nullStyle;
	}

	public void setNullStyle(String nullStyle) {
		this.nullStyle = nullStyle;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
	
	public LangItem getLang() {
		return lang;
	}
	
	public void setLang(LangItem lang) {
		this.lang = lang;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPrecision() {
		return precision;
	}

	public void setPrecision(String precision) {
		this.precision = precision;
	}

	public String getEnum_key() {
		return enum_key;
	}

	public void setEnum_key(String enum_key) {
		this.enum_key = enum_key;
	}

	public Boolean getCan_sort() {
		return can_sort;
	}

	public void setCan_sort(Boolean can_sort) {
		this.can_sort = can_sort;
	}

	public Boolean getCan_filter() {
		return can_filter;
	}

	public void setCan_filter(Boolean can_filter) {
		this.can_filter = can_filter;
	}
	
	public String getPercent() {
		return percent;
	}

	public void setPercent(String percent) {
		this.percent = percent;
	}
	
	public String getDecimal() {
		return decimal;
	}

	public void setDecimal(String decimal) {
		this.decimal = decimal;
	}

	public List<MetaDataResponseData> getField() {
		return field;
	}

	public void setField(List<MetaDataResponseData> field) {
		this.field = field;
	}

	public int getFieldType() {
		return fieldType;
	}

	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}
}
