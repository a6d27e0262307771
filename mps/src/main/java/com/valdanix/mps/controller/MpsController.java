/*
 * Exposes two GET endpoints under device/data/mps, and both answer with a Result wrapper.
 * /msg/resend triggers the publish service's resend. /msg/count counts sent-message records in a
 * time window, with optional topic, device type and device id filters.
 */
package com.valdanix.mps.controller;

import com.valdanix.dto.Result;
import com.valdanix.mps.service.IPublishService;
import com.valdanix.mps.service.kafka.KafkaMonitorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("device/data/mps")
public class MpsController {
    private static Logger LOG = LoggerFactory.getLogger(MpsController.class);
    @Autowired
    private IPublishService publishService;
    @Autowired
    private KafkaMonitorService kafkaMonitorService;

    @RequestMapping(value = "/msg/resend", method = RequestMethod.GET)
    public @ResponseBody Result<?> resendMsg() {
        LOG.info("MpsController, resendMsg...");
        // Success is returned as soon as startResend returns, so the outcome of any resend is not
        // reported to the caller.
        publishService.startResend();
        return Result.newSuccess();
    }

    @RequestMapping(value = "/msg/count", method = RequestMethod.GET)
    public @ResponseBody Result<?> countSendMsg(
            @RequestParam(name = "topic", required = false) String topic,
            @RequestParam(name = "deviceType", required = false) String deviceType,
            @RequestParam(name = "deviceId", required = false) String deviceId,
            @RequestParam(name = "startTime") Long startTime,
            @RequestParam(name = "endTime", required = false) Long endTime) {
        // startTime is the only required parameter, so Spring rejects a request without it before
        // this method runs. A missing endTime leaves the window open-ended.
        Long result = 0L;
        try {
            LOG.info("MpsController, countSendMsg...");
            result = kafkaMonitorService.countSendMsg(topic, deviceType, deviceId, startTime, endTime);
        } catch (Exception e) {
            // Any failure from counting becomes a failure Result carrying the exception message,
            // not an HTTP error.
            return Result.newFaild(e.getMessage());
        }
        return Result.newSuccess(result);
    }
}
