/*
 * Publishes messages to RabbitMQ through a shared RabbitTemplate, reading exchange, routing key
 * and default queue from the application properties on each call. Direct sends go to a named
 * queue, either as raw JSON text or as a map passed through the template's message converter.
 * Fanout sends wrap the text in an envelope with a random message id and a creation time. Each
 * publishing method catches exceptions, logs them and returns false, so send failures never
 * propagate to callers.
 */
package com.drarenor.smartdata.agiledataengine.service.mq;

import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.smartdata.agiledataengine.service.ISnapshotSendProductor;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.drarenor.smartdata.agiledataengine.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.stereotype.Component;

@Component
public class SnapshotSendProductor implements ISnapshotSendProductor {

    private static final Logger log = LoggerFactory.getLogger(SnapshotSendProductor.class);

    /**
     * Set once in the constructor and shared by all sends.
     */
    private RabbitTemplate rabbitTemplate;

    public SnapshotSendProductor(RabbitTemplate template){
        this.rabbitTemplate = template;
    }

    /**
     * 发送到指定到队列中
     *
     * @param messageData 消息内容
     */
    @Override
    public Boolean sendDirectMessage(String messageData,String queue) {
        // The JSON text is the body as it is (the template's converter would quote it as a JSON
        // string), published with the queue name as routing key on the default exchange. An empty
        // or missing queue falls back to agiledataengine.rabbit.connect.queue.
        try{
            if (StringUtil.isEmpty(queue)) {
                queue = DWApplicationPropertiesUtils.getProperty("application","agiledataengine.rabbit.connect.queue");
            }
            rabbitTemplate.send(queue, MessageBuilder.withBody(messageData.getBytes(StandardCharsets.UTF_8)).setContentType(MessageProperties.CONTENT_TYPE_JSON).build());
            log.info("sendDirectMessage消息发送成功：{}",messageData);
        }catch (Exception e){
            log.error("sendDirectMessage发送失败：{}",e.getMessage());
            // A null messageData throws inside the try and is reported as false, like any publish
            // error.
            return false;
        }
        return true;
    }

    @Override
    public Boolean sendTopicMessage(String messageData) {
        // Publishes nothing and reports success.
        return true;
    }

    /**
     * 发送到交换机中
     *
     * @param messageData 消息内容
     */
    @Override
    public Boolean sendFanoutMessage(String messageData) {
        // The envelope holds the message id as a UUID object, the original text and the current
        // local time formatted as yyyy-MM-dd HH:mm:ss; the template's message converter turns the
        // map into the body.
        Map<String,Object> map = new HashMap<>(3);
        map.put("messageId", UUID.randomUUID());
        map.put("messageData", messageData);
        map.put("createTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        try{
            // Exchange and routing key come from the application properties, read again on each
            // call.
            rabbitTemplate.convertAndSend(DWApplicationPropertiesUtils.getProperty("application","agiledataengine.rabbit.connect.exchange"),
                    DWApplicationPropertiesUtils.getProperty("application","agiledataengine.rabbit.connect.routingKey"), map);
        }catch (Exception e){
            log.error("发送失败：{}",e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * 发送到指定到队列中
     *
     * @param params 消息内容
     */
    public Boolean sendDirectMessage(Map<String,Object> params,String queue) {
        try{
            // Same default-queue fallback as the string overload.
            if (StringUtil.isEmpty(queue)) {
                queue = DWApplicationPropertiesUtils.getProperty("application","agiledataengine.rabbit.connect.queue");
            }
            // Unlike the string overload, the map goes through the template's message converter to
            // the default exchange, with the queue name as routing key.
            rabbitTemplate.convertAndSend(queue, params);
            log.info("sendDirectMessage消息发送成功：{}", JsonUtil.getJsonString(params));
        }catch (Exception e){
            log.error("sendDirectMessage发送失败：{}",e.getMessage());
            return false;
        }
        return true;
    }
}
