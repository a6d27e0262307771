/*
 * Exposes the kafka.broker.list property, which Spring injects when it builds this bean, through a
 * plain getter.
 */
package com.valdanix.mps.service.kafka;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class KafkaConfig {

    @Value("${kafka.broker.list}")
    private String brokerList;

    public String getBrokerList() {
        return brokerList;
    }
}
