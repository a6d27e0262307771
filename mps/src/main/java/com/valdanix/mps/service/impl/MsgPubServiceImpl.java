/*
 * Publishes messages asynchronously and is active unless mps.sync.enabled is "true". Each message
 * becomes a task on a bounded thread pool built in init, which must run before any putToQueue
 * call. A task takes the message tag as the business type, drops the message if that is blank, and
 * optionally publishes to the business-type topic. It then looks up the device's owners and
 * publishes one copy per owner to a topic derived from the business type and owner id.
 */
package com.valdanix.mps.service.impl;

import com.valdanix.das.msg.IMsg;
import com.valdanix.device.util.bean.BeanUtil;
import com.valdanix.device.util.thread.NamedThreadFactory;
import com.valdanix.mps.api.dto.MyMsg;
import com.valdanix.mps.cache.DeviceOwnerCache;
import com.valdanix.mps.cache.DeviceOwnerMultiTopicCache;
import com.valdanix.mps.cache.KafkaTopicCache;
import com.valdanix.mps.config.ActiveProfileConfig;
import com.valdanix.mps.config.MsgPubConfig;
import com.valdanix.mps.service.IMsgPubService;
import com.valdanix.mps.service.IPublishService;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service("mps")
@ConditionalOnProperty(value = "mps.sync.enabled", havingValue = "false", matchIfMissing = true)
public class MsgPubServiceImpl implements IMsgPubService {

	private static Logger logger = LoggerFactory.getLogger(MsgPubServiceImpl.class);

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
	
	private ExecutorService executor;

	/**
	 * Sizes the pool: with 8 CPUs there are 8 core threads and at most 16.
	 */
	private final int cpuSize = Runtime.getRuntime().availableProcessors();
	
	@PostConstruct
	public void init() {		
		HandlerConfig config = new HandlerConfig();
		config.setQueueSize(msgPubConfig.getQueueSize());
		// Because the queue is bounded, threads beyond the core count are only created once
		// queueSize tasks are waiting. When both the queue and the maximum threads are full, the
		// rejection handler makes the submitting thread wait instead of dropping the task.
		executor = new ThreadPoolExecutor(
                cpuSize, 				// core pool size
				cpuSize * 2, 			// maximum pool size
                120L, 					// keep alive time
                TimeUnit.SECONDS, 		// time unit
                new LinkedBlockingQueue<Runnable>(config.getQueueSize()), 		// queue size 缓存队列size
                new NamedThreadFactory(config.getPoolName()),  			// thread factory
                (r, executor) -> {
                	try {
						// put blocks the thread that called execute until a slot in the queue
						// frees up.
						executor.getQueue().put(r);
					} catch (InterruptedException e) {
						// On interrupt the flag is restored and the caller gets a RejectedExecutionException.
						logger.error("put back to queue error", e);
						Thread.currentThread().interrupt();
						throw new RejectedExecutionException(e);
					} 
                }  // rejection handler: blocks until the queue has room
		);
	}

	@Override
	public void putToQueue(MyMsg msg) {
		logger.debug("putToQueue msg: {}", msg);
		// Returns as soon as the task is queued. Failures inside the task are only logged, so the
		// API caller still gets success.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String businessType = getBusinessType(msg);
					if (StringUtils.isBlank(businessType)) {
						logger.warn("msg has no matched businessType");
						return;
					}
					publish(msg, businessType);
				} catch (Exception e) {
					logger.error(e.toString(), e);
				}
			}
		});
	}

	@Override
	public void putToQueueBatch(List<MyMsg> msgList) {
		// Each message gets its own task, so messages in one batch may be published out of order
		// across pool threads.
		for(IMsg msg : msgList) {
			logger.debug("putToQueueBatch msg: {}", msg);
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						String businessType = getBusinessType(msg);
						if (StringUtils.isBlank(businessType)) {
							logger.warn("msg has no matched businessType");
							return;
						}
						publish(msg, businessType);
					} catch (Exception e) {
						logger.error(e.toString(), e);
					}
				}
			});
		}
	}

	private String getBusinessType(IMsg iMsg) {
		Object tag = iMsg.getTag();
		return tag==null ? null : tag.toString();
	}

	/**
	 * Business-topic publishing comes first. An exception there, or for one owner, stops
	 * publishing of the rest for that message.
	 */
	private void publish(IMsg iMsg, String businessType) throws Exception {
		if (msgPubConfig.isSend2Business()) {
			publishByBusinessType(iMsg, businessType);
		}
		
		// The device key joins the type and id without a separator: type "cam" and id "01" give
		// "cam01".
		String deviceId = iMsg.getSourceDeviceType() + iMsg.getSourceDeviceId();		
		List<String> ownerIdList = deviceOwnerCache.get(deviceId);
        if(CollectionUtils.isNotEmpty(ownerIdList)) {   
        	for (String ownerId : ownerIdList) {
        		if (StringUtils.isBlank(ownerId)) {
        			continue;
        		}
        		publishByOwner(iMsg, ownerId, businessType);
        	}
        }
	}

	private void publishByBusinessType(IMsg iMsg, String businessType) throws Exception {		
		//将msg分发到business topic
		MyMsg msg = BeanUtil.copy(iMsg, MyMsg.class);
		msg.setTopic(businessType);
		publishService.publish(msg);
	}

	private void publishByOwner(IMsg iMsg, String ownerId, String businessType) throws Exception {
		String deviceId = iMsg.getSourceDeviceType() + iMsg.getSourceDeviceId();
		logger.info("publishByOwner - ownerId:{} deviceId:{} msg:{}", ownerId, deviceId, iMsg);
		MyMsg msg = BeanUtil.copy(iMsg, MyMsg.class);
		msg.setOwnerId(ownerId);
		
		// Business type "alarm" and owner "u7" give "alarm_u7". When isAli holds and the owner is
		// not multi-topic, the topic becomes "u7". In that mode the message is dropped with a
		// warning if the topic is missing from KafkaTopicCache. Outside that mode, no existence
		// check is made.
		String topic = businessType + "_" + ownerId;
		if(activeProfileConfig.isAli()) {
			if(!deviceOwnerMultiTopicCache.isMulti(ownerId))
				topic = ownerId;
			
			if(!kafkaTopicCache.exist(topic)) {
				logger.warn("publishByOwner - topic:{} deviceId:{} is not existed.", topic, deviceId);
				return;
			}
		}
		
		msg.setTopic(topic);
		publishService.publish(msg);
	}
	
}
