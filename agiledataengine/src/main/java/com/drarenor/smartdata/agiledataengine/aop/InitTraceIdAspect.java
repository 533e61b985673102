package com.drarenor.smartdata.agiledataengine.aop;

import java.util.UUID;

import org.apache.logging.log4j.ThreadContext;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;

/**
 * Gives every call of an InitTraceId method a trace id under "PtxId" in the log4j thread context,
 * where the logs and error instructors read it. A call made while an id is already set keeps that
 * id; the id set here is removed when the call ends.
 */
@Aspect
@Component
public class InitTraceIdAspect {

    public static final String PTX_ID = "PtxId";

    @Pointcut("@annotation(com.drarenor.smartdata.agiledataengine.aop.InitTraceId)")
    public void pointcut() {}

    @Around("pointcut()")
    public Object around(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        if (ThreadContext.get(PTX_ID) != null) {
            return proceedingJoinPoint.proceed();
        }
        ThreadContext.put(PTX_ID, UUID.randomUUID().toString().replace("-", ""));
        try {
            return proceedingJoinPoint.proceed();
        } finally {
            ThreadContext.remove(PTX_ID);
        }
    }
}
