/*
 * Exposes two POST endpoints under device/data/mps/pub that accept one message or a list of
 * messages as a JSON body. Each endpoint logs its input as JSON at debug level, hands it unchanged
 * to the injected IMpsApiService and returns that service's Result directly.
 */
package com.valdanix.mps.controller;

import com.alibaba.fastjson.JSON;
import com.valdanix.dto.Result;
import com.valdanix.mps.api.dto.MyMsg;
import com.valdanix.mps.api.service.IMpsApiService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("device/data/mps/pub")
public class MpsPubController 
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MpsPubController.class);
    @Autowired
    private IMpsApiService apiService;
    
    @PostMapping("putToQueue")
    public Result putToQueue(@RequestBody MyMsg deviceMsg)
    {
        // JSON.toJSONString runs even when debug logging is off, because the argument is built
        // before the logger checks the level.
        LOGGER.debug("putToQueue deviceMsg[{}]", JSON.toJSONString(deviceMsg));
        return apiService.putToQueue(deviceMsg);
    }

    @PostMapping("putToQueueBatch")
    public Result putToQueueBatch(@RequestBody List<MyMsg> deviceMsgList)
    {
        LOGGER.debug("putToQueueBatch deviceMsgList[{}]", JSON.toJSONString(deviceMsgList));
        return apiService.putToQueueBatch(deviceMsgList);
    }
}
