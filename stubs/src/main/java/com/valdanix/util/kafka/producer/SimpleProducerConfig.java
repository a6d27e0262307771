package com.valdanix.util.kafka.producer;

import java.util.HashMap;

/**
 * Stand-in for the maker's producer settings: kafka-clients producer properties.
 */
public class SimpleProducerConfig extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public SimpleProducerConfig(String bootstrapServers, String clientId) {
        put("bootstrap.servers", bootstrapServers);
        if (clientId != null) {
            put("client.id", clientId);
        }
    }
}
