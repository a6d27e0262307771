/*
 * Sends MyMsg records to Kafka through one static producer, using each record's topic as the Kafka
 * topic. postConstruct builds and starts the producer from the configured broker list, and
 * preDestroy stops it. Once the Spring context has refreshed, the class calls startResend, the
 * same entry point the resend endpoint uses.
 */
package com.valdanix.mps.service.kafka;

import com.valdanix.mps.MyMsg;
import com.valdanix.mps.ResendMsgService;
import com.valdanix.mps.service.IPublishService;
import com.valdanix.util.kafka.IProducer;
import com.valdanix.util.kafka.msg.KafkaMsg;
import com.valdanix.util.kafka.producer.IProducerConfig;
import com.valdanix.util.kafka.producer.SimpleProcuder;
import com.valdanix.util.kafka.producer.SimpleProducerConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Service;

@Service(PublishServiceImpl.BEAN_NAME)
public class PublishServiceImpl implements IPublishService, ApplicationListener<ContextRefreshedEvent> {
    public static final String BEAN_NAME = "PublishServiceImpl";
    private static final Logger logger = LoggerFactory.getLogger(PublishServiceImpl.class);
    
    private AtomicBoolean isKafkaErr = new AtomicBoolean(false);
    
    private final ExecutorService exec = Executors.newCachedThreadPool();
    @Autowired
    private KafkaConfig kafkaConfig;
    
    @Autowired
    private ResendMsgService resendMsgService;
    
    @Autowired
    private KafkaMonitorService kafkaMonitorService;
    
    /**
     * The field is static, so all instances share one producer, and postConstruct creates it only
     * if none exists yet.
     */
    @SuppressWarnings("rawtypes")
    private static IProducer producer;
    
    @PostConstruct
    public void postConstruct() {
        if (producer == null) {
            IProducerConfig config = new SimpleProducerConfig(kafkaConfig.getBrokerList(), "MPS");
            // With retries and at most one in-flight request per connection, a retried send cannot
            // be overtaken by a later one, which keeps per-partition order.
            config.put("retries", 3);
            config.put("max.in.flight.requests.per.connection", 1);
            producer = new SimpleProcuder(config);
            try {
				producer.start();
			} catch (Exception e) {
				// A start failure is only logged and not rethrown, so bean startup continues.
				logger.error("producer start error: {}", e.getMessage());
			}
        }
    }
    
    @PreDestroy
    public void preDestroy() {
        if (producer != null) {
            try {
				producer.stop();
			} catch (Exception e) {
				logger.error("producer stop error: {}", e.getMessage());
			}
        }
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public void publish(MyMsg myMsg) throws Exception {
        // Every failure is logged and rethrown wrapped in an Exception, so syncPutToQueue's caller
        // sees it; failures are not stored for resend.
        try {
            // deviceId is built only for the log line below.
            String deviceId = myMsg.getSourceDeviceType() + myMsg.getSourceDeviceId();
            // The record's own topic is used as the Kafka topic, so callers must set it first, as
            // MsgPubServiceImpl does.
            KafkaMsg<MyMsg> kafkaMsg = KafkaMsg.buildMsg(myMsg.getTopic(), myMsg);
            producer.send(kafkaMsg);
            logger.info("publish result: deviceId[{}] msg{}", deviceId, kafkaMsg);
        } catch (Throwable e) {
            logger.error("publish msg{}, error:{}", myMsg, e.getMessage());
            throw new Exception(e);
        }
    }
    
    @Override
    public void startResend() {
    	
    }

    /**
     * ContextRefreshedEvent is published after each context refresh, so startResend can run more
     * than once if the context is refreshed again.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // 系统启动好之后，就开始执行重发。
        logger.info("application start ok, try to resend first");
        startResend();
    }

    @PreDestroy
    public void destroy() {
        logger.info("destroy, try to shutdown threadpool");
        exec.shutdown();
    }
}
