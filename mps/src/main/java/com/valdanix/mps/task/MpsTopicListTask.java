/*
 * Fills a cache with the topic names of the Kafka cluster that the producer is configured for. The
 * load runs once at startup as an ApplicationRunner and again on a cron schedule, and it does
 * nothing outside the Ali profile. Each failure is logged, so neither startup nor the schedule
 * stops.
 */
package com.valdanix.mps.task;

import com.google.common.base.Joiner;
import com.valdanix.mps.cache.KafkaTopicCache;
import com.valdanix.mps.config.ActiveProfileConfig;
import com.valdanix.mps.config.MpsKafkaProperties;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.KafkaAdminClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Order(-1)
public class MpsTopicListTask implements ApplicationRunner {
	private static final Logger LOGGER = LoggerFactory.getLogger(MpsTopicListTask.class);

	@Autowired
	private ActiveProfileConfig activeProfileConfig;

	@Autowired
    private MpsKafkaProperties kafkaProperties;
	
	@Autowired
	private KafkaTopicCache kafkaTopicCache;

	@Override
	public void run(ApplicationArguments args) throws Exception {
		long time = System.currentTimeMillis();
		LOGGER.info("run - start");
		try {
			loadTopic();
			LOGGER.info("run - end, cost[{}]ms", System.currentTimeMillis() - time);
		} catch (Exception e) {
			LOGGER.error("run - exception, cost[{}]ms", System.currentTimeMillis() - time, e);
		}
	}

	/**
	 * The default fires at second 0 of minutes 0 and 30 of every hour, unless the property
	 * overrides it.
	 */
	@Scheduled(cron = "${mps.job.listTopics.cron:0 0/30 * * * ?}")
	public void execute() {
		long time = System.currentTimeMillis();
		LOGGER.info("execute - start");
		try {
			loadTopic();
			LOGGER.info("execute - end, cost[{}]ms", System.currentTimeMillis() - time);
		} catch (Exception e) {
			LOGGER.error("execute - exception, cost[{}]ms", System.currentTimeMillis() - time, e);
		}
	}
	
	private void loadTopic() {
		if (!activeProfileConfig.isAli()) {
			LOGGER.warn("loadTopic - no need to load for not ali env");
			return;
		}

		Map<String, Object> producerProperties = kafkaProperties.getKafka().buildProducerProperties();
		// The value is cast to a list and joined, so ["k1:9092", "k2:9092"] becomes
		// "k1:9092,k2:9092".
		String bootstrapServers = Joiner.on(",").join((List<String>) producerProperties.get("bootstrap.servers"));

		Properties properties = new Properties();
		// The admin client gets only the bootstrap servers, none of the other producer settings.
		properties.put("bootstrap.servers", bootstrapServers);
		try (AdminClient adminClient = KafkaAdminClient.create(properties)) {
			// Waits up to one minute; on a timeout or an error, save is skipped and the catch logs
			// it.
			Set<String> topicSet = adminClient.listTopics().names().get(1, TimeUnit.MINUTES);
			kafkaTopicCache.save(topicSet);
		} catch (Exception e) {
			LOGGER.error("loadTopic - exception", e);
		}
	}
}
