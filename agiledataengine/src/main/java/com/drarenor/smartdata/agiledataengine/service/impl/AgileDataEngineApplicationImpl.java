/*
 * Starts the snapshot build consumer on demand and stops it on shutdown. The first applicationMain
 * call builds a listener container from the shared Rabbit factory, binds it to adeQueue, attaches
 * a SnapshotBuildConsumer wrapping the analyzer, starts it and keeps it. Later calls reuse that
 * container and only report its queue names. Both methods synchronize on the instance, so repeated
 * or concurrent calls create at most one container, and stopping cannot interleave with starting.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.drarenor.smartdata.agiledataengine.anylaze.IAnalyzer;
import com.drarenor.smartdata.agiledataengine.service.IAgileDataEngineApplication;
import com.drarenor.smartdata.agiledataengine.service.mq.SnapshotBuildConsumer;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Module load: joins SnapshotBuildConsumer (registered in code) to the snapshot request queue,
 * agiledataengine.rabbit.connect.queue, which RabbitMQConfig declares at start (getAdeQueue) and
 * snapshot/agileData publishes to.
 */
@Service("agileDataEngineApplication")
public class AgileDataEngineApplicationImpl implements IAgileDataEngineApplication, DisposableBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(AgileDataEngineApplicationImpl.class);

    @Autowired
    private SimpleRabbitListenerContainerFactory rabbitListenerContainerFactory;

    @Autowired
    @Qualifier("getAdeQueue")
    private Queue adeQueue;

    @Autowired
    private IAnalyzer analyzer;

    /**
     * Null until the first applicationMain call succeeds; it is the guard that keeps a second
     * container from being created.
     */
    private SimpleMessageListenerContainer snapshotBuildContainer;

    @Override
    public synchronized Object applicationMain() {
        if (snapshotBuildContainer == null) {
            SimpleMessageListenerContainer container = rabbitListenerContainerFactory.createListenerContainer();
            container.setQueues(adeQueue);
            container.setMessageListener(new SnapshotBuildConsumer(analyzer));
            container.start();
            // Assigned only after start() returns, so if starting throws, the field stays null and
            // the next call tries again.
            snapshotBuildContainer = container;
            LOGGER.info("SnapshotBuildConsumer listens to {}", adeQueue.getName());
        }
        // Answers the names of the queues the kept container listens to, which here is the single
        // adeQueue name.
        return Arrays.asList(snapshotBuildContainer.getQueueNames());
    }

    @Override
    public synchronized void destroy() {
        // Does nothing if applicationMain never ran and no container exists.
        if (snapshotBuildContainer != null) {
            snapshotBuildContainer.stop();
        }
    }
}
