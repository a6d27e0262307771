/*
 * Builds the Kafka producer bean from the bound MpsKafkaProperties. It flattens the bootstrap
 * server list, reads the optional client id, fills in a default blocking timeout, and starts the
 * producer before Spring hands it out.
 */
package com.valdanix.mps.bean;

import com.google.common.base.Joiner;
import com.valdanix.mps.config.MpsKafkaProperties;
import com.valdanix.util.kafka.producer.SimpleProcuder;
import com.valdanix.util.kafka.producer.SimpleProducerConfig;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(MpsKafkaProperties.class)
public class ProducerBean {

	public static final String KAFKA_PRODUCER_BEAN_NAME = "mpsProducer";
	private static final Logger LOGGER = LoggerFactory.getLogger(ProducerBean.class);
	
	@Autowired
	private MpsKafkaProperties kafkaProperties;
	
	@Bean
	@Qualifier(value = KAFKA_PRODUCER_BEAN_NAME)
	public SimpleProcuder mpsProducer() throws Exception {
		LOGGER.info(">>>>> init mps producer");
		Map<String, Object> properties = kafkaProperties.getKafka().buildProducerProperties();
		// Assumes "bootstrap.servers" is present as a List<String>. For example,
		// ["h1:9092","h2:9092"] becomes "h1:9092,h2:9092".
		String bootstrapServers = Joiner.on(",").join((List<String>)properties.get("bootstrap.servers"));
		Object value = properties.get("client.id");
		// A missing client.id is passed on as null rather than as the text "null".
		String clientId = value==null ? null : value.toString();
		
		//如果未配置该项默认100ms超时
		if (!properties.containsKey("max.block.ms")) {
			// A value the user configured is left unchanged; only an absent key gets 100.
			properties.put("max.block.ms", 100);
		}
		SimpleProducerConfig config = new SimpleProducerConfig(bootstrapServers, clientId);
		// All built properties, including the default added above, are copied into the config
		// after the constructor arguments are set.
		config.putAll(properties);
		SimpleProcuder producer = new SimpleProcuder(config);
		// The producer is started here, so whoever injects the bean gets one that is already
		// running.
		producer.start();
		return producer;
	}

	
	
}
