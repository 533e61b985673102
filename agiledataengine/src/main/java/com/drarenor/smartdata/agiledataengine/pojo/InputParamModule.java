package com.drarenor.smartdata.agiledataengine.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * 接收 相关参数
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InputParamModule {
    // system parameters

    private String tenantId; // 所屬租戶
    /**
     * Lombok's all-args constructor takes the fields in declaration order, so moving a field
     * changes its parameters.
     */
    private String actionId; // 查询相对应的 actionId
    private String locale; // 系統語言
    private String userToken; // 使用者金鑰

    // data pulling
    private Object pullingData;

    private List<Map<String, Object>> recast; // 待再選欄位
}
