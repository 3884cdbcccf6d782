// Stand-in for the maker's module com.e1c.chassis.app.lifecycle, the host's application lifecycle.
package com.e1c.chassis.app.lifecycle;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.springframework.stereotype.Component;

/**
 * Calls a bean's {@link Activate} methods once the bean is initialized, and its {@link Deactivate}
 * methods when the context closes. Spring's dependency order orders the calls: a bean is
 * activated after the beans it depends on and deactivated before them.
 */
@Component
public class ApplicationLifecycle implements DestructionAwareBeanPostProcessor {

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        invoke(bean, Activate.class);
        return bean;
    }

    @Override
    public void postProcessBeforeDestruction(Object bean, String beanName) {
        invoke(bean, Deactivate.class);
    }

    private static void invoke(Object bean, Class<? extends Annotation> annotation) {
        for (Method method : bean.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(annotation)) {
                try {
                    // The methods may be package-private: their package is opened to this module.
                    method.setAccessible(true);
                    method.invoke(bean);
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("Lifecycle method " + method + " failed", ex);
                }
            }
        }
    }
}
