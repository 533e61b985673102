package com.drarenor.iam;

import com.drarenor.app.service.restful.DWRequestMethod;
import lombok.Data;

import java.util.Map;

/**
 * Stand-in for the maker's IAM SDK class: one call to an IAM URL.
 */
@Data
public class ServiceModel {

    private String invokeURL;
    private Map<String, Object> params;
    private DWRequestMethod requestMethod;
}
