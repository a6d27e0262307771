/*
 * Repository for SendMsg entities with String ids.
 */
package com.valdanix.mps.dao;

import com.valdanix.mps.entity.SendMsg;
import com.valdanix.util.mongo.BaseMongoRepository;

public interface SendMsgDao extends BaseMongoRepository<SendMsg, String> {

}
