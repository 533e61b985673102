/*
 * Consumes the athena.event.message.ade queue, decodes each message body as UTF-8 JSON into an
 * AdeRequest, and hands it to the injected IAnalyzer with the type "snapshot". Acknowledgement is
 * manual through the channel: a success or a CustomException is acked, and any other exception
 * rejects the delivery.
 */
package com.drarenor.smartdata.agiledataengine.service.listener.impl;

import com.drarenor.smartdata.agiledataengine.anylaze.IAnalyzer;
import com.drarenor.smartdata.agiledataengine.exception.CustomException;
import com.drarenor.smartdata.agiledataengine.model.AdeRequest;
import com.drarenor.smartdata.agiledataengine.service.listener.Listener;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.rabbitmq.client.Channel;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("adeSnapshotListener")
public class AdeSnapshotListener implements Listener {
    private static final Logger LOGGER = LoggerFactory.getLogger(AdeSnapshotListener.class);
    @Autowired
    private IAnalyzer analyzer;

    @Override
    @RabbitListener(queues = "athena.event.message.ade")
    public void listenerAdeQueue(Message message, Channel channel) throws Exception {
        String messageStr = new String(message.getBody(), StandardCharsets.UTF_8);
        // Parsing runs before the try, so an exception here leaves the method without this code
        // acking or rejecting the delivery.
        AdeRequest request = JsonUtil.getObject(messageStr, AdeRequest.class);
        LOGGER.info("接收类型为[{}]的MQ消息,消息实体为[{}]", "snapshot", messageStr);
        try {
            this.analyzer.doAnalyze(request, "snapshot");
            // With multiple set to true, this acknowledges this delivery and every earlier
            // unacknowledged one on the same channel.
            channel.basicAck(message.getMessageProperties().getDeliveryTag(), true);
        } catch (Exception e) {
            if (!(e instanceof CustomException)) {
                // Requeue happens only on first delivery: a message that fails again after
                // redelivery is rejected without requeue, so this path retries it at most once.
                channel.basicReject(message.getMessageProperties().getDeliveryTag(), !message.getMessageProperties().getRedelivered());
            } else {
                // A CustomException is acked, so that delivery is not retried.
                channel.basicAck(message.getMessageProperties().getDeliveryTag(), true);
            }

            LOGGER.error("...............................", messageStr, e);
        }
    }

    @Override
    public Map<String, Object> doAnalyze(Object data, Map<String, Object> prevListenerReturn) {
        // Returns the passed map unchanged; data is ignored.
        return prevListenerReturn;
    }
}
