package com.valdanix.util.kafka.producer;

import com.alibaba.fastjson.JSON;
import com.valdanix.util.kafka.IProducer;
import com.valdanix.util.kafka.msg.KafkaMsg;

import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Stand-in for the maker's producer: hands on to kafka-clients, sending each value as JSON under its key.
 */
public class SimpleProcuder<T> implements IProducer<T> {
    private final SimpleProducerConfig config;
    private KafkaProducer<String, String> producer;

    public SimpleProcuder(SimpleProducerConfig config) {
        this.config = config;
    }

    @Override
    public void start() {
        producer = new KafkaProducer<>(config, new StringSerializer(), new StringSerializer());
    }

    @Override
    public void stop() {
        producer.close();
    }

    @Override
    public Future<RecordMetadata> send(KafkaMsg<T> msg) {
        return send(msg, null);
    }

    @Override
    public Future<RecordMetadata> send(KafkaMsg<T> msg, Callback callback) {
        return producer.send(new ProducerRecord<>(msg.getTopic(), msg.getKey(), JSON.toJSONString(msg.getValue())), callback);
    }
}
