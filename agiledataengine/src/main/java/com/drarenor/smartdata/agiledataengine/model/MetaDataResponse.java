/*
 * Wraps one MetaDataResponseData root node as data. buildData returns a fresh root named data of
 * type object, and callers can then fill its empty child field list.
 */
package com.drarenor.smartdata.agiledataengine.model;

import java.io.Serializable;

public class MetaDataResponse implements Serializable{

	private static final long serialVersionUID = 6377384770376224755L;
	
	public MetaDataResponse()
	{}
	
	public MetaDataResponse(MetaDataResponseData data)
	{
		this.data = data;
	}
	
	public MetaDataResponseData getData() {
		return data;
	}

	public void setData(MetaDataResponseData data) {
		this.data = data;
	}

	private MetaDataResponseData data;

	public static MetaDataResponse buildData() {
		MetaDataResponse response = new MetaDataResponse();
		MetaDataResponseData data = new MetaDataResponseData();
		data.setData_name("data");
		data.setData_type("object");
		response.setData(data);
		return response;
	}
}
