/*
 * Device message that adds an owner id and a topic to the base message fields, always reports the
 * Undefine type, and renders itself as JSON text.
 */
package com.valdanix.mps.api.dto;

import com.alibaba.fastjson.JSON;
import com.valdanix.das.msg.AbsDeviceMsg;
import com.valdanix.das.msg.MsgType;

public class MyMsg extends AbsDeviceMsg {

	private String ownerId;

	private String topic;

	@Override
	public MsgType getMsgType() {
		return MsgType.Undefine;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	/**
	 * JSON text of the message; ResendMsgService stores it and parses it back.
	 */
	@Override
	public String toString() {
		// fastjson builds the text from public getters, so ownerId, topic and inherited getter
		// values all appear in it.
		return JSON.toJSONString(this);
	}

}
