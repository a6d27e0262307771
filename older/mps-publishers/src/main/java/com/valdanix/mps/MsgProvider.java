/*
 * Buffers incoming messages in a bounded static queue and hands them, on one background thread, to
 * publish-service workers. putToQueue is the producer side. init starts the MsgSender consumer,
 * then takes PUBLISH_SERVICE_NUMBER publish services from the bean factory and starts each on its
 * own thread. For each message, the consumer reads the tag as the business type and looks up the
 * device owner through the config. Depending on two config flags, it publishes to the
 * business-type topic, the business-type-plus-owner topic, or both. dispose interrupts the
 * consumer thread.
 */
package com.valdanix.mps;

import com.valdanix.common.util.StringUtils;
import com.valdanix.das.msg.IMsg;
import com.valdanix.device.data.util.Utils;
import com.valdanix.mps.config.MsgPubConfig;
import com.valdanix.mps.service.IMsgPubService;
import com.valdanix.mps.service.IPublishService;
import com.valdanix.mps.util.MyThreadFactory;
import com.valdanix.mps.util.NameUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(MsgProvider.BEAN_NAME)
public class MsgProvider implements IMsgPubService, BeanFactoryAware {

    public static final String BEAN_NAME = "mps";
    
    private static Logger logger = LoggerFactory.getLogger(MsgProvider.class);
    
    private static final int QUEUE_SIZE = 100000;
    /**
     * Static, so it is shared by every instance of this class and holds at most QUEUE_SIZE
     * messages.
     */
    private static BlockingQueue<IMsg> queue = new ArrayBlockingQueue<IMsg>(QUEUE_SIZE);
    
    /**
     * A single thread runs only MsgSender, so messages are processed one at a time in queue order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    
    private List<IPublishService> publishServiceList = new ArrayList<IPublishService>();
    
    private BeanFactory beanFactory;
    
    /**
     * Used as the modulus passed to calcSeed and as the upper bound checked in getPublishService,
     * so changing it changes both.
     */
    private static final int PUBLISH_SERVICE_NUMBER = 2;
    
    @Autowired
    private MsgPubConfig msgPubConfig;
    
    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        this.beanFactory = beanFactory;
    }
    
    @PostConstruct
    public void init() {
        executor.execute(new MsgSender());
        
        String publishServiceBeanName = "PublishServiceImpl";
        IPublishService publishService = null;
        MyThreadFactory threadFactory = new MyThreadFactory("PubServ");
        for(int i=0; i<PUBLISH_SERVICE_NUMBER; i++) {
            // The list index of each service is what getPublishService later selects by seed. If
            // this bean is a singleton, both entries refer to the same instance.
            publishService = (IPublishService) beanFactory.getBean(publishServiceBeanName);
            publishServiceList.add(publishService);
            
            // Each publish service is a Runnable and gets its own thread, separate from the
            // consumer executor.
            threadFactory.newThread(publishService).start();
        }
        
        logger.info("initPublishService [{}] threads of publish service[{}] ", PUBLISH_SERVICE_NUMBER, publishServiceBeanName);
    }
    
    @Override
    @PreDestroy
    public void dispose() {
        executor.shutdownNow();
    }
    
    @Override
    public void putToQueue(IMsg iMsg) {
        logger.info("received msg: {}", iMsg);
        try {
            // add never blocks the caller. When the queue is full it throws IllegalStateException,
            // which is caught below, so the message is dropped with only an error log.
            queue.add(iMsg);
        } catch (Exception e) {
            logger.error("put to msg queue error:{}", e.getMessage());
        }
    }

    
    /**
     * A non-static inner class, so it reads msgPubConfig and publishServiceList of the enclosing
     * instance. Its logger uses the outer class name.
     */
    private class MsgSender implements Runnable {
        private Logger logger = LoggerFactory.getLogger(MsgProvider.class);
        
        @Override
        public void run() {
            while(true) {
                try {
                    // Waits up to 3 seconds. A null result means a timeout, and the loop then
                    // sleeps 100 ms before polling again. An interrupt during the poll or the
                    // sleep ends the loop.
                    IMsg iMsg = queue.poll(3, TimeUnit.SECONDS);
                    if (iMsg == null) {
                        Thread.sleep(100);
                        continue;
                    }
                    process(iMsg);
                } catch (InterruptedException e) {
                    // dispose interrupts the wait: the consumer stops.
                    return;
                } catch (Exception e) {
                    // Any other failure is logged and the loop goes on, so one bad message does
                    // not stop the consumer.
                    logger.error("run error: " + e.getMessage(), e);
                }
            }
        }

        private void process(IMsg iMsg) {
            logger.info("process msg: {}", iMsg);
            String businessType = getBusinessType(iMsg);
            // A message whose tag is null or blank is dropped with a warning.
            if (StringUtils.isBlank(businessType)) {
                logger.warn("msg has no matched businessType");
                return;
            }
            
            try {
                publish(iMsg, businessType);
            } catch (Exception e) {
                logger.error(e.toString(), e);
            } 
            
        }

        private String getBusinessType(IMsg iMsg) {
            Object tag = iMsg.getTag();
            return tag==null ? null : tag.toString();
        }

        private void publish(IMsg iMsg, String businessType) {
            // Type and id are joined with no separator, e.g. type "T" and id "42" give "T42". This
            // key is used both for the owner lookup and for choosing the service.
            String deviceId = iMsg.getSourceDeviceType() + iMsg.getSourceDeviceId();
            String ownerId = msgPubConfig.getDms().getOwnerIdByDeviceId(deviceId);
            
            // The flags are independent: both true gives two publications, and both false
            // publishes nothing.
            if (msgPubConfig.isSend2Business()) {
                publishByBusinessType(iMsg, ownerId, businessType);
            }
            
            if (msgPubConfig.isSend2Owner()) {
                publishByOwner(iMsg, ownerId, businessType);
            }
            
        }
        
        private void publishByBusinessType(IMsg iMsg, String ownerId, String businessType) {
            logger.info("publishByBusinessType msg: {}", iMsg);
            String deviceId = iMsg.getSourceDeviceType() + iMsg.getSourceDeviceId();
            MyMsg msg = null;
            try {
                msg = (MyMsg) Utils.copy(iMsg, MyMsg.class);
            } catch (Exception e) {
                logger.error("put to publish queue error:{}", e.getMessage());
                // A failed conversion skips only this publication; publish still goes on to
                // publishByOwner.
                return;
            }
            // ownerId may be null here; unlike publishByOwner, this path publishes without
            // requiring an owner.
            msg.setOwnerId(ownerId);
            msg.setTopic(businessType);
            
            IPublishService publishService = getPublishService(deviceId);
            if (publishService == null) {
                logger.error("no matched publish service for deviceId[{}]", deviceId);
                return;
            }
            
            publishService.publish(msg);
        }
        
        private void publishByOwner(IMsg iMsg, String ownerId, String businessType) {
            logger.info("publishByOwner msg: {}", iMsg);
            String deviceId = iMsg.getSourceDeviceType() + iMsg.getSourceDeviceId();
            // With no owner there is no owner topic to publish to.
            if (StringUtils.isBlank(ownerId)) {
                logger.warn("no owner for device [{}]", deviceId);
                return;
            }
            
            MyMsg msg = null;
            try {
                msg = (MyMsg) Utils.copy(iMsg, MyMsg.class);
            } catch (Exception e) {
                logger.error("put to publish queue error:{}", e.getMessage());
                return;
            }
            msg.setOwnerId(ownerId);
            // E.g. business type "alarm" and owner "u7" give topic "alarm_u7".
            String topic = businessType+"_"+ownerId;
            msg.setTopic(topic);
            
            IPublishService publishService = getPublishService(deviceId);
            if (publishService == null) {
                logger.error("no matched publish service for deviceId[{}]", deviceId);
                return;
            }
            
            publishService.publish(msg);
        }

        // picks the publish service for a device by a seed derived from its id
        private IPublishService getPublishService(String deviceId) {
            int seed = NameUtil.calcSeed(deviceId, PUBLISH_SERVICE_NUMBER);
            // Seeds outside 0 to PUBLISH_SERVICE_NUMBER-1 are rejected. The null return makes both
            // callers log and skip the publication.
            if (seed<0 || seed>=PUBLISH_SERVICE_NUMBER) {
                logger.error("seed is not valid: deviceId[{}] seed[{}]", deviceId, seed);
                return null;
            }
            return publishServiceList.get(seed);
        }
        
    }

}
