/*
 * Runs the publish calls with mps.sync.enabled=true, checking the counts and Kafka right after
 * each call returns, with no waiting. It also checks that a topic name Kafka rejects comes back as
 * a failed Result with error text.
 */
package com.valdanix.mps;

import static org.assertj.core.api.Assertions.assertThat;

import com.valdanix.dto.Result;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

/**
 * With mps.sync.enabled=true a call returns once Kafka took the message, or reports the failure.
 */
@TestPropertySource(properties = "mps.sync.enabled=true")
class SyncModeTest extends MpsTestBase {

    @Test
    void putToQueueHasSentWhenItReturns() {
        String tag = unique("sync"), id = unique("d");
        redis.opsForSet().add("dms:device:owner:S" + id, "o1");

        assertThat(post("putToQueue", msg(tag, "S", id, 1L)).getRc()).isZero();

        // Checked at once, without awaitCount: the tag topic and tag_o1 give 2 counted records for
        // this device.
        assertThat(count("deviceId=" + id)).isEqualTo(2);
        assertThat(read(2, tag, tag + "_o1")).extracting(ConsumerRecord::topic).containsExactlyInAnyOrder(tag, tag + "_o1");
    }

    @Test
    void putToQueueBatchHasSentWhenItReturns() {
        String tag = unique("syncbatch"), a = unique("a"), b = unique("b");

        assertThat(post("putToQueueBatch", List.of(msg(tag, "S", a, 1L), msg(tag, "S", b, 1L))).getRc()).isZero();

        assertThat(count("topic=" + tag)).isEqualTo(2);
    }

    @Test
    void failedSendIsReportedToTheCaller() {
        // The tag holds characters that Kafka does not allow in topic names, so the send fails
        // inside the call.
        Result<?> result = post("putToQueue", msg("not a topic!", "S", unique("f"), 1L));

        assertThat(result.getRc()).isNotZero();
        assertThat(result.getErr()).isNotBlank();
    }
}
