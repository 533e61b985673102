/*
 * Checks that both snapshot consumers, the listener method and the MQ consumer, settle a delivery
 * the same way. Both share one mocked analyzer. Each consumer gets four deliveries: one the
 * analysis completes, one it ends with a CustomException, and a first and a redelivered copy of
 * one it ends with another exception. The test then checks which channel call settled each
 * delivery and that the message body reached the analyzer as an AdeRequest. The analyzer mock is
 * reset between consumers, so each loop pass starts with no stubbing and no recorded calls.
 */
package com.drarenor.smartdata.agiledataengine.service.listener.impl;

import com.drarenor.smartdata.agiledataengine.anylaze.IAnalyzer;
import com.drarenor.smartdata.agiledataengine.exception.CustomException;
import com.drarenor.smartdata.agiledataengine.model.AdeRequest;
import com.drarenor.smartdata.agiledataengine.service.mq.SnapshotBuildConsumer;
import com.rabbitmq.client.Channel;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.test.util.ReflectionTestUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

/** Both consumers of athena.event.message.ade: ack a built (or custom-failed) snapshot, requeue other failures once. */
class AdeSnapshotListenerTest {

    /**
     * Lets the two consumers' method references share one loop; the method throws Exception
     * because the channel's ack and reject calls declare checked exceptions.
     */
    interface Consumer {
        void accept(Message message, Channel channel) throws Exception;
    }

    /**
     * Every message carries the same JSON body; only the delivery tag and the redelivered flag
     * vary, so each tag maps to one step of the test.
     */
    private static Message message(long tag, boolean redelivered) {
        MessageProperties properties = new MessageProperties();
        properties.setDeliveryTag(tag);
        properties.setRedelivered(redelivered);
        return new Message("{\"tenantId\":\"T100\",\"actionId\":\"A_SALES\",\"sceneCode\":\"SC_REGION\"}".getBytes(StandardCharsets.UTF_8), properties);
    }

    @Test
    void acksOrRejectsAsTheAnalysisEnds() throws Exception {
        IAnalyzer analyzer = mock(IAnalyzer.class);
        AdeSnapshotListener listener = new AdeSnapshotListener();
        // The listener gets the mock through its "analyzer" field by reflection, while
        // SnapshotBuildConsumer takes it in its constructor, so stubbing the one mock drives both
        // consumers.
        ReflectionTestUtils.setField(listener, "analyzer", analyzer);
        List<Consumer> consumers = Arrays.asList(listener::listenerAdeQueue, new SnapshotBuildConsumer(analyzer)::onMessage);
        for (Consumer consumer : consumers) {
            Channel built = mock(Channel.class);
            // With no stub, doAnalyze returns normally, and the delivery is acked with
            // multiple=true for its own tag, 1.
            consumer.accept(message(1, false), built);
            verify(built).basicAck(1, true);

            // A CustomException is still acked, so a business failure such as a missing scene is
            // settled and not retried.
            doThrow(new CustomException("U.ADE.500", "scene not found")).when(analyzer).doAnalyze(any(), eq("snapshot"));
            Channel custom = mock(Channel.class);
            consumer.accept(message(2, false), custom);
            verify(custom).basicAck(2, true);

            // Any other exception is rejected: the first delivery (tag 3, not redelivered) goes
            // back to the queue, and the redelivered one (tag 4) is rejected with requeue=false.
            doThrow(new IllegalStateException("engine down")).when(analyzer).doAnalyze(any(), eq("snapshot"));
            Channel failed = mock(Channel.class);
            consumer.accept(message(3, false), failed);
            verify(failed).basicReject(3, true);
            consumer.accept(message(4, true), failed);
            verify(failed).basicReject(4, false);
            // The failing channel must never see an ack, even after the second rejection.
            verify(failed, never()).basicAck(anyLong(), anyBoolean());

            ArgumentCaptor<AdeRequest> request = ArgumentCaptor.forClass(AdeRequest.class);
            // getValue returns the last captured request; since every message has the same body,
            // any capture must give "T100|A_SALES|SC_REGION".
            verify(analyzer, org.mockito.Mockito.atLeastOnce()).doAnalyze(request.capture(), eq("snapshot"));
            assertEquals("T100|A_SALES|SC_REGION", request.getValue().getTenantId() + "|" + request.getValue().getActionId()
                    + "|" + request.getValue().getSceneCode());
            // Without this reset, the IllegalStateException stub would carry into the next
            // consumer's first step, and its ack check would fail.
            org.mockito.Mockito.reset(analyzer);
        }
    }
}
