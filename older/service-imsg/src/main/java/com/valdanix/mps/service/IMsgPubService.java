/*
 * Declares a contract for placing messages on a queue, singly or in batches.
 */
package com.valdanix.mps.service;

import com.valdanix.das.msg.IMsg;

import java.util.List;

public interface IMsgPubService {

    public void putToQueue(IMsg msg);
    public void putToQueueBatch(List<IMsg> msgs);

}
