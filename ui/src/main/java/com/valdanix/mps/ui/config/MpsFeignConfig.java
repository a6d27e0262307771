/*
 * Turns on Feign client scanning, so the interfaces in the ui service package become injectable
 * HTTP clients.
 */
package com.valdanix.mps.ui.config;

import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableFeignClients(basePackages = "com.valdanix.mps.ui.service")
public class MpsFeignConfig {
}
