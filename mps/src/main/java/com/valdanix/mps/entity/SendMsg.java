/*
 * Mongo document for one sent message, holding its topic, device type and id, and its time as a
 * Long. It has setters only, so its fields are written here and read back through mapping, not
 * through getters.
 */
package com.valdanix.mps.entity;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The record of one message that Kafka took, as KafkaMonitorService counts it.
 */
@Document
public class SendMsg {

    @Id
    private String id;

    private String topic;

    private String deviceType;

    private String deviceId;

    private Long msgTime;

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMsgTime(Long msgTime) {
        this.msgTime = msgTime;
    }
}
