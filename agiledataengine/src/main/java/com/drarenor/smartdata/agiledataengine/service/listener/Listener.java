/*
 * Contract for a RabbitMQ consumer that gets each raw message with its channel, plus an analysis
 * step over data and a prior result map.
 */
package com.drarenor.smartdata.agiledataengine.service.listener;

import com.rabbitmq.client.Channel;

import java.util.Map;

import org.springframework.amqp.core.Message;

/**
 * 服务监听器
 */
public interface Listener {

    void listenerAdeQueue(Message message, Channel channel) throws Exception;

    Map<String, Object> doAnalyze(Object data, Map<String, Object> prevListenerReturn);
}
