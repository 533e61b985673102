package com.drarenor.smartdata.agiledataengine.service;

public interface ISnapshotSendProductor {
    /**
     * Only the direct send takes a contextId; the topic and fanout sends take just transId.
     */
    Boolean sendDirectMessage(String transId,String contextId);

    Boolean sendTopicMessage(String transId);

    Boolean sendFanoutMessage(String transId);
}
