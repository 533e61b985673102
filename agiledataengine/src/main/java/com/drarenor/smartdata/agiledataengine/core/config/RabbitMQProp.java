/*
 * Spring component that holds the RabbitMQ settings, each field injected from its rabbitmq.*
 * placeholder when the bean is created. None of the placeholders has a default, so a missing key
 * stops startup. A non-numeric value also stops startup for the number fields. Lombok generates
 * only getters, so the values stay fixed after injection.
 */
package com.drarenor.smartdata.agiledataengine.core.config;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * RabbitMQ connection, the queues and exchanges RabbitMQConfig declares, and the listener
 * settings (rabbitmq.* in application.properties).
 */
@Getter
@Component
public class RabbitMQProp {

    /**
     * Broker connection: host, port, credentials and virtual host, read by whatever builds the
     * connection factory.
     */
    @Value("${rabbitmq.host}")
    private String host;
    @Value("${rabbitmq.port}")
    private int port;
    @Value("${rabbitmq.username}")
    private String username;
    @Value("${rabbitmq.password}")
    private String password;
    @Value("${rabbitmq.virtualHost}")
    private String virtualHost;

    /**
     * Names of the main exchange and of the three queues and three routing keys, all read as plain
     * strings.
     */
    @Value("${rabbitmq.exchange}")
    private String exchange;
    @Value("${rabbitmq.queue}")
    private String queue;
    @Value("${rabbitmq.queuePtm}")
    private String queuePtm;
    @Value("${rabbitmq.queueTaskEngine}")
    private String queueTaskEngine;
    @Value("${rabbitmq.routingKey}")
    private String routingKey;
    @Value("${rabbitmq.routingKeyPtm}")
    private String routingKeyPtm;
    @Value("${rabbitmq.routingKeyTaskEngine}")
    private String routingKeyTaskEngine;
    /**
     * Message time-to-live in milliseconds (x-message-ttl), after which messages go to the
     * dead-letter exchange.
     */
    @Value("${rabbitmq.ttl}")
    private Integer ttl;
    /**
     * Dead-letter names that pair with ttl above.
     */
    @Value("${rabbitmq.ddlExchange}")
    private String ddlExchange;
    @Value("${rabbitmq.ddlRoutingKey}")
    private String ddlRoutingKey;
    @Value("${rabbitmq.ddlQueue}")
    private String ddlQueue;

    /**
     * Listener consumer counts and prefetch are boxed Integers, so a caller that unboxes them
     * depends on the keys being present, which startup already enforces.
     */
    @Value("${rabbitmq.simpleConcurrency}")
    private Integer simpleConcurrency;
    @Value("${rabbitmq.simpleMaxConcurrency}")
    private Integer simpleMaxConcurrency;
    @Value("${rabbitmq.simplePrefetch}")
    private Integer simplePrefetch;
    /** Retry back-off: multiplier and initial and maximum interval in milliseconds. */
    @Value("${rabbitmq.simpleMultiplier}")
    private double simpleMultiplier;
    @Value("${rabbitmq.simpleInitialInterval}")
    private long simpleInitialInterval;
    @Value("${rabbitmq.simpleMaxInterval}")
    private long simpleMaxInterval;
}
