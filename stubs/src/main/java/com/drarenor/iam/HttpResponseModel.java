package com.drarenor.iam;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Stand-in for the maker's IAM SDK class: the status and body of an IAM answer.
 */
@Data
@AllArgsConstructor
public class HttpResponseModel {

    private int httpStatusCode;
    private String responseBody;
}
