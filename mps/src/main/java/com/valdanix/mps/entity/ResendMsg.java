package com.valdanix.mps.entity;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A message waiting to be sent again, kept as its JSON text.
 */
@Document
public class ResendMsg {

    /**
     * Null until saved; Mongo assigns it, so every saved message becomes its own row.
     */
    @Id
    private String id;

    private String msgContent;

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    @Override
    public String toString() {
        return "ResendMsg{id=" + id + ", msgContent=" + msgContent + "}";
    }
}
