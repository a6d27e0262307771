package com.valdanix.mps;

import com.valdanix.das.msg.AbsDeviceMsg;
import com.valdanix.das.msg.MsgType;

public class MyMsg extends AbsDeviceMsg {

	@Override
	public MsgType getMsgType() {
		// Reports no specific type; MsgType.Undefine is returned for every instance.
		return MsgType.Undefine;
	}

}
