package com.valdanix.util.dubbo;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.bootstrap.DubboBootstrap;

/**
 * Stand-in for the maker's Dubbo helper: a remote reference to a service that the named provider application
 * exports on a ZooKeeper registry, handed on to Apache Dubbo.
 */
public class DubboUtils {

    public static <T> T getServieReference(String name, String zkConnectString, Class<T> type) {
        ReferenceConfig<T> reference = new ReferenceConfig<>();
        reference.setInterface(type);
        reference.setProvidedBy(name);
        ApplicationConfig application = new ApplicationConfig(name + "-consumer");
        application.setQosEnable(false);
        DubboBootstrap.newInstance()
                .application(application)
                .registry(new RegistryConfig("zookeeper://" + zkConnectString))
                .reference(reference)
                .start();
        return reference.get();
    }
}
