/*
 * Keeps the set of existing topic names that publishers check before sending to an owner topic.
 */
package com.valdanix.mps.cache;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class KafkaTopicCache {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(KafkaTopicCache.class);
    
    /**
     * Starts out empty, so exist returns false for every topic until the first save.
     */
    private Set<String> topicSet = new HashSet<>();
    
    /**
     * 更新topic set
     */
    public void save(Set<String> topicSet) {
        // A null argument keeps the previous set.
        if(topicSet==null)
            return;
        
        // The caller's set replaces the old reference as is, so the caller must not change that
        // set after handing it over.
        this.topicSet = topicSet;
        LOGGER.info("save - saved topics[{}]", topicSet.size());
    }
    
    public boolean exist(String topic) {
        return this.topicSet.contains(topic);
    }
}
