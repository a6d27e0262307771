/*
 * Publishes MyMsg objects to Kafka through the injected producer, either without waiting or
 * waiting for the broker's reply, and feeds a store of messages whose send failed. For publish,
 * the producer callback calls onSent, which records a success with the monitor service or stores a
 * failure for resend. startResend empties that store on a pool thread through syncPublish, and
 * each Spring context refresh starts it. Two shutdown hooks stop the producer and the thread pool.
 */
package com.valdanix.mps.service.kafka;

import com.valdanix.mps.ResendMsgService;
import com.valdanix.mps.api.dto.MyMsg;
import com.valdanix.mps.service.IPublishService;
import com.valdanix.util.kafka.IProducer;
import com.valdanix.util.kafka.msg.KafkaMsg;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Service;

@Service
public class PublishServiceImpl implements IPublishService, ApplicationListener<ContextRefreshedEvent> {
    private static final Logger logger = LoggerFactory.getLogger(PublishServiceImpl.class);

    @Autowired
    @Qualifier("mpsProducer")
    private IProducer producer;

    /**
     * Runs each resend pass on a pooled thread, reusing idle threads; destroy shuts it down.
     */
    private final ExecutorService exec = Executors.newCachedThreadPool();

    @Autowired
    private ResendMsgService resendMsgService;

    @Autowired
    private KafkaMonitorService kafkaMonitorService;

    /**
     * Used only by syncPublish, and it only logs: the failure also reaches the caller through the
     * future.
     */
    private Callback defaultCallback = new ExceptionLogCallback();
    
    @PreDestroy
    public void preDestroy() {
    	// Skips the stop when no producer is set; a stop error is logged rather than rethrown, so
    	// shutdown goes on.
    	if(producer == null) {
    		return;
    	}
    	try {
        	producer.stop();
        } catch(Exception e) {
        	logger.error("producer stop error: {}", e.getMessage());
        }
    }

    @Override
    public void publish(MyMsg myMsg) {
    	long time = System.currentTimeMillis();
    	String deviceId = null;
    	String topic = null;
    	try {
    		// Built from the source device type and id, then passed to buildMsg with the topic; a
    		// null myMsg fails here and is logged with topic and deviceId still null.
    		deviceId = myMsg.getSourceDeviceType() + myMsg.getSourceDeviceId();
        	topic = myMsg.getTopic();
    		KafkaMsg kafkaMsg = KafkaMsg.buildMsg(topic, deviceId, myMsg);
    		logger.info("publish - start topic:{} deviceId:{}", topic, deviceId);
    		// Returns at once; onSent runs later from the producer callback, so recording or
    		// resend is decided after publish has returned.
    		producer.send(kafkaMsg, (metadata, exception) -> onSent(myMsg, exception));
    		logger.info("publish - end cost:{} topic:{} deviceId:{}. msg:{}", System.currentTimeMillis() - time, topic, deviceId, kafkaMsg);
    	} catch (Throwable e) {
            logger.error("publish - exception cost:{} topic:{} deviceId:{}. msg:{}", System.currentTimeMillis() - time, topic, deviceId, myMsg, e);
        }
    }
    
    @Override
    public void syncPublish(MyMsg myMsg) throws Exception {
    	long time = System.currentTimeMillis();
    	String deviceId = null;
    	String topic = null;
    	try {
    		deviceId = myMsg.getSourceDeviceType() + myMsg.getSourceDeviceId();
        	topic = myMsg.getTopic();
    		KafkaMsg kafkaMsg = KafkaMsg.buildMsg(topic, deviceId, myMsg);
    		logger.info("syncPublish - start topic:{} deviceId:{}", topic, deviceId);
    		Future<RecordMetadata> future = producer.send(kafkaMsg, defaultCallback);
    		// Blocks for at most 5 seconds; a timeout or a failed send throws into the catch
    		// below.
    		RecordMetadata metadata = future.get(5000L, TimeUnit.MILLISECONDS);
    		logger.info("syncPublish - end cost:{} topic:{} deviceId:{} metadata: {}-{}-{}-{}. msg:{}",
                    System.currentTimeMillis() - time, topic, deviceId, metadata.topic(), metadata.partition(),
                    metadata.offset(), metadata.timestamp(), kafkaMsg);
    		kafkaMonitorService.saveSendMsg(myMsg);
    	} catch (Throwable e) {
            logger.error("syncPublish - exception cost:{} topic:{} deviceId:{}. myMsg:{}", System.currentTimeMillis() - time, topic, deviceId, myMsg, e);
            // Wrapped so that startResend sees every failure as a checked Exception.
            throw new Exception(e);
        }
    }

    /**
     * A message that Kafka took is recorded for countSendMsg; one whose send failed is stored for resend.
     */
    private void onSent(MyMsg myMsg, Exception exception) {
        if (exception == null) {
            kafkaMonitorService.saveSendMsg(myMsg);
        } else {
            logger.error("publish - kafka send msg exception, stored for resend. msg:{}", myMsg, exception);
            resendMsgService.pushResendMsg(myMsg);
        }
    }

    /**
     * Sends the stored messages again, one by one, until none is left or a send fails; that one is stored again.
     */
    @Override
    public void startResend() {
        exec.execute(() -> {
            MyMsg myMsg;
            // A null from popResendMsg means the store is empty, which ends the pass.
            while ((myMsg = resendMsgService.popResendMsg()) != null) {
                try {
                    syncPublish(myMsg);
                } catch (Exception e) {
                    // The failed message goes back into the store and the pass ends, so the
                    // remaining messages wait for the next startResend call.
                    resendMsgService.pushResendMsg(myMsg);
                    return;
                }
            }
        });
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // 系统启动好之后，就开始执行重发。
        logger.info("application start ok, try to resend first");
        startResend();
    }

    @PreDestroy
    public void destroy() {
        logger.info("destroy, try to shutdown threadpool");
        // A resend pass that is already running may finish, but no new task is accepted.
        exec.shutdown();
    }

    static class ExceptionLogCallback implements Callback {
    	
        public void onCompletion(RecordMetadata metadata, Exception exception) {
            if(exception != null) {
                logger.error("syncPublish - kafka send msg exception. metadata:{}", metadata, exception);
            }
        }
    }
}
