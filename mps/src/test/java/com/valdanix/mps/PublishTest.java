/*
 * Integration tests of the default, asynchronous publish path. Each test posts messages, or calls
 * the resend service or Dubbo, then checks the records read back from Kafka, the program's count
 * endpoint or the resend store. A Redis set under dms:device:owner: followed by device type and id
 * lists a device's owners. Unique tags and ids keep tests that share one broker and one store
 * apart.
 */
package com.valdanix.mps;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.valdanix.mps.api.dto.MyMsg;
import com.valdanix.mps.dao.ResendMsgDao;
import com.valdanix.mps.service.IMsgPubService;

import java.time.Duration;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Publishing, counting, resending and Dubbo in the default (async) mode.
 */
class PublishTest extends MpsTestBase {

    @Autowired
    private ResendMsgDao resendMsgDao;
    @Autowired
    private ResendMsgService resendMsgService;

    @Test
    void putToQueueSendsToTheTagTopicAndOneTopicPerOwner() {
        String tag = unique("gps"), id = unique("d");
        // Device T plus id has owners o1 and o2; the Redis key joins device type and device id.
        redis.opsForSet().add("dms:device:owner:T" + id, "o1", "o2");

        assertThat(post("putToQueue", msg(tag, "T", id, 1L)).getRc()).isZero();

        // Three records are expected: one on the tag topic and one on tag_owner for each of the
        // two owners.
        List<ConsumerRecord<String, String>> records = read(3, tag, tag + "_o1", tag + "_o2");
        assertThat(records).extracting(ConsumerRecord::topic).containsExactlyInAnyOrder(tag, tag + "_o1", tag + "_o2");
        // Every record is keyed by device type plus device id, for example T followed by the id.
        assertThat(records).extracting(ConsumerRecord::key).containsOnly("T" + id);
        // The owner's record carries its owner id and the params value that msg set to the device
        // id.
        assertThat(records).filteredOn(r -> r.topic().equals(tag + "_o2")).first()
                .satisfies(r -> assertThat(r.value()).contains("\"ownerId\":\"o2\"", "\"value\":\"" + id + "\""));
    }

    @Test
    void putToQueueBatchSendsEachMessage() {
        String tag = unique("batch"), a = unique("a"), b = unique("b");

        assertThat(post("putToQueueBatch", List.of(msg(tag, "T", a, 1L), msg(tag, "T", b, 1L))).getRc()).isZero();

        assertThat(read(2, tag)).extracting(ConsumerRecord::key).containsExactlyInAnyOrder("T" + a, "T" + b);
    }

    @Test
    void messageWithoutTagReachesNoTopic() {
        // Both the empty tag and the null tag must leave the untagged device uncounted. Awaiting
        // the tagged message, which is posted last, gives the earlier posts time to be processed
        // before the zero is checked.
        String untagged = unique("u"), tag = unique("tag"), tagged = unique("t");
        redis.opsForSet().add("dms:device:owner:T" + untagged, "o1");

        post("putToQueue", msg("", "T", untagged, 1L));
        post("putToQueue", msg(null, "T", untagged, 1L));
        post("putToQueue", msg(tag, "T", tagged, 1L));

        awaitCount("deviceId=" + tagged, 1);
        assertThat(count("deviceId=" + untagged)).isZero();
    }

    @Test
    void countFiltersTheSentMessages() {
        String tag = unique("count"), a = unique("a"), b = unique("b");
        post("putToQueueBatch", List.of(msg(tag, "C", a, 100L), msg(tag, "C", a, 200L), msg(tag, "C", b, 300L)));

        awaitCount("topic=" + tag, 3);
        assertThat(count("topic=" + tag + "&deviceId=" + a)).isEqualTo(2);
        assertThat(count("topic=" + tag + "&deviceType=C&deviceId=" + b)).isEqualTo(1);
        assertThat(count("topic=" + tag + "&deviceType=X")).isZero();
        // The occurTimes are 100, 200 and 300. startTime=150 keeps 200 and 300; endTime=200 keeps
        // 100 and 200, so the end is inclusive; 150 to 250 keeps only 200.
        assertThat(count("topic=" + tag + "&startTime=150")).isEqualTo(2);
        assertThat(count("topic=" + tag + "&endTime=200")).isEqualTo(2);
        assertThat(count("topic=" + tag + "&startTime=150&endTime=250")).isEqualTo(1);
    }

    @Test
    void failedSendIsStoredForResend() {
        String id = unique("f");

        // A space and "!" are not allowed in Kafka topic names, so the send fails and the message
        // is expected to appear in the resend store.
        post("putToQueue", msg("not a topic!", "F", id, 1L));

        await().atMost(Duration.ofSeconds(20))
                .until(() -> resendMsgDao.findAll().stream().anyMatch(r -> r.getMsgContent().contains(id)));
        // Cleared so that tests which wait for the resend store to empty don't also have to send
        // this message.
        resendMsgDao.deleteAll();
    }

    @Test
    void resendSendsTheStoredMessagesAndEmptiesTheStore() {
        String tag = unique("resend"), a = unique("a"), b = unique("b");
        MyMsg first = msg(tag, "R", a, 1L), second = msg(tag, "R", b, 1L);
        // These messages skip putToQueue, so the topic is set here; the resend sends them to it,
        // as the read below checks.
        first.setTopic(tag);
        second.setTopic(tag);
        resendMsgService.pushResendMsg(first);
        resendMsgService.pushResendMsg(second);

        // The reply is read as raw text and checked only for rc 0.
        assertThat(rest.getForObject("/device/data/mps/msg/resend", String.class)).contains("\"rc\":0");

        assertThat(read(2, tag)).extracting(ConsumerRecord::key).containsExactlyInAnyOrder("R" + a, "R" + b);
        // The store counts as empty only once every stored message has been sent; the count then
        // shows both resent messages as sent.
        await().atMost(Duration.ofSeconds(20)).until(() -> resendMsgDao.count() == 0);
        assertThat(count("topic=" + tag)).isEqualTo(2);
    }

    @Test
    void dubboServiceFromMpsGetServicePublishes() {
        String tag = unique("dubbo"), a = unique("a"), b = unique("b"), c = unique("c");
        // Looks the service up through the test's ZooKeeper, so this test passes only if the
        // running program is registered there.
        IMsgPubService service = MPS.getService(ZOOKEEPER.getConnectString());

        service.putToQueue(msg(tag, "D", a, 1L));
        service.putToQueueBatch(List.of(msg(tag, "D", b, 1L), msg(tag, "D", c, 1L)));

        assertThat(read(3, tag)).extracting(ConsumerRecord::key).containsExactlyInAnyOrder("D" + a, "D" + b, "D" + c);
    }
}
