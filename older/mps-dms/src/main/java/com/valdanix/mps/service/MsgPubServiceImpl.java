/*
 * Routes incoming IMsg messages to publication. Each message's tag becomes its business type, and
 * the device's owner id is resolved through DeviceOwnerCache, with a DMS lookup on a miss. The
 * message is then published as a MyMsg to the business topic, the owner topic, or both, as
 * MsgPubConfig allows. putToQueue and putToQueueBatch hand this work to a fixed thread pool of
 * twice the processor count and only log failures. syncPutToQueue runs it on the caller's thread.
 */
package com.valdanix.mps.service;

import com.valdanix.common.util.StringUtils;
import com.valdanix.das.msg.IMsg;
import com.valdanix.device.data.util.Utils;
import com.valdanix.mps.MyMsg;
import com.valdanix.mps.cache.DeviceOwnerCache;
import com.valdanix.mps.config.MsgPubConfig;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(MsgPubServiceImpl.BEAN_NAME)
public class MsgPubServiceImpl implements IMsgPubService {
	public static final String BEAN_NAME = "mps";

	private static Logger logger = LoggerFactory.getLogger(MsgPubServiceImpl.class);

	// 线程池
	private ExecutorService executor = Executors
			.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);

	// 缓存中标记设备没有租户id的值
	private static final String NO_OWNER_ID = "1234509876#@!$";

	@Autowired
	private MsgPubConfig msgPubConfig;

	@Autowired
	private IPublishService publishService;

	@Autowired
	private DeviceOwnerCache deviceOwnerCache;

	@Override
	public void putToQueue(final IMsg msg) {
		logger.info("putToQueue msg: {}", msg);
		// The task runs later on a pool thread, so this returns at once and any error is only
		// logged, never reaching the caller.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					logger.info("thread[{}] msg: {}", Thread.currentThread().getName(), msg);

					// 根据msg.tag得到对应topic
					String businessType = getBusinessType(msg);
					if (StringUtils.isBlank(businessType)) {
						logger.warn("msg has no matched businessType");
						return;
					}

					// 发送
					publish(msg, businessType);

				} catch (Exception e) {
					logger.error(e.toString(), e);
				}
			}
		});
	}

	/* 批量发送 */
	@Override
	public void putToQueueBatch(final List<IMsg> msgs) {
		// Each message becomes its own task, so messages in one batch may be published in any
		// order and one failure does not stop the others.
		for (final IMsg msg : msgs) {
			logger.info("putToQueue msg: {}", msg);

			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						logger.info("thread[{}] msg: {}", Thread.currentThread().getName(), msg);

						// 根据msg.tag得到对应topic
						String businessType = getBusinessType(msg);
						if (StringUtils.isBlank(businessType)) {
							logger.warn("msg has no matched businessType");
							return;
						}
						// 发送
						publish(msg, businessType);

					} catch (Exception e) {
						logger.error(e.toString(), e);
					}
				}
			});
		}
	}



	@Override
	public void syncPutToQueue(final IMsg msg) throws Exception {
		logger.info("putToQueue msg: {}", msg);
		try {
			logger.info("thread[{}] msg: {}", Thread.currentThread().getName(), msg);

			// 根据msg.tag得到对应topic
			String businessType = getBusinessType(msg);
			// A message without a tag is dropped with a warning, as in the queued variants.
			if (StringUtils.isBlank(businessType)) {
				logger.warn("msg has no matched businessType");
				return;
			}
			// 发送
			publish(msg, businessType);

		} catch (Exception e) {
			logger.error(e.toString(), e);
			throw e;
		}
	}

	/**
	 * shutdown lets already queued tasks finish, but any later putToQueue or putToQueueBatch call
	 * fails with a RejectedExecutionException.
	 */
	@PreDestroy
	public void destroy() {
		executor.shutdown();
	}

	/**
	 * A null tag yields null, which the callers treat as blank, so the message is dropped.
	 */
	private String getBusinessType(IMsg msg) {
		Object tag = msg.getTag();
		return (tag == null ? null : tag.toString());
	}

	private void publish(IMsg msg, String businessType) throws Exception {
		// The cache and DMS key is device type followed by device id with no separator. For
		// example, type "GPS" and id "17" give "GPS17".
		String deviceId = msg.getSourceDeviceType() + msg.getSourceDeviceId();

		// 去缓存中查询是否拥有此设备的租户id
		String ownerId = deviceOwnerCache.get(deviceId);

		// There are three cases. The sentinel means an earlier DMS lookup found no owner, so DMS
		// is not asked again. A null or empty entry means the device is not cached yet, so DMS is
		// queried. Anything else is a cached owner id used as it is.
		if (ownerId != null && NO_OWNER_ID.equals(ownerId)) {
			// 没有此设备对应的租户id，如果上次查询得到没有，此次也会得到这个NO_OWNER_ID值
			ownerId = null;
		} else if (StringUtils.isNullOrEmpty(ownerId)) {
			// 缓存中不包含此设备
			// 从dms中查询
			ownerId = msgPubConfig.getDms().getOwnerIdByDeviceId(deviceId);
			// Caching the sentinel keeps devices without an owner from causing a DMS query on
			// every message.
			if (StringUtils.isNullOrEmpty(ownerId)) {
				deviceOwnerCache.put(deviceId, NO_OWNER_ID);
				ownerId = null;
			} else {
				// 放入缓存
				deviceOwnerCache.put(deviceId, ownerId);
			}
		}

		// send to business-topic
		if (msgPubConfig.isSend2Business()) {
			// Business-topic publishing runs even when no owner was found, and then the record
			// carries a null ownerId.
			publishByBusinessType(msg, ownerId, businessType);
		}

		// send to owner-baseDevice
		if (msgPubConfig.isSend2Owner()) {
			// The two flags are independent, so a message can go to both topics, one or none. A
			// failure in the business publish throws before the owner publish is tried.
			publishByOwner(msg, ownerId, businessType);
		}

	}

	private void publishByBusinessType(IMsg msg, String ownerId, String businessType) throws Exception {
		logger.info("publishByBusinessType msg: {}", msg);
		MyMsg record = null;
		try {
			record = (MyMsg) Utils.copy(msg, MyMsg.class);
		} catch (Exception e) {
			logger.error("put to publish queue error:{}", e.getMessage());
			throw e;
		}
		record.setOwnerId(ownerId);

		record.setTopic(businessType);
		publishService.publish(record);
	}

	private void publishByOwner(IMsg msg, String ownerId, String businessType) throws Exception {
		logger.info("publishByOwner msg: {}", msg);
		String deviceId = msg.getSourceDeviceType() + msg.getSourceDeviceId();

		if (StringUtils.isBlank(ownerId)) {
			logger.warn("no owner for device [{}]", deviceId);
			return;
		}

		MyMsg record = null;
		try {
			record = (MyMsg) Utils.copy(msg, MyMsg.class);
		} catch (Exception e) {
			logger.error("put to publish queue error:{}", e.getMessage());
			throw e;
		}
		record.setOwnerId(ownerId);

		// Owner topics join the business type and owner id with an underscore. For example,
		// "alarm" and "t42" give "alarm_t42".
		String topic = businessType + "_" + ownerId;
		record.setTopic(topic);
		publishService.publish(record);
	}

}
