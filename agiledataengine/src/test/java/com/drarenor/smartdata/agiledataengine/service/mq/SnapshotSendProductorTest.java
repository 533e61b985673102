/*
 * Checks that SnapshotSendProductor sends a JSON string unchanged as a JSON-typed AMQP message
 * through a RabbitTemplate. An empty queue name falls back to the "athena.event.message.ade"
 * queue. A broker failure comes back as false rather than an exception.
 */
package com.drarenor.smartdata.agiledataengine.service.mq;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

/** A JSON text goes on the queue as the JSON object itself, to the configured snapshot queue when none is named. */
class SnapshotSendProductorTest {

    @Test
    void sendsTheJsonTextAsItIs() {
        RabbitTemplate template = mock(RabbitTemplate.class);
        // The producer takes the template in its constructor, so the mock sees every send.
        SnapshotSendProductor productor = new SnapshotSendProductor(template);

        // An empty queue name is passed, and the send must go to the default snapshot queue and
        // report true.
        assertTrue(productor.sendDirectMessage("{\"snapshotId\":\"S1\",\"tenantId\":\"T100\"}", ""));
        ArgumentCaptor<Message> sent = ArgumentCaptor.forClass(Message.class);
        verify(template).send(org.mockito.ArgumentMatchers.eq("athena.event.message.ade"), sent.capture());
        // The body bytes equal the input text itself, not a JSON string literal of it with extra
        // quotes.
        assertEquals("{\"snapshotId\":\"S1\",\"tenantId\":\"T100\"}", new String(sent.getValue().getBody(), StandardCharsets.UTF_8));
        assertEquals("application/json", sent.getValue().getMessageProperties().getContentType());

        // From here every send throws; sendDirectMessage must catch the AmqpException and return
        // false even with an explicit queue name.
        doThrow(new AmqpException("broker down")).when(template).send(anyString(), any(Message.class));
        assertFalse(productor.sendDirectMessage("{}", "athena.event.message.adt"));
    }
}
