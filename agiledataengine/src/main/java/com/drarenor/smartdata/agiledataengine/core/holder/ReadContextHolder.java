package com.drarenor.smartdata.agiledataengine.core.holder;

/**
 * Read context a DataMappingManager may hand to its DataMappingHandlers. The handlers only keep
 * it, and nothing in the engine sets one on a manager, so it carries no state.
 */
public class ReadContextHolder {
}
