package com.drarenor.smartdata.agiledataengine.producer;

import com.drarenor.smartdata.agiledataengine.core.config.RabbitMQProp;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Publishes to the module's direct exchange with its routing key, so the message lands in the queue
 * RabbitMQConfig binds to them (TTL, then the dead-letter queue when nobody takes it).
 */
@Component
public class MessageProducer {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageProducer.class);

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private RabbitMQProp property;

    public void sendMessage(Map<String, Object> message) {
        rabbitTemplate.convertAndSend(property.getExchange(), property.getRoutingKey(), message);
        LOGGER.info("MessageProducer#sendMessage {} -> {}: {}", property.getExchange(), property.getRoutingKey(),
                JsonUtil.getJsonString(message));
    }
}
