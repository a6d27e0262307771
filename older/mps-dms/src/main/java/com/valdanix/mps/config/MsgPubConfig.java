/*
 * Supplies settings from properties: a ZooKeeper connect string used to obtain a device management
 * service, and two flags saying whether to send to the business topic and to the owner topic.
 */
package com.valdanix.mps.config;

import com.valdanix.dms.DMS;
import com.valdanix.dms.IDeviceManageService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MsgPubConfig {

    @Value("${zookeeper.connectString}")
    private String zkConnectString;

    @Value("${send.topic.business}")
    private boolean send2Business;

    @Value("${send.topic.business.owner}")
    private boolean send2Owner;

    /**
     * Calls DMS.getService with the connect string on every invocation, because this class keeps
     * no reference to the returned service.
     */
    public IDeviceManageService getDms(){
        return DMS.getService(zkConnectString);
    }

    public boolean isSend2Business() {
        return send2Business;
    }

    public boolean isSend2Owner() {
        return send2Owner;
    }
}
