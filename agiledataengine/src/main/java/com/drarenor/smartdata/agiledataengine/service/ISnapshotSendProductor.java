package com.drarenor.smartdata.agiledataengine.service;

public interface ISnapshotSendProductor {
    /**
     * Only the direct send takes a queue; the topic and fanout sends take just the message.
     */
    Boolean sendDirectMessage(String messageData,String queue);

    Boolean sendTopicMessage(String messageData);

    Boolean sendFanoutMessage(String messageData);
}
