package com.valdanix.das.msg;

import java.io.Serializable;
import java.util.Map;

/**
 * Stand-in for the maker's base device message; params carries the device's data.
 */
public abstract class AbsDeviceMsg implements IMsg, Serializable {
    private static final long serialVersionUID = 1L;

    private String tag;
    private String sourceDeviceType;
    private String sourceDeviceId;
    private Long occurTime;
    private Map<String, Object> params;

    @Override
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String getSourceDeviceType() {
        return sourceDeviceType;
    }

    public void setSourceDeviceType(String sourceDeviceType) {
        this.sourceDeviceType = sourceDeviceType;
    }

    @Override
    public String getSourceDeviceId() {
        return sourceDeviceId;
    }

    public void setSourceDeviceId(String sourceDeviceId) {
        this.sourceDeviceId = sourceDeviceId;
    }

    @Override
    public Long getOccurTime() {
        return occurTime;
    }

    public void setOccurTime(Long occurTime) {
        this.occurTime = occurTime;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
