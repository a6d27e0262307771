/*
 * Keeps a store of messages waiting to be resent. pushResendMsg saves a MyMsg's string form in a
 * ResendMsg record. popResendMsg takes one stored record, deletes it and parses it back into a
 * MyMsg, and returns null when the store is empty.
 */
package com.valdanix.mps;

import com.alibaba.fastjson.JSON;
import com.valdanix.mps.api.dto.MyMsg;
import com.valdanix.mps.dao.ResendMsgDao;
import com.valdanix.mps.entity.ResendMsg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ResendMsgService {

    private static final Logger LOG = LoggerFactory.getLogger(ResendMsgService.class);
    @Autowired
    private ResendMsgDao dao;

    @Transactional
    public void pushResendMsg(MyMsg myMsg) {
        ResendMsg resendMsg = new ResendMsg();
        resendMsg.setMsgContent(myMsg.toString());
        LOG.info("ResendMsgService, save msg = {}", resendMsg);
        dao.save(resendMsg);
    }

    @Transactional
    public MyMsg popResendMsg() {
        // An empty Query matches every record, so this takes an arbitrary one with no ordering.
        // Parsing it back works only if MyMsg.toString wrote JSON.
        ResendMsg result = dao.findOne(new Query());
        LOG.info("popResendMsg, result = {}", result);
        if (result == null) {
            return null;
        }
        dao.delete(result);
        return JSON.parseObject(result.getMsgContent(), MyMsg.class);
    }
}
