/*
 * Converts a list of SelectItem entries from one named field to another, scoped by tenant, locale
 * and token, under a fixed prefix.
 */
package com.drarenor.smartdata.agiledataengine.service;

import com.drarenor.smartdata.agiledataengine.metric.model.SelectItem;

import java.util.List;

public interface ChatBiService {

    String API_PREFIX = "/scrumbi/";

    List<SelectItem> dimensionConversion(List<SelectItem> selectItems, String fromField, String toField, String tenantId, String locale, String token);
}
