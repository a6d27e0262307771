/*
 * Records one SendMsg per message and counts those records. saveSendMsg copies the topic, source
 * device id and type, and occurrence time from a MyMsg into a SendMsg and saves it. countSendMsg
 * queries the same SendMsg documents through MongoTemplate, matching on those stored fields.
 */
package com.valdanix.mps.service.kafka;

import com.valdanix.mps.api.dto.MyMsg;
import com.valdanix.mps.dao.SendMsgDao;
import com.valdanix.mps.entity.SendMsg;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class KafkaMonitorService {

    @Autowired
    private SendMsgDao sendMsgDao;
    @Autowired
    MongoTemplate mongoTemplate;

    private void saveHasSendMsg(SendMsg sendMsg) {
        sendMsgDao.save(sendMsg);
    }

    public Long countSendMsg(String topic, String deviceType, String deviceId, Long startTime, Long endTime) {
        Query query = new Query();
        // Each filter is added only when its parameter is non-null, so a call with only startTime
        // counts every topic and device.
        if (topic != null) {
            query.addCriteria(Criteria.where("topic").is(topic));
        }
        if (deviceType != null) {
            query.addCriteria(Criteria.where("deviceType").is(deviceType));
        }
        if (deviceId != null) {
            query.addCriteria(Criteria.where("deviceId").is(deviceId));
        }
        // Both bounds go on one Criteria because Spring Data rejects two criteria on the same key
        // in one Query. For example, startTime 1000 and endTime 2000 match msgTime from 1000 to
        // 2000 inclusive.
        Criteria msgTime = Criteria.where("msgTime").gte(startTime);
        if (endTime != null) {
            msgTime.lte(endTime);
        }
        query.addCriteria(msgTime);
        return mongoTemplate.count(query, SendMsg.class);
    }

    public void saveSendMsg(MyMsg msg) {
        SendMsg sendMsg = new SendMsg();
        sendMsg.setTopic(msg.getTopic());
        sendMsg.setDeviceId(msg.getSourceDeviceId());
        sendMsg.setDeviceType(msg.getSourceDeviceType());
        sendMsg.setMsgTime(msg.getOccurTime());
        saveHasSendMsg(sendMsg);
    }
}
