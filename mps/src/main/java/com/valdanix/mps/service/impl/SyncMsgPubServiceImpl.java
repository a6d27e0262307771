/*
 * Publishes messages on the caller's thread and is active only when mps.sync.enabled is "true". It
 * follows the same routing as the async service: the tag is the business type, the business topic
 * is used if enabled, then one topic per owner of the device. It calls syncPublish instead, and
 * wraps failures in a RuntimeException so that they reach the caller.
 */
package com.valdanix.mps.service.impl;

import com.valdanix.das.msg.IMsg;
import com.valdanix.device.util.bean.BeanUtil;
import com.valdanix.mps.api.dto.MyMsg;
import com.valdanix.mps.cache.DeviceOwnerCache;
import com.valdanix.mps.cache.DeviceOwnerMultiTopicCache;
import com.valdanix.mps.cache.KafkaTopicCache;
import com.valdanix.mps.config.ActiveProfileConfig;
import com.valdanix.mps.config.MsgPubConfig;
import com.valdanix.mps.service.IMsgPubService;
import com.valdanix.mps.service.IPublishService;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service("mps")
@ConditionalOnProperty(value = "mps.sync.enabled", havingValue = "true")
public class SyncMsgPubServiceImpl implements IMsgPubService {

	private static Logger logger = LoggerFactory.getLogger(SyncMsgPubServiceImpl.class);

	@Autowired
	private MsgPubConfig msgPubConfig;		// 配置文件

	@Autowired
	private IPublishService publishService;
	
	@Autowired
	private ActiveProfileConfig activeProfileConfig;
	
	@Autowired
    private DeviceOwnerMultiTopicCache deviceOwnerMultiTopicCache;
	
	@Autowired
	private DeviceOwnerCache deviceOwnerCache;
	
	@Autowired
    private KafkaTopicCache kafkaTopicCache;
	
	@Override
	public void putToQueue(MyMsg msg) {
		logger.debug("putToQueue - msg: {}", msg);
		// A blank tag only logs a warning and returns normally, so the caller sees success for a
		// message that was never sent.
		String businessType = getBusinessType(msg);
		if (StringUtils.isBlank(businessType)) {
			logger.warn("putToQueue - msg has no matched businessType. {}", msg);
			return;
		}
		
		try {
			publish(msg, businessType);
		} catch (Exception e) {
			// Checked exceptions from publishing are wrapped, so the API layer reports them as a
			// failed Result.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void putToQueueBatch(List<MyMsg> msgList) {
		// Processing stops at the first message that throws; the messages before it have already
		// been published.
		for(MyMsg msg : msgList) {
			putToQueue(msg);
		}
	}

	private String getBusinessType(IMsg iMsg) {
		Object tag = iMsg.getTag();
		return tag==null ? null : tag.toString();
	}

	private void publish(IMsg iMsg, String businessType) throws Exception {
		if (msgPubConfig.isSend2Business()) {
			publishByBusinessType(iMsg, businessType);
		}
		
		String deviceId = iMsg.getSourceDeviceType() + iMsg.getSourceDeviceId();		
		List<String> ownerIdList = deviceOwnerCache.get(deviceId);		
        if(CollectionUtils.isNotEmpty(ownerIdList)) {   
        	for (String ownerId : ownerIdList) {
        		// Blank owner ids are filtered inside publishByOwner rather than in this loop.
        		publishByOwner(iMsg, ownerId, businessType);
        	}
        }
	}

	private void publishByBusinessType(IMsg iMsg, String businessType) throws Exception {		
		// 将msg分发到business topic
		MyMsg msg = BeanUtil.copy(iMsg, MyMsg.class);
		msg.setTopic(businessType);
		publishService.syncPublish(msg);
	}

	private void publishByOwner(IMsg iMsg, String ownerId, String businessType) throws Exception {
		// Skips blank entries coming from the owner set in ccs.
		if (StringUtils.isBlank(ownerId)) {
			logger.warn("publishByOwner - ownerId is blank. {}", iMsg);
			return;
		}

		logger.info("publishByOwner - msg: {}", iMsg);
		MyMsg msg = BeanUtil.copy(iMsg, MyMsg.class);
		msg.setOwnerId(ownerId);
		
		// The topic is derived the same way as in the async service: "alarm_u7", or just "u7"
		// under isAli when the owner is not multi-topic. Under isAli the message is dropped if the
		// topic is unknown to KafkaTopicCache.
		String topic = businessType + "_" + ownerId;
		if(activeProfileConfig.isAli()) {
			if(!deviceOwnerMultiTopicCache.isMulti(ownerId))
				topic = ownerId;
			
			if(!kafkaTopicCache.exist(topic)) {
				logger.warn("publishByOwner - [{}] topic is not existed", topic);
				return;
			}
		}

		msg.setTopic(topic);
		publishService.syncPublish(msg);
	}
	
}
