/*
 * Declares the execution entry point, which takes an ExecutionInputParamModule, and a metadata
 * builder that takes a DataMappingManager, an action ID and a tenant ID.
 */
package com.drarenor.smartdata.agiledataengine.service.execution;

import com.drarenor.smartdata.agiledataengine.component.mapping.data.DataMappingManager;
import com.drarenor.smartdata.agiledataengine.model.input.ExecutionInputParamModule;

public interface IExecutionFacade {
	
	Object execute(ExecutionInputParamModule inputParam);
	
	Object generateMetaHandler(DataMappingManager dataMappingMgr, String actionId, String tenantId);
	
}
