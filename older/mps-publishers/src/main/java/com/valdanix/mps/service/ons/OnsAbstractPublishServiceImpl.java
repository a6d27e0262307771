/*
 * Decouples callers from the message broker: publish only enqueues into a bounded in-memory queue,
 * and run, on whatever thread calls it, drains that queue and sends each message synchronously.
 * The producer is created once in init after injection, so run must not start before init
 * completes. Subclasses supply the factory and turn each message into the outgoing broker message.
 */
package com.valdanix.mps.service.ons;

import com.valdanix.das.msg.IMsg;
import com.valdanix.mps.service.IPublishService;
import com.valdanix.util.rocketmq.IFactory;
import com.valdanix.util.rocketmq.IProducer;
import com.valdanix.util.rocketmq.IProducerConfig;
import com.valdanix.util.rocketmq.msg.RocketMsg;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class OnsAbstractPublishServiceImpl implements IPublishService {
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private OnsConfig onsConfig;
    private IProducer producer;

    private static final int QUEUE_SIZE = 1024 * 1024;

    private BlockingQueue<IMsg> queue = new ArrayBlockingQueue<>(QUEUE_SIZE);

    @PostConstruct
    public void init() {
        IFactory factory = getFactory();
        // The anonymous config reads the producer id from onsConfig only when the factory asks for
        // it.
        producer = factory.createProducer(new IProducerConfig() {
            public String getProducerId() {
                return onsConfig.getProducerId();
            }
        });
        logger.info("init completed");
    }

    protected abstract IFactory getFactory();

    @Override
    public void publish(IMsg iMsg, String topic) {
        logger.info("receive msg: {}", iMsg);
        try {
            // Blocks the caller while the queue holds 1024*1024 pending messages; if interrupted,
            // the flag is restored and the caller gets the failure.
            queue.put(iMsg);
        } catch (InterruptedException e) {
            logger.error("put to publish queue error:{}", e.getMessage());
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void run() {
        // Only an interrupt ends the loop; any other failure is logged and that message is
        // dropped, not requeued.
        while (true) {
            try {
                // The timed poll lets an interrupt be noticed when the queue is empty; an empty
                // poll adds a further 100 ms pause.
                IMsg iMsg = queue.poll(3, TimeUnit.SECONDS);
                if (null == iMsg) {
                    Thread.sleep(100);
                    continue;
                }
                // String.valueOf turns a null tag into the text "null" instead
                // of throwing, so the message still gets sent.
                String tag = String.valueOf(iMsg.getTag());
                // Plain concatenation, e.g. type "A" and id "7" give key "A7"; null parts become
                // "null".
                String key = iMsg.getSourceDeviceType() + iMsg.getSourceDeviceId();

                RocketMsg rocketMsg = getRocketMsg(iMsg, onsConfig.getTopic(), tag, key);

                // Blocks until the send returns, so messages leave one at a time in queue order.
                producer.syncSend(rocketMsg);

                logger.info("publish end: key[{}] tag[{}]", key, tag);
            } catch (InterruptedException e) {
                // Interrupted while polling or sleeping: the worker stops.
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable e) {
                logger.error("run error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Subclass hook that builds the broker message from the computed topic, tag and key.
     */
    protected abstract RocketMsg getRocketMsg(IMsg iMsg, String topic, String tag, String key);
}
