package com.valdanix.mps.service;

import com.valdanix.mps.api.dto.MyMsg;

/**
 * Publishes a MyMsg to the Kafka topic already set on it.
 */
public interface IPublishService {
	
	/**
	 * 发布消息给kafka
	 * @param msg
	 * @throws Exception
	 */
	void publish(MyMsg msg) throws Exception;

	/**
	 * 同步发布消息给kafka
	 * @param msg
	 * @throws Exception
	 */
	void syncPublish(MyMsg msg) throws Exception;

	/**
	 * Starts resending stored messages; called again once the context is refreshed.
	 */
	void startResend();
}
