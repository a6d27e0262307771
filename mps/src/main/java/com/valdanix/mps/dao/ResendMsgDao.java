/*
 * Repository for ResendMsg entities with String ids.
 */
package com.valdanix.mps.dao;

import com.valdanix.mps.entity.ResendMsg;
import com.valdanix.util.mongo.BaseMongoRepository;

public interface ResendMsgDao extends BaseMongoRepository<ResendMsg, String> {

}
