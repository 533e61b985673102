/*
 * Carries an error code and message from a remote service; the all-args constructor takes them in
 * the order (errorCode, message).
 */
package com.drarenor.smartdata.agiledataengine.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 远程服务返回的错误码与错误信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ErrorCodeDto implements Serializable {

    private static final long serialVersionUID = -4016328851337256209L;

    private String errorCode;

    private String message;
}
