/*
 * Base for Feign fallbacks: each subclass gets a logger named after its own runtime class, plus a
 * failure Result carrying the API_ERROR code.
 */
package com.valdanix.mps.ui.service;

import com.valdanix.dto.Result;
import com.valdanix.platform.error.ErrorCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFallbackFactory {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The cause's message fills the API_ERROR message template; a null message prints as "null".
     */
    protected Result getDefaultResult(Throwable cause) {
        return Result.newFaild(ErrorCode.API_ERROR.getCode(), String.format(ErrorCode.API_ERROR.getMessage(), cause.getMessage()));
    }
}
