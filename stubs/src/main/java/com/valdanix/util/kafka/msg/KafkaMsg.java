package com.valdanix.util.kafka.msg;

/**
 * Stand-in for the maker's Kafka message: a value for a topic, under a key.
 */
public class KafkaMsg<T> {
    private final String topic;
    private final String key;
    private final T value;

    private KafkaMsg(String topic, String key, T value) {
        this.topic = topic;
        this.key = key;
        this.value = value;
    }

    public static <T> KafkaMsg<T> buildMsg(String topic, String key, T value) {
        return new KafkaMsg<>(topic, key, value);
    }

    public String getTopic() {
        return topic;
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "KafkaMsg{topic=" + topic + ", key=" + key + ", value=" + value + "}";
    }
}
