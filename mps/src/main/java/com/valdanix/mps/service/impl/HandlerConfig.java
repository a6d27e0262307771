package com.valdanix.mps.service.impl;

/**
 * Settings of the publish thread pool: its queue size and the name its threads carry.
 */
public class HandlerConfig {

    /**
     * Stays 0 unless set; LinkedBlockingQueue rejects a capacity below 1 with
     * IllegalArgumentException.
     */
    private int queueSize;

    private String poolName = "mps-pub";

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public String getPoolName() {
        return poolName;
    }
}
