/*
 * Contract for converting a list of recast definitions into a MicroTrans step schema.
 */
package com.drarenor.smartdata.agiledataengine.service.trans;

import com.drarenor.smartdata.agiledataengine.dto.trans.element.MicroTrans;

import java.util.List;
import java.util.Map;

public interface ITransSchemaBuilder {

    MicroTrans buildTransByRecast(List<Map<String, Object>> recasts);
}
