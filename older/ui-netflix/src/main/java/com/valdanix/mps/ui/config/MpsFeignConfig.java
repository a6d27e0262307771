package com.valdanix.mps.ui.config;

import org.springframework.cloud.netflix.hystrix.EnableHystrix;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Configuration;

/**
 * Turns on the Zuul proxy, Hystrix and Feign clients; only interfaces under
 * com.valdanix.mps.ui.service are scanned as clients.
 */
@Configuration
@EnableZuulProxy
@EnableHystrix
@EnableFeignClients(basePackages = { "com.valdanix.mps.ui.service" })
public class MpsFeignConfig {

}
