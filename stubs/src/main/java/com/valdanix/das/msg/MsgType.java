package com.valdanix.das.msg;

/**
 * Stand-in for the maker's message kinds.
 */
public enum MsgType {
    Undefine
}
