/*
 * Type-level marker with runtime retention, so the @within pointcut in ExceptionHandlerAspect can
 * match classes that carry it.
 */
package com.drarenor.smartdata.agiledataengine.core.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface MyExceptionHandler {
}
