/*
 * Hands device messages to a thread pool so each one is published off the caller's thread. Each
 * task reads the message tag as its business type and drops the message if the tag is blank. It
 * then resolves the device's owning unit through a shared cache that falls back to the remote
 * device service. Finally it publishes a copy to the business-type topic when that target is
 * enabled in config, and to a per-owner topic when an owner is known.
 */
package com.valdanix.mps.service;

import com.valdanix.common.util.StringUtils;
import com.valdanix.das.msg.IMsg;
import com.valdanix.device.util.bean.BeanUtil;
import com.valdanix.device.util.thread.NamedThreadFactory;
import com.valdanix.dms.ui.IDmsFeignClient;
import com.valdanix.dto.Result;
import com.valdanix.mps.api.dto.MyMsg;
import com.valdanix.mps.cache.DeviceOwnerCache;
import com.valdanix.mps.config.MsgPubConfig;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class MsgPubServiceImpl implements IMsgPubService {

    private static Logger logger = LoggerFactory.getLogger(MsgPubServiceImpl.class);

    // 无归属单位id的占位符
    private static final String NO_OWNER_ID = "1234509876#@!$";

    @Autowired
    private MsgPubConfig msgPubConfig;

    @Autowired
    private IPublishService publishService;

    @Autowired
    private DeviceOwnerCache deviceOwnerCache;

    @Autowired
    private IDmsFeignClient dmsFeignClient;

    /**
     * Caps the pool's work queue, which decides how many pending messages can wait before callers
     * start blocking in the rejection handler.
     */
    @Value("${threadpool.queueSize}")
    private int queueSize;
    private ExecutorService executor;

    // CPU Size
    private final int cpuSize = Runtime.getRuntime().availableProcessors();

    /**
     * Builds the pool after injection, so queueSize is already set; putToQueue fails if called
     * before this runs. With 4 CPUs there are 4 core threads, and up to 8 only while the queue is
     * full; idle extra threads end after 120 seconds.
     */
    @PostConstruct
    public void init() {
        HandlerConfig config = new HandlerConfig();
        config.setQueueSize(queueSize);

        // 队列满时阻塞地放回队列
        executor =
            new ThreadPoolExecutor(cpuSize, cpuSize * 2, 120L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(config.getQueueSize()), new NamedThreadFactory(config.getPoolName()),
                (r, executor) -> {
                    try {
                        // Rejection handler: a full queue blocks the caller until a slot frees, so
                        // messages are not dropped. If the wait is interrupted, the interrupt flag is
                        // restored and the caller gets a RejectedExecutionException.
                        executor.getQueue().put(r);
                    } catch (InterruptedException e) {
                        logger.error("put back to queue error", e);
                        Thread.currentThread().interrupt();
                        throw new RejectedExecutionException(e);
                    }
                });
    }

    @Override
    public void putToQueue(MyMsg msg) {
        logger.info("putToQueue msg: {}", msg);
        // The message is only queued here, so the call returns before it is published. Errors
        // inside the task are logged and never reach the caller.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.info("thread[{}] msg: {}", Thread.currentThread().getName(), msg);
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
        // Each message becomes its own task, so the loop can block partway through when the queue
        // fills. With several threads, messages may be published in a different order than the
        // list.
        for (IMsg msg : msgList) {
            logger.info("putToQueueBatch msg: {}", msg);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        logger.info("thread[{}] msg: {}", Thread.currentThread().getName(), msg);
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

    /**
     * 获取业务类型 即消息的tag字段
     */
    private String getBusinessType(IMsg iMsg) {
        // A null tag yields null, which the task treats as blank, so the message is dropped with a
        // warning.
        Object tag = iMsg.getTag();
        return tag == null ? null : tag.toString();
    }

    /**
     * Any exception, including a failed copy or remote call, goes up to the task's catch, where it
     * is logged and the message is lost.
     */
    private void publish(IMsg iMsg, String businessType) throws Exception {
        // The cache key and remote lookup key is the type and id joined with no separator, for
        // example "CAM" and "07" give "CAM07".
        String deviceId = iMsg.getSourceDeviceType() + iMsg.getSourceDeviceId();
        String ownerId = deviceOwnerCache.get(deviceId);
        // 先判断缓存中是否无此设备的归属单位
        if (ownerId != null && NO_OWNER_ID.equals(ownerId)) {
            ownerId = null;
        }
        // 如果缓存中没有此设备的归属单位，则从web服务中取
        else if (StringUtils.isNullOrEmpty(ownerId)) {
            // Reached on a cache miss or an empty cached value. A thrown exception here skips
            // publishing entirely.
            Result<String> r = dmsFeignClient.getOwnerIdByDeviceId(deviceId);
            // On a non-zero return code nothing is cached and ownerId stays null or empty. The
            // next message for this device calls the service again, and this message goes only to
            // the business topic.
            if (r.getRc() == 0) {
                ownerId = r.getRet();
                // 若还是没有归属单位，说明此设备没有归属单位，既往缓存中放入标志，避免重复再取
                if (StringUtils.isNullOrEmpty(ownerId)) {
                    deviceOwnerCache.put(deviceId, NO_OWNER_ID);
                    ownerId = null;
                }
                // 从web服务取到了，就放入缓存
                else {
                    deviceOwnerCache.put(deviceId, ownerId);
                }
            }
        }

        // 按业务类型发布
        if (msgPubConfig.isSend2Business()) {
            // ownerId may be null here, so business subscribers can get messages with no owner
            // set.
            publishByBusinessType(iMsg, ownerId, businessType);
        }
        // 按单位发布
        // The owner topic always gets the message, so with the business target enabled it is
        // published twice: once to the business-type topic and once to the owner topic.
        publishByOwner(iMsg, ownerId, businessType);
    }

    /**
     * Publishes a copy rather than the incoming message, so setting owner and topic never changes
     * the caller's object.
     */
    private void publishByBusinessType(IMsg iMsg, String ownerId, String businessType) throws Exception {
        logger.info("publishByBusinessType msg: {}", iMsg);
        MyMsg msg = null;
        try {
            msg = BeanUtil.copy(iMsg, MyMsg.class);
        } catch (Exception e) {
            logger.error("put to publish queue error:{}", e.getMessage());
            throw e;
        }
        msg.setOwnerId(ownerId);
        msg.setTopic(businessType);
        publishService.publish(msg);
    }

    private void publishByOwner(IMsg iMsg, String ownerId, String businessType) throws Exception {
        logger.info("publishByOwner msg: {}", iMsg);

        // The id is rebuilt the same way as in publish, only for the warning text.
        String deviceId = iMsg.getSourceDeviceType() + iMsg.getSourceDeviceId();
        // 按归属单位发布 如果归属单位字段为空，则打印警告日志，不再发往此topic
        if (StringUtils.isBlank(ownerId)) {
            logger.warn("no owner for device [{}]", deviceId);
            return;
        }

        MyMsg msg = null;
        try {
            msg = BeanUtil.copy(iMsg, MyMsg.class);
        } catch (Exception e) {
            logger.error("put to publish queue error:{}", e.getMessage());
            throw e;
        }
        msg.setOwnerId(ownerId);
        // For business type "alarm" and owner "U12" the topic becomes "alarm_U12".
        String topic = businessType + "_" + ownerId;
        msg.setTopic(topic);
        publishService.publish(msg);
    }
}
