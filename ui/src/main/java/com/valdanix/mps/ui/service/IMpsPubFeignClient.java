/*
 * Declares the MPS publish endpoints as a Feign client. Calls go to the service named by
 * feign.service.mps (default mps) under device/data/mps/pub, and when a call fails
 * MpsFallbackFactory supplies a substitute.
 */
package com.valdanix.mps.ui.service;

import com.valdanix.dto.Result;
import com.valdanix.mps.api.dto.MyMsg;
import com.valdanix.mps.api.service.IMpsApiService;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@FeignClient(name = "${feign.service.mps:mps}", path = "device/data/mps/pub", fallbackFactory = MpsFallbackFactory.class)
public interface IMpsPubFeignClient extends IMpsApiService {
    /**
     * Sends one message as the request body; putToQueueBatch sends the whole list in a single
     * call.
     */
    @RequestMapping("putToQueue")
    Result putToQueue(@RequestBody MyMsg msg);

    @RequestMapping("putToQueueBatch")
    Result putToQueueBatch(@RequestBody List<MyMsg> msgList);
}
