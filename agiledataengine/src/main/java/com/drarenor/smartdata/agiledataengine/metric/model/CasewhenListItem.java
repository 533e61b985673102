package com.drarenor.smartdata.agiledataengine.metric.model;

import java.util.LinkedHashMap;

/**
 * One case-when definition of a step. The engine reads none of its keys; it is kept as the JSON
 * object it came in as, so every key travels on unchanged when the step is serialized again.
 */
public class CasewhenListItem extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = -1516346924069719466L;
}
