/*
 * Base class for the mps integration tests. It starts the program under Spring Boot on a random
 * port, with servers wired in through properties. Its helpers call the program's HTTP API, poll
 * its count endpoint and read records back from Kafka. Mongo and ZooKeeper start in static fields
 * when the class loads, which is before @DynamicPropertySource reads their ports. @DirtiesContext
 * drops the context after each test class, so a subclass with other profiles or properties gets a
 * fresh program.
 */
package com.valdanix.mps;

import static org.awaitility.Awaitility.await;

import com.valdanix.dto.Result;
import com.valdanix.mps.api.dto.MyMsg;
import com.valdanix.stubs.mongo.MongoStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.curator.test.TestingServer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import de.bwaldvogel.mongo.MongoServer;

/**
 * Runs the program against an embedded Kafka broker, the Mongo stand-in, an in-process ZooKeeper and the
 * Redis server on localhost:6379.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "kafka.broker.list=${spring.embedded.kafka.brokers}", "mps.dubbo.port=-1",
        "dubbo.application.qos-enable=false" })
@EmbeddedKafka(kraft = true)
@DirtiesContext
public abstract class MpsTestBase {
    // Bound to port 0, so the OS picks a free port; the Mongo URI below reads the real port back.
    static final MongoServer MONGO = MongoStandIn.start(0);
    // TestingServer's no-argument constructor starts ZooKeeper at once on a free port, so if it
    // cannot start, every subclass fails when it loads.
    static final TestingServer ZOOKEEPER = zookeeper();

    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected StringRedisTemplate redis;
    @Autowired
    protected EmbeddedKafkaBroker kafka;

    // The suppliers are read when the context starts, after both static servers are up; the Mongo
    // database is named mps.
    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) {
        registry.add("spring.data.mongodb.uri",
                () -> "mongodb://localhost:" + MONGO.getLocalAddress().getPort() + "/mps");
        registry.add("zookeeper.connectString", ZOOKEEPER::getConnectString);
    }

    private static TestingServer zookeeper() {
        try {
            return new TestingServer();
        } catch (Exception e) {
            // Wrapped because a static field initializer cannot throw a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** A name no other test uses, for devices, tags and owners. */
    protected static String unique(String prefix) {
        // Adds the first 8 characters of a random UUID to the prefix, so tests that share one
        // Kafka, Mongo and Redis don't see each other's devices or topics.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    // The params carry the device id under "value", so a test can find the id inside the JSON of
    // the Kafka record.
    protected static MyMsg msg(String tag, String deviceType, String deviceId, long occurTime) {
        MyMsg msg = new MyMsg();
        msg.setTag(tag);
        msg.setSourceDeviceType(deviceType);
        msg.setSourceDeviceId(deviceId);
        msg.setOccurTime(occurTime);
        msg.setParams(Map.of("value", deviceId));
        return msg;
    }

    // Posts the body as JSON to the program's publish endpoint and maps the reply onto Result; the
    // tests treat rc 0 as success.
    protected Result<?> post(String path, Object body) {
        return rest.postForObject("/device/data/mps/pub/" + path, body, Result.class);
    }

    /** The count service of the program for the given filters, from startTime 0 unless they name one. */
    protected long count(String filters) {
        // Example: count("deviceId=x") queries startTime=0&deviceId=x, while
        // "topic=t&startTime=150" is sent as it is.
        String query = (filters.contains("startTime") ? "" : "startTime=0&") + filters;
        Result<?> result = rest.getForObject("/device/data/mps/msg/count?" + query, Result.class);
        // ret arrives as an untyped JSON number, which may come back as Integer or Long, so it is
        // widened through Number.
        return ((Number) result.getRet()).longValue();
    }

    protected void awaitCount(String filters, long expected) {
        // Polls the count until it equals expected and fails after 20 seconds; it is used where a
        // send may finish after the call has returned.
        await().atMost(Duration.ofSeconds(20)).until(() -> count(filters) == expected);
    }

    /** The records of the topics, waiting until the expected number has come. */
    protected List<ConsumerRecord<String, String>> read(int expected, String... topics) {
        // Each call uses a new group id with auto-commit off, and consumerProps sets the offset
        // reset to earliest, so records sent before the subscribe are still read.
        Map<String, Object> props = KafkaTestUtils.consumerProps(kafka.getBrokersAsString(), unique("test"), "false");
        List<ConsumerRecord<String, String>> records = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(),
                new StringDeserializer())) {
            consumer.subscribe(Arrays.asList(topics));
            // Polls until at least expected records have come, and fails if fewer arrive within 20
            // seconds.
            KafkaTestUtils.getRecords(consumer, Duration.ofSeconds(20), expected).forEach(records::add);
        }
        return records;
    }
}
