package com.me.itom.ndm.conf.server;

import com.me.itom.ndm.conf.config.DeviceTemplateConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Builds a processor for a device template and wraps it so that every call on it runs under the
 * processor's own lock.
 */
public class SynchronizedConfDCProxyFactory {

    private SynchronizedConfDCProxyFactory() {
    }

    /**
     * Loads the class by name, creates one instance through its (DeviceTemplateConfig) constructor
     * and returns a proxy that forwards every call to it. An exception thrown by the processor
     * reaches the caller as it was thrown.
     */
    public static ConfDCProcessor createSynchronizedProxy(String processorClassName, DeviceTemplateConfig deviceTemplateConfig) throws Exception {
        Class<?> processorClass = Class.forName(processorClassName);
        final Object target = processorClass.getConstructor(DeviceTemplateConfig.class).newInstance(deviceTemplateConfig);
        return (ConfDCProcessor) Proxy.newProxyInstance(ConfDCProcessor.class.getClassLoader(), new Class<?>[] { ConfDCProcessor.class },
                (proxy, method, args) -> {
                    synchronized (target) {
                        try {
                            return method.invoke(target, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }
}
