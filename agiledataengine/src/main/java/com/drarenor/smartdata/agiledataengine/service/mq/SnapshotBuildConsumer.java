/*
 * Consumes snapshot messages: each body is decoded as UTF-8 JSON into an AdeRequest and passed to
 * the constructor-supplied analyzer with the "snapshot" type. The delivery is then settled by hand
 * on the given channel, acked on success and acked or rejected on failure.
 */
package com.drarenor.smartdata.agiledataengine.service.mq;

import com.drarenor.smartdata.agiledataengine.anylaze.IAnalyzer;
import com.drarenor.smartdata.agiledataengine.exception.CustomException;
import com.drarenor.smartdata.agiledataengine.model.AdeRequest;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.rabbitmq.client.Channel;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;

/**
 * Consumer registered in code rather than by annotation. It uses the same ack and reject rules as
 * AdeSnapshotListener.
 */
public class SnapshotBuildConsumer  implements ChannelAwareMessageListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(SnapshotBuildConsumer.class);

    private IAnalyzer analyzer;

    public SnapshotBuildConsumer(IAnalyzer analyzer) {
        this.analyzer = analyzer;
    }

    @Override
    public void onMessage(Message message, Channel channel) throws Exception {
        String messageStr = new String(message.getBody(), StandardCharsets.UTF_8);
        // Parsing happens before the try, so a body that fails to parse throws out of onMessage
        // without this method acking or rejecting it.
        AdeRequest request = JsonUtil.getObject(messageStr, AdeRequest.class);
        try {
            this.analyzer.doAnalyze(request, "snapshot");
            // With multiple set to true, this also acks every earlier unacked delivery on the same
            // channel.
            channel.basicAck(message.getMessageProperties().getDeliveryTag(), true);
        } catch (Exception e) {
            // Non-custom failures are requeued once (requeue = !redelivered). Custom failures are
            // acked and dropped.
            if (!(e instanceof CustomException)) {
                channel.basicReject(message.getMessageProperties().getDeliveryTag(), !message.getMessageProperties().getRedelivered());
            } else {
                channel.basicAck(message.getMessageProperties().getDeliveryTag(), true);
            }

            // The exception is logged with its stack trace only after the delivery has been
            // settled.
            LOGGER.error("...............................", messageStr, e);
        }

    }
}
