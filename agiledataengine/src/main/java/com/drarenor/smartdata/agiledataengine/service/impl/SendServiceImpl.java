/*
 * Routes outgoing message text to SnapshotSendProductor, choosing fanout or direct publishing from
 * a type string, and sends parameter maps straight to a queue.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.drarenor.smartdata.agiledataengine.service.SendService;
import com.drarenor.smartdata.agiledataengine.service.mq.SnapshotSendProductor;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service("sendService")
public class SendServiceImpl implements SendService {

    private final SnapshotSendProductor snapshotSendProductor;

    public SendServiceImpl(SnapshotSendProductor snapshotSendProductor) {
        this.snapshotSendProductor = snapshotSendProductor;
    }

    @Override
    public Boolean sendMessage(String message, String type,String queue) {
        //根据type选择消息发布的方式和对象
        if ("fanout".equalsIgnoreCase(type)){
            return snapshotSendProductor.sendFanoutMessage(message);
        }
        if ("direct".equalsIgnoreCase(type)){
            return snapshotSendProductor.sendDirectMessage(message,queue);
        }
        return true;
    }
    @Override
    public Boolean sendMessage(Map<String, Object> params,String queue) {
       // Map payloads always go direct; an empty queue falls back to the configured default queue.
       return snapshotSendProductor.sendDirectMessage(params,queue);
    }
}
