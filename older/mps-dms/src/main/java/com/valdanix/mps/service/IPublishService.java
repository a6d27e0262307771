package com.valdanix.mps.service;

import com.valdanix.mps.MyMsg;

/**
 * 发布消息到某个存储或者队列
 */
public interface IPublishService {
	/**
	 * 发布消息
	 * 
	 * @param msg
	 * @throws Exception
	 */
	void publish(MyMsg msg) throws Exception;

	/**
	 * Starts resending stored messages; called again once the context is refreshed.
	 */
	void startResend();
}
