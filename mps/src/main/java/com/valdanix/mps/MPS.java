/*
 * Gets an IMsgPubService reference from DubboUtils under the name "mps-provider", using the
 * caller's connection string.
 */
package com.valdanix.mps;

import com.valdanix.mps.service.IMsgPubService;
import com.valdanix.util.dubbo.DubboUtils;

public class MPS {
	
	
	/**
	 * Nothing is cached here, so each call asks DubboUtils again.
	 */
	public static  IMsgPubService getService(String zkConnectString){
		
		return DubboUtils.getServieReference("mps-provider", zkConnectString, IMsgPubService.class);
	}

}
