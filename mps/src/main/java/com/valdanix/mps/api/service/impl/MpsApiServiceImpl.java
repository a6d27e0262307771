/*
 * Exposes message publishing as an API that turns each IMsgPubService call into a Result: success
 * when the call returns, and a failure carrying the exception message when it throws. Which
 * IMsgPubService is injected depends on mps.sync.enabled, because the async and sync
 * implementations both register under the bean name "mps" with opposite conditions.
 */
package com.valdanix.mps.api.service.impl;

import com.valdanix.dto.Result;
import com.valdanix.mps.api.dto.MyMsg;
import com.valdanix.mps.api.service.IMpsApiService;
import com.valdanix.mps.service.IMsgPubService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MpsApiServiceImpl implements IMpsApiService {
    private static final Logger LOGGER = LoggerFactory.getLogger(MpsApiServiceImpl.class);

    @Autowired
    private IMsgPubService service;

    @Override
    public Result putToQueue(MyMsg msg) {
        try {
            // With the async implementation this call can block while the pool queue is full, and
            // an interrupt during that wait comes back as a failed Result.
            service.putToQueue(msg);
            return Result.newSuccess();
        } catch (Exception e) {
            LOGGER.error("putToQueue - exception", e);
            // With the async service, only enqueue errors reach here; publish failures happen
            // later on pool threads; Kafka send failures are stored for resend.
            return Result.newFaild(e.getMessage());
        }
    }

    @Override
    public Result putToQueueBatch(List<MyMsg> msgList) {
        try {
            service.putToQueueBatch(msgList);
            return Result.newSuccess();
        } catch (Exception e) {
            // A failure marks the whole batch as failed, even though the messages before the
            // failing one were already queued or published. A null list also ends up here, as a
            // NullPointerException.
            LOGGER.error("putToQueueBatch - exception", e);
            return Result.newFaild(e.getMessage());
        }
    }

}
