package com.valdanix.mps;

import static org.assertj.core.api.Assertions.assertThat;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.context.ActiveProfiles;

/**
 * Under a profile whose name contains "ali", an owner with one topic gets topic [owner], one marked
 * multi-topic gets [tag]_[owner], and only topics that Kafka listed at start are published to.
 */
@ActiveProfiles("aliyun")
@EmbeddedKafka(kraft = true, topics = { "alarm_multi1", "single1" })
class AliProfileTest extends MpsTestBase {

    @Test
    void ownerTopicsFollowTheMultiTopicMarkAndKafkasTopicList() {
        String id = unique("d");
        redis.opsForSet().add("dms:device:owner:A" + id, "multi1", "single1", "single2");
        // Only multi1 is marked, so single1 and single2 get topics named after themselves.
        redis.opsForHash().put("dms:device:owner:multiTopic", "multi1", "true");

        assertThat(post("putToQueue", msg("alarm", "A", id, 1L)).getRc()).isZero();

        // Two records, not three: no topic single2 exists, so that owner's copy is dropped.
        assertThat(read(2, "alarm_multi1", "single1")).extracting(ConsumerRecord::topic)
                .containsExactlyInAnyOrder("alarm_multi1", "single1");
        // Three counted sends: alarm, alarm_multi1 and single1.
        awaitCount("deviceId=" + id, 3);
        assertThat(count("deviceId=" + id + "&topic=alarm")).isEqualTo(1);
        assertThat(count("deviceId=" + id + "&topic=single2")).isZero();
        assertThat(count("deviceId=" + id + "&topic=alarm_single1")).isZero();
    }
}
