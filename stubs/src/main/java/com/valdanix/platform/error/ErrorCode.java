package com.valdanix.platform.error;

/**
 * Stand-in for the maker's platform error codes; a message is a template for String.format.
 */
public enum ErrorCode {
    API_ERROR(10001, "API call failed: %s");

    private final int code;
    private final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
