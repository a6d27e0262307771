package com.valdanix.mps.config;

import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The Kafka settings of the mps producer, under mps.kafka.* (the keys of Spring Boot's spring.kafka.*).
 */
@ConfigurationProperties(prefix = "mps")
public class MpsKafkaProperties {

    /**
     * Starts as a default instance, so unset mps.kafka keys keep Spring Boot's KafkaProperties
     * defaults.
     */
    private KafkaProperties kafka = new KafkaProperties();

    public KafkaProperties getKafka() {
        return kafka;
    }

    public void setKafka(KafkaProperties kafka) {
        this.kafka = kafka;
    }
}
