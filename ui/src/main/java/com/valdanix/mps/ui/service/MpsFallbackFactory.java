/*
 * Gives Feign a substitute client when an MPS publish call fails. create logs the cause, then
 * returns a client whose methods answer with the shared failure Result instead of reaching the
 * service.
 */
package com.valdanix.mps.ui.service;

import com.valdanix.dto.Result;
import com.valdanix.mps.api.dto.MyMsg;

import java.util.List;

import org.springframework.cloud.openfeign.FallbackFactory;
import org.springframework.stereotype.Component;

@Component
public class MpsFallbackFactory extends AbstractFallbackFactory implements FallbackFactory<IMpsPubFeignClient> {
    @Override
    public IMpsPubFeignClient create(Throwable cause) {
        logger.error("create error " + cause.getMessage(), cause);
        // Both methods capture the same cause, so every call on this instance reports the error it
        // was created for.
        return new IMpsPubFeignClient() {
            @Override
            public Result putToQueue(MyMsg msg) {
                return MpsFallbackFactory.this.getDefaultResult(cause);
            }

            @Override
            public Result putToQueueBatch(List<MyMsg> msgList) {
                return MpsFallbackFactory.this.getDefaultResult(cause);
            }
        };
    }
}
