/*
 * Spring creates this component and calls setApplicationContext, which stores the context in a
 * static field; the static getBean methods then resolve beans from it by name, by type or by both.
 */
package com.drarenor.smartdata.agiledataengine.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Holds the Spring application context so that classes that are not beans can look beans up.
 */
@Component
public class ContextUtils implements ApplicationContextAware {

    /**
     * Static and shared by all callers: it is null until Spring sets it, so a getBean before then
     * throws NullPointerException, and each later set replaces it.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        ContextUtils.applicationContext = context;
    }

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }

    public static <T> T getBean(String name, Class<T> clazz) {
        return applicationContext.getBean(name, clazz);
    }
}
