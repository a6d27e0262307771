/*
 * Binds the publishing settings from properties and enables scheduled tasks for the application
 * context.
 */
package com.valdanix.mps.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

@Configuration
@EnableScheduling
public class MsgPubConfig {

	@Value("${mps.send.topic.business:true}")
	private boolean send2Business;	// 是否推送到公共topic

	/**
	 * No default is given, so the application fails to start if mps.threadpool.queueSize is not
	 * set.
	 */
	@Value("${mps.threadpool.queueSize}")
	private int queueSize;			// 最大缓存队列大小
	
	public boolean isSend2Business() {
		return send2Business;
	}
	
	public int getQueueSize() {
		return queueSize;
	}
}
