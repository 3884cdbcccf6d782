/*
 * Registers LocalizedException with FailureStatus.LOCALIZED_ERROR in the shared ExceptionMapper at
 * startup. The duplicate-submission failures thrown by LongOperationExecutor.mergeDuplicate are of
 * that exception type.
 */
package com.e1c.g5rt.server.operations.internal;

import com.e1c.g5rt.server.operations.LocalizedException;
import com.e1c.g5rt.server.webflux.support.failures.mapping.ExceptionMapper;
import com.e1c.g5rt.server.webflux.support.failures.mapping.FailureStatus;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("Operations.ExceptionMapping")
public class ExceptionMappingConfigurer implements InitializingBean {

    @Autowired
    private ExceptionMapper exceptionMapper;

    @Override
    public void afterPropertiesSet() {
        // Spring calls afterPropertiesSet once field injection is done, so exceptionMapper is
        // already set here.
        exceptionMapper.register(LocalizedException.class, FailureStatus.LOCALIZED_ERROR);
    }
}
