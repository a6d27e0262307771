/*
 * Declares operations that hand one message, or a list of IMsg or MyMsg messages, to a queue.
 */
package com.valdanix.mps.service;

import com.valdanix.das.msg.IMsg;
import com.valdanix.mps.MyMsg;

import java.util.List;

public interface IMsgPubService
{
	void putToQueue(IMsg msg);

	void putToQueueBatch(List<IMsg> msgs);
	
	public void putMyMsgToQueueBatch(List<MyMsg> msgs);
}
