/*
 * Contract for pushing messages onto a queue, one at a time or in batches.
 */
package com.valdanix.mps.api.service;

import com.valdanix.dto.Result;
import com.valdanix.mps.api.dto.MyMsg;

import java.util.List;

public interface IMpsApiService {

	// 服务需要处理的报文推送至队列
	Result putToQueue(MyMsg msg);

	/**
	 * Takes a whole list but returns a single Result.
	 */
	Result putToQueueBatch(List<MyMsg> msgs);
}
