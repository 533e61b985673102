/*
 * Builds the RabbitMQ setup from the RabbitMQProp settings: a caching connection factory with
 * publisher confirms, a JSON RabbitTemplate whose confirm callback is this class, and two
 * RabbitAdmin beans. It also defines a direct exchange with three TTL queues bound by separate
 * routing keys, a dead-letter exchange and queue, and a listener container factory with manual
 * acks and reply retries. Bindings call the queue and exchange bean methods directly, and the
 * @Configuration proxy returns the same singleton beans instead of new objects. Expired messages
 * on the main queue are re-routed through the dead-letter exchange into the dead-letter queue.
 */
package com.drarenor.smartdata.agiledataengine.core.config;

import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.smartdata.agiledataengine.core.constant.AsmFieldNameConstant;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.Address;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.annotation.EnableRabbit;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.connection.CorrelationData;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.SendRetryContextAccessor;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.support.RetryTemplate;

/**
 * rabbitmq注册，初始化时创建
 *
 */
@Configuration
@EnableRabbit
public class RabbitMQConfig implements RabbitTemplate.ConfirmCallback {
    private static final Logger LOGGER = LoggerFactory.getLogger(RabbitMQConfig.class);

    /**
     * rabbitMQ config properties
     */
    @Autowired
    private RabbitMQProp property;

    /**
     * Two RabbitAdmin beans exist, so Spring picks the one whose bean name matches this field
     * name, amqpAdmin.
     */
    @Autowired
    private RabbitAdmin amqpAdmin;

    public RabbitMQConfig(RabbitMQProp property) {
        this.property = property;
    }

    @Bean
    public RabbitAdmin amqpAdmin(ConnectionFactory connectionFactory) {
        RabbitAdmin rabbitAdmin = new RabbitAdmin(connectionFactory);
        // With auto-startup on, the admin declares every Queue, Exchange and Binding bean when the
        // connection factory first connects.
        rabbitAdmin.setAutoStartup(true);
        return rabbitAdmin;
    }

    @Bean
    public ConnectionFactory connectionFactory() {
        CachingConnectionFactory connectionFactory = new CachingConnectionFactory();
        connectionFactory.setHost(property.getHost());
        connectionFactory.setPort(property.getPort());
        connectionFactory.setUsername(property.getUsername());
        connectionFactory.setPassword(property.getPassword());
        connectionFactory.setVirtualHost(property.getVirtualHost());
        // Publisher confirms make the broker ack or nack each publish, and each result reaches
        // confirm() through the template callback.
        connectionFactory.setPublisherConfirms(true);
        return connectionFactory;
    }

    @Bean
    public Queue getAdeQueue(){
        // The queue name comes from the application properties file; the queue is durable, not
        // exclusive and not auto-deleted.
        Queue queue = new Queue(DWApplicationPropertiesUtils.getProperty(AsmFieldNameConstant.APPLICATION_PROPERTIES_NAME, "agiledataengine.rabbit.connect.queue"), true, false, false);
        // Declares the queue through the admin while the bean is created, instead of waiting for
        // the admin's startup declaration.
        amqpAdmin.declareQueue(queue);
        return queue;
    }

    @Bean
    public RabbitTemplate rabbitTemplate(ConnectionFactory rabbitConnectionFactory) {
        RabbitTemplate rabbitTemplate = new RabbitTemplate(rabbitConnectionFactory);
        // Objects are sent as JSON, so consumers of these messages need a matching JSON converter
        // to read them back.
        rabbitTemplate.setMessageConverter(new Jackson2JsonMessageConverter());
        rabbitTemplate.setConfirmCallback(this);
        return rabbitTemplate;
    }

    /**
     * 构建 实体同步引擎连接 SnapshotSendRabbitAdmin
     * @param connectionFactory connectionFactory
     * @return RabbitAdmin
     */
    @Bean
    public RabbitAdmin snapshotSendRabbitAdmin(ConnectionFactory connectionFactory) {
        // Shares the same connection factory as amqpAdmin, so both admins act on one broker and
        // virtual host.
        return new RabbitAdmin(connectionFactory);
    }

    /**
     * 声明 实体同步引擎连接 SnapshotSendExchange
     * @return SnapshotSendExchange   DirectExchange
     */
    @Bean
    public DirectExchange getDirectExchange(){
        return new DirectExchange(property.getExchange(), true, false, null);
    }

    @Bean
    public Queue getQueue() {
        // Capacity 4 holds the three queue arguments without resizing.
        Map<String, Object> arguments = new HashMap<>(4);
        // 设置message过期时间(TTL) - 单位毫秒
        arguments.put("x-message-ttl", property.getTtl());
        // 设置死信exchange
        arguments.put("x-dead-letter-exchange", property.getDdlExchange());
        // 设置死信routingKey
        arguments.put("x-dead-letter-routing-key", property.getDdlRoutingKey());
        // For example, with a TTL of 60000 a message left unconsumed for 60 s goes to the
        // dead-letter exchange with the dead-letter routing key, and bindingDeadLetter routes it
        // into the dead-letter queue.
        return new Queue(property.getQueue(), true, false, false, arguments);
    }

    @Bean
    public Queue getQueuePtm() {
        Map<String, Object> arguments = new HashMap<>(4);
        // 设置message过期时间(TTL) - 单位毫秒
        arguments.put("x-message-ttl", property.getTtl());
        // Only a TTL is set here, with no dead-letter arguments, so expired messages on this queue
        // are discarded by the broker.
        return new Queue(property.getQueuePtm(), true, false, false, arguments);
    }

    @Bean
    public Queue getQueueTask() {
        Map<String, Object> arguments = new HashMap<>(4);
        // 设置message过期时间(TTL) - 单位毫秒
        arguments.put("x-message-ttl", property.getTtl());
        return new Queue(property.getQueueTaskEngine(), true, false, false, arguments);
    }

    @Bean
    public Binding binding() {
        // Messages published to the direct exchange with exactly this routing key reach the main
        // queue; other keys go to the ptm or task queues or nowhere.
        return BindingBuilder.bind(this.getQueue()).to(this.getDirectExchange()).with(property.getRoutingKey());
    }

    /**
     * 绑定ptm队列
     * @return Binding
     */
    @Bean
    public Binding bindingPtm() {
        return BindingBuilder.bind(this.getQueuePtm()).to(this.getDirectExchange()).with(property.getRoutingKeyPtm());
    }

    @Bean
    public Binding bindingTask() {
        return BindingBuilder.bind(this.getQueueTask()).to(this.getDirectExchange()).with(property.getRoutingKeyTaskEngine());
    }

    /**
     * 定义死信交换机(dead letter exchange)
     *
     * @return the exchange
     */
    @Bean
    public DirectExchange getDeadLetterDirectExchange() {
        return new DirectExchange(property.getDdlExchange(), true, false, null);
    }

    /**
     * 死信队列 绑定关系
     *
     * @return the binding
     */
    @Bean
    public Binding bindingDeadLetter() {
        // Uses the same dead-letter routing key that getQueue sets as x-dead-letter-routing-key,
        // so the two must stay equal for dead letters to arrive.
        return BindingBuilder.bind(getDeadLetterQueue()).to(getDeadLetterDirectExchange()).with(property.getDdlRoutingKey());
    }

    @Bean
    public Queue getDeadLetterQueue() {
        return new Queue(property.getDdlQueue(), true, false, false);
    }


    @Bean
    public SimpleRabbitListenerContainerFactory rabbitListenerContainerFactory(ConnectionFactory connectionFactory) {
        SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
        factory.setConnectionFactory(connectionFactory);
        // In manual mode listeners must ack or nack each message themselves; unacked messages stay
        // outstanding and count against the prefetch limit.
        factory.setAcknowledgeMode(AcknowledgeMode.MANUAL);
        // The container starts with this many consumers and may grow up to the maximum; each
        // consumer takes at most the prefetch count of unacked messages.
        factory.setConcurrentConsumers(property.getSimpleConcurrency());
        factory.setMaxConcurrentConsumers(property.getSimpleMaxConcurrency());
        factory.setPrefetchCount(property.getSimplePrefetch());

        // This retry template and the recovery callback below apply to sending listener replies,
        // not to message consumption; the default policy allows three attempts.
        RetryTemplate retryTemplate = new RetryTemplate();
        ExponentialBackOffPolicy backOffPolicy = new ExponentialBackOffPolicy();
        // For example, initial 1000, multiplier 2 and max 5000 give waits of 1000 ms, 2000 ms,
        // 4000 ms, then at most 5000 ms between attempts.
        backOffPolicy.setMultiplier(property.getSimpleMultiplier());
        backOffPolicy.setInitialInterval(property.getSimpleInitialInterval());
        backOffPolicy.setMaxInterval(property.getSimpleMaxInterval());
        retryTemplate.setBackOffPolicy(backOffPolicy);
        factory.setRetryTemplate(retryTemplate);
        // Runs after the reply retries are exhausted: it logs the failed reply body as UTF-8 with
        // its reply exchange and routing key, and returning null ends the recovery.
        factory.setReplyRecoveryCallback((ctx) -> {
            Message failed = SendRetryContextAccessor.getMessage(ctx);
            Address replyTo = SendRetryContextAccessor.getAddress(ctx);
            Throwable t = ctx.getLastThrowable();
            StringBuilder message = new StringBuilder("消息为：");
            message.append(new String(failed.getBody(), StandardCharsets.UTF_8));
            message.append(", 响应回给exchangeName：");
            message.append(replyTo.getExchangeName());
            message.append(", routingKey：");
            message.append(replyTo.getRoutingKey());
            message.append(" 的相关操作重试后还是失败！请注意！");
            LOGGER.error(message.toString(), t);
            return null;
        });
        return factory;
    }

    /**
     * 消息确认
     * @param correlationData correlationData
     * @param ack ack
     * @param cause cause
     */
    @Override
    public void confirm(CorrelationData correlationData, boolean ack, String cause) {
        //如果消息没有到exchange
        if (!ack){
            // A nack means the broker did not take the message; correlationData may be null when a
            // send had no correlation data, hence the null guard.
            LOGGER.error("消息发送失败,ID为: {},错误信息: {}", correlationData == null ? null : correlationData.getId(), cause);
        }
    }
}
