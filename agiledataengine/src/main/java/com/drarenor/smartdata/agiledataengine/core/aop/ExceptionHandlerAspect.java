/*
 * Wraps every method of a type annotated with MyExceptionHandler and enriches any Exception it
 * throws with trace data. IDWException instances are rethrown unchanged apart from filling in
 * chainInfo and PtxId. Any other exception is logged and replaced by an unknown-error
 * DWRuntimeException that carries the same two entries.
 */
package com.drarenor.smartdata.agiledataengine.core.aop;

import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.container.exceptions.IDWException;
import com.drarenor.app.service.DWServiceChainContext;
import com.drarenor.smartdata.agiledataengine.core.message.ErrorCode;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.ThreadContext;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class ExceptionHandlerAspect {

    public static final String CHAIN_INFO = "chainInfo";
    private static final String SUBSTRING = "trace info: me: ";
    public static final String PTX_ID = "PtxId";
    private static final Logger LOGGER = LoggerFactory.getLogger(ExceptionHandlerAspect.class);

    @Pointcut(("@within(com.drarenor.smartdata.agiledataengine.core.aop.MyExceptionHandler)"))
    public void pointcut() {};

    @Around("pointcut()")
    public Object around(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        try {
            return proceedingJoinPoint.proceed();
        } catch (Exception e) {
            // When the marker is present, only the text after it is kept: "x trace info: me: abc"
            // becomes "abc"; otherwise the whole string is used.
            String chainInfo = DWServiceChainContext.getContext().getTraceElement().getTraceInfo(true);
            if (chainInfo.indexOf(SUBSTRING) != -1) {
                chainInfo = StringUtils.substringAfter(chainInfo, SUBSTRING);
            }

            if(e instanceof IDWException) {
                IDWException exception = (IDWException) e;
                // Existing non-null values are kept, so an inner layer's chain info and PtxId are
                // not overwritten as the exception passes through outer advised classes.
                if(!(exception.getInstructors().containsKey(CHAIN_INFO) && exception.getInstructors().get(CHAIN_INFO) != null)){
                    exception.getInstructors().put(CHAIN_INFO, chainInfo);
                }
                if(!(exception.getInstructors().containsKey(PTX_ID) && exception.getInstructors().get(PTX_ID) != null)){
                    exception.getInstructors().put(PTX_ID, ThreadContext.get(PTX_ID));
                }
                throw e;
            }

            // Any other exception is replaced by a generic unknown error that does not carry the
            // original cause, so the original is logged here first.
            LOGGER.error("Unexpected exception in " + proceedingJoinPoint.getSignature(), e);
            DWRuntimeException exception = new DWRuntimeException(ErrorCode.UNKNOWN_EXCEPTION.getCode(), ErrorCode.UNKNOWN_EXCEPTION.getMessage());
            exception.getInstructors().put(CHAIN_INFO, chainInfo);
            exception.getInstructors().put(PTX_ID, ThreadContext.get(PTX_ID));
            throw exception;
        }
    }
}
