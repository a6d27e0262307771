package com.valdanix.mps.ui.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdanix.dto.Result;
import com.valdanix.mps.ui.example.MpsClientExample;
import com.valdanix.platform.error.ErrorCode;
import com.valdanix.stubs.mongo.MongoStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.curator.test.TestingServer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

import de.bwaldvogel.mongo.MongoServer;

/**
 * The client library against the program's jar, run as a process, and against no server.
 */
class MpsFeignClientTest {
    private static EmbeddedKafkaKraftBroker kafka;
    private static MongoServer mongo;
    private static TestingServer zookeeper;
    private static Process mps;
    private static int mpsPort;

    @BeforeAll
    static void startMps() throws Exception {
        // One broker and one partition per topic; afterPropertiesSet starts it, since no Spring
        // context manages it here.
        kafka = new EmbeddedKafkaKraftBroker(1, 1);
        kafka.afterPropertiesSet();
        mongo = MongoStandIn.start(0);
        zookeeper = new TestingServer();
        // A port that was free when checked; freePort closes its socket so that mps can bind the
        // port.
        mpsPort = freePort();
        // The path is relative to the ui module's working directory, and exactly one mps-*.jar
        // must match, or the assertion stops the run.
        File[] jars = new File("../mps/target").listFiles((dir, name) -> name.matches("mps-.*\\.jar"));
        assertThat(jars).as("the program's jar: build mps first (mvn verify)").hasSize(1);
        // Starts mps with the same java as the test, passing the same settings that MpsTestBase
        // uses; its output and errors go to target/mps-for-test.log.
        mps = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
                jars[0].getPath(), "--server.port=" + mpsPort, "--kafka.broker.list=" + kafka.getBrokersAsString(),
                "--spring.data.mongodb.uri=mongodb://localhost:" + mongo.getLocalAddress().getPort() + "/mps",
                "--zookeeper.connectString=" + zookeeper.getConnectString(), "--mps.dubbo.port=-1",
                "--dubbo.application.qos-enable=false")
                .redirectErrorStream(true).redirectOutput(new File("target/mps-for-test.log")).start();
        // Polls every 500 ms for up to 120 seconds; the check fails at once if the process has
        // exited, so a crash does not wait out the timeout.
        long end = System.currentTimeMillis() + 120000;
        while (!listening(mpsPort)) {
            assertThat(mps.isAlive() && System.currentTimeMillis() < end).as("MPS started").isTrue();
            Thread.sleep(500);
        }
    }

    @AfterAll
    static void stopMps() throws Exception {
        if (mps != null) {
            // destroy asks the process to end and waitFor blocks until it has, so mps is gone
            // before the servers it uses are stopped.
            mps.destroy();
            mps.waitFor();
        }
        zookeeper.close();
        mongo.shutdown();
        kafka.destroy();
    }

    @Test
    void callsReachMpsAndKafka() {
        try (ConfigurableApplicationContext client = client(mpsPort)) {
            IMpsPubFeignClient mpsClient = client.getBean(IMpsPubFeignClient.class);

            // Both calls must return rc 0 from the live mps; the three keys F1 to F3 are then
            // expected on topic feign.
            assertThat(mpsClient.putToQueue(MpsClientExample.msg("1")).getRc()).isZero();
            assertThat(mpsClient.putToQueueBatch(List.of(MpsClientExample.msg("2"), MpsClientExample.msg("3"))).getRc())
                    .isZero();
        }
        assertThat(read(3, "feign")).extracting(ConsumerRecord::key).containsExactlyInAnyOrder("F1", "F2", "F3");
    }

    @Test
    void unreachableMpsGivesTheApiErrorResult() throws Exception {
        // freePort gives a port that nothing listens on, so each call fails to connect. The client
        // then returns rc 10001 (API_ERROR) with err beginning with the text of its template
        // before %s.
        try (ConfigurableApplicationContext client = client(freePort())) {
            IMpsPubFeignClient mpsClient = client.getBean(IMpsPubFeignClient.class);

            Result<?> result = mpsClient.putToQueue(MpsClientExample.msg("4"));
            assertThat(result.getRc()).isEqualTo(ErrorCode.API_ERROR.getCode());
            assertThat(result.getErr()).startsWith("API call failed: ");
            assertThat(mpsClient.putToQueueBatch(List.of(MpsClientExample.msg("5"))).getRc())
                    .isEqualTo(ErrorCode.API_ERROR.getCode());
        }
    }

    private static ConfigurableApplicationContext client(int port) {
        // Simple discovery resolves service mps to this single URI; the context is not a web
        // server.
        return new SpringApplicationBuilder(MpsClientExample.class).web(WebApplicationType.NONE)
                .run("--spring.cloud.discovery.client.simple.instances.mps[0].uri=http://localhost:" + port);
    }

    private static List<ConsumerRecord<String, String>> read(int expected, String topic) {
        // A fixed group feign-test; the earliest offset reset from consumerProps lets records sent
        // before the subscribe still be read.
        Map<String, Object> props = KafkaTestUtils.consumerProps(kafka.getBrokersAsString(), "feign-test", "false");
        List<ConsumerRecord<String, String>> records = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(),
                new StringDeserializer())) {
            consumer.subscribe(List.of(topic));
            KafkaTestUtils.getRecords(consumer, Duration.ofSeconds(20), expected).forEach(records::add);
        }
        return records;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS pick a port, and its number is returned after the socket is closed.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean listening(int port) {
        // A successful connect means mps is accepting connections; any failure, such as a refused
        // connection, counts as not yet listening.
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
