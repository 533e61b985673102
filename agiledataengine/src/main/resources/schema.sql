-- The engine's tables in dw-dataSource (MariaDB); Spring runs this file at every start
-- (spring.sql.init.mode=always), so each statement is idempotent.
-- tenantsid takes the tenant the platform's placeholders (-${tenantName}/-${tenantValue}/-${tenantsid}) name.

-- refresh schedules (repository.dao.impl.ScheduleDefineDao, pojo.request.ScheduleDetailModel)
CREATE TABLE IF NOT EXISTS sd_schedule_detail (
    id                 BIGINT       NOT NULL AUTO_INCREMENT,
    tenantsid          BIGINT       NOT NULL DEFAULT 0,
    rule_id            VARCHAR(64)  NOT NULL,
    tenantid           VARCHAR(64)  NULL,
    instance_id        VARCHAR(64)  NOT NULL,
    action_id          VARCHAR(128) NULL,
    action_description VARCHAR(512) NULL,
    triggers           TEXT         NULL,
    caller             VARCHAR(64)  NULL,
    valid              INT          NOT NULL DEFAULT 1,
    job_id             VARCHAR(64)  NULL,
    schedule_param     TEXT         NULL,
    create_date        DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id),
    KEY idx_sd_schedule_detail_rule (rule_id, valid),
    KEY idx_sd_schedule_detail_instance (instance_id, valid)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- analysis process records (core.config.MyBatisPlusConfig; the month is added to the name by
-- handler.RecordTableNameHandler when searching)
CREATE TABLE IF NOT EXISTS sd_agile_process_record (
    id          BIGINT      NOT NULL AUTO_INCREMENT,
    tenantsid   BIGINT      NOT NULL DEFAULT 0,
    process_id  VARCHAR(64) NULL,
    create_date DATETIME    NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- schedule API call log (repository.dao.impl.ScheduleLogDao, repository.model.ScheduleLogModel):
-- call_type 1 create, 2 update, 3 pause, 4 delete, 5 start; status 1 success, 0 failure
CREATE TABLE IF NOT EXISTS sd_schedule_log (
    id          BIGINT      NOT NULL AUTO_INCREMENT,
    schedule_id VARCHAR(64) NOT NULL,
    create_time DATETIME    NOT NULL,
    update_time DATETIME    NOT NULL,
    status      INT         NOT NULL,
    caller      VARCHAR(64) NULL,
    call_type   INT         NOT NULL,
    PRIMARY KEY (id),
    KEY idx_sd_schedule_log_schedule (schedule_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
