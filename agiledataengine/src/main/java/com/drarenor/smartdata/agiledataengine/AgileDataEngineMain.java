package com.drarenor.smartdata.agiledataengine;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 敏捷数据引擎启动类: the module's beans, the platform host stand-in (com.drarenor.app) and the
 * trans engine.
 */
@SpringBootApplication(scanBasePackages = {"com.drarenor.smartdata.agiledataengine", "com.drarenor.app",
        "com.drarenor.athena.executionengine.trans"})
public class AgileDataEngineMain {

    public static void main(String[] args) {
        SpringApplication.run(AgileDataEngineMain.class, args);
    }
}
