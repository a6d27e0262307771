/*
 * Declares queueing one message or a list of messages.
 */
package com.valdanix.mps.service;

import com.valdanix.mps.api.dto.MyMsg;

import java.util.List;

public interface IMsgPubService 
{	void putToQueue(MyMsg msg);
	void putToQueueBatch(List<MyMsg> msgList);
}
