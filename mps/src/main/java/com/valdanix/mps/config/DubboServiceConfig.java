/*
 * Pulls the bean definitions from the classpath resource dubbo-provider.xml into the Spring
 * context; the class body is empty.
 */
package com.valdanix.mps.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;

@ImportResource("classpath:dubbo-provider.xml")
@Configuration
public class DubboServiceConfig  {

}
