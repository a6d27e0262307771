/*
 * Runnable example that also serves as a test fixture. It starts a non-web Spring context that
 * scans com.valdanix.mps.ui, takes the IMpsPubFeignClient bean and calls both publish operations,
 * printing each Result. msg is public so that MpsFeignClientTest sends the same messages.
 */
package com.valdanix.mps.ui.example;

import com.valdanix.mps.api.dto.MyMsg;
import com.valdanix.mps.ui.service.IMpsPubFeignClient;

import java.util.Arrays;
import java.util.Collections;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Example consumer of the client library: "mps" points at a running MPS (application.properties beside it);
 * sends one message and a batch of two and prints each Result.
 */
@SpringBootApplication(scanBasePackages = "com.valdanix.mps.ui")
public class MpsClientExample {

    public static void main(String[] args) {
        // try-with-resources closes the context, which stops the client's beans before main ends.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(MpsClientExample.class)
                .web(WebApplicationType.NONE).run(args)) {
            IMpsPubFeignClient client = context.getBean(IMpsPubFeignClient.class);
            System.out.println("putToQueue: " + client.putToQueue(msg("1")));
            System.out.println("putToQueueBatch: " + client.putToQueueBatch(Arrays.asList(msg("2"), msg("3"))));
        }
    }

    public static MyMsg msg(String deviceId) {
        MyMsg msg = new MyMsg();
        // Every message uses tag feign and device type F, so device 1 is keyed F1 in Kafka, as
        // MpsFeignClientTest checks.
        msg.setTag("feign");
        msg.setSourceDeviceType("F");
        msg.setSourceDeviceId(deviceId);
        msg.setOccurTime(System.currentTimeMillis());
        msg.setParams(Collections.singletonMap("value", deviceId));
        return msg;
    }
}
