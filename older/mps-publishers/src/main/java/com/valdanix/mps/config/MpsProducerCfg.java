/*
 * Builds the Kafka producer bean qualified as mpsProducer, taking the bootstrap servers and client
 * id from ProcProducerProperties, and starts it.
 */
package com.valdanix.mps.config;

import com.valdanix.util.kafka.IProducer;
import com.valdanix.util.kafka.producer.SimpleProcuder;
import com.valdanix.util.kafka.producer.SimpleProducerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(ProcProducerProperties.class)
public class MpsProducerCfg 
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MpsProducerCfg.class);
    @Autowired
    private ProcProducerProperties properties;
    @SuppressWarnings("resource")
    @Bean
    @Qualifier("mpsProducer")
    public IProducer mpsProducer() throws Exception
    {
        LOGGER.info(">>>>> init producer for mps");
        SimpleProducerConfig config = new SimpleProducerConfig(properties.getBootstrapServers(),properties.getClientId());
        // Up to 3 retries, with only one in-flight request per connection, keep a retried send
        // from landing after a later one.
        config.put("retries", 3);
        config.put("max.in.flight.requests.per.connection", 1);
        SimpleProcuder producer = new SimpleProcuder(config);
        // The producer is started here, so it is ready to send when injected; the suppressed
        // resource warning covers returning it unclosed.
        producer.start();
        return producer;
    }
}
