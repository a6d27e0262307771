/*
 * Gives Feign a fallback for IMpsPubFeignClient: create logs the failure cause, then returns a
 * stub client whose two queue methods both return getDefaultResult for that cause.
 */
package com.valdanix.mps.ui.service;

import com.valdanix.dto.Result;
import com.valdanix.mps.api.dto.MyMsg;

import feign.hystrix.FallbackFactory;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class MpsFallbackFactory extends AbstractFallbackFactory implements
		FallbackFactory<IMpsPubFeignClient> {

	@Override
	public IMpsPubFeignClient create(final Throwable cause) {
		logger.error("create error " + cause.getMessage(), cause);
		// The anonymous client captures cause, so every call on it reports the same failure that
		// created it.
		return new IMpsPubFeignClient() {
			@Override
			public Result putToQueue(MyMsg msg) {
				return getDefaultResult(cause);
			}

			@Override
			public Result putToQueueBatch(List<MyMsg> msgList) {
				return getDefaultResult(cause);
			}
		};
	}
}
