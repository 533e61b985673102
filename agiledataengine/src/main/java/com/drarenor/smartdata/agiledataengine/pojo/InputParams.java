/*
 * Serializable script input holding salerNo and month; the fastjson SnakeCase naming makes them
 * appear as saler_no and month in JSON, and Lombok generates the accessors and constructors.
 */
package com.drarenor.smartdata.agiledataengine.pojo;

import com.alibaba.fastjson.PropertyNamingStrategy;
import com.alibaba.fastjson.annotation.JSONType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 脚本中的入参，按蛇形命名序列化
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JSONType(naming = PropertyNamingStrategy.SnakeCase)
public class InputParams implements Serializable {

    private static final long serialVersionUID = -4169425271319474593L;
    private String salerNo;
    private String month;
}
