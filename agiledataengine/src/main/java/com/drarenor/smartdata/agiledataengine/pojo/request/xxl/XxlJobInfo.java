/*
 * Lombok generates the accessors, equals, hashCode and toString, a no-argument constructor, an
 * all-argument constructor and a builder. A job can therefore be built fluently with only the
 * needed fields; any field the builder skips stays null, including the Integer ones.
 */
package com.drarenor.smartdata.agiledataengine.pojo.request.xxl;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * xxl-job admin 的任务信息(jobinfo)，字段与调度中心同名，未设置的字段不提交
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class XxlJobInfo {

    private Integer id; // 任务ID，新增时为空

    private Integer jobGroup; // 执行器主键ID

    private String jobDesc;

    private String author;

    private String scheduleType; // 调度类型

    private String scheduleConf; // 调度配置，CRON时为cron表达式

    private String misfireStrategy; // 调度过期策略

    private String executorRouteStrategy; // 执行器路由策略

    private String executorHandler; // 执行器，任务Handler名称

    private String executorParam; // 执行器，任务参数

    private String executorBlockStrategy; // 阻塞处理策略

    private String glueType; // GLUE类型

    private Integer triggerStatus; // 调度状态：0-停止，1-运行
}
