package com.valdanix.das.msg;

/**
 * Stand-in for the maker's device message: the tag names its business type, the device is type + id.
 */
public interface IMsg {
    String getTag();

    String getSourceDeviceType();

    String getSourceDeviceId();

    Long getOccurTime();

    MsgType getMsgType();
}
