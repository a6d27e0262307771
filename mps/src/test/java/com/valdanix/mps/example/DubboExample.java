package com.valdanix.mps.example;

import com.valdanix.mps.MPS;
import com.valdanix.mps.api.dto.MyMsg;
import com.valdanix.mps.service.IMsgPubService;

import java.util.Arrays;
import java.util.Collections;

/**
 * Example: puts a message and a batch of two into a running MPS through Dubbo (MPS.getService).
 * Argument: the ZooKeeper connect string (default localhost:2181).
 */
public class DubboExample {

    public static void main(String[] args) {
        // Without an argument the client connects to ZooKeeper on localhost:2181.
        IMsgPubService service = MPS.getService(args.length > 0 ? args[0] : "localhost:2181");
        service.putToQueue(msg("dubbo", "D", "1"));
        service.putToQueueBatch(Arrays.asList(msg("dubbo", "D", "2"), msg("dubbo", "D", "3")));
        System.out.println("put 1 message and a batch of 2 to topic dubbo");
        // The JVM is ended explicitly once both calls have returned.
        System.exit(0);
    }

    static MyMsg msg(String tag, String deviceType, String deviceId) {
        MyMsg msg = new MyMsg();
        msg.setTag(tag);
        msg.setSourceDeviceType(deviceType);
        msg.setSourceDeviceId(deviceId);
        // occurTime is the current time in milliseconds.
        msg.setOccurTime(System.currentTimeMillis());
        // The "value" parameter carries the device id, so each record can be matched to its
        // message.
        msg.setParams(Collections.singletonMap("value", deviceId));
        return msg;
    }
}
