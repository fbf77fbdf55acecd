/*
 * Checks that UpgradeConsumer acknowledges a message by passing its message id to the ack
 * callback.
 */
package kd.bos.mc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mq.MessageConsumer;

import org.junit.jupiter.api.Test;

class J08UpgradeConsumerTest {

    @Test
    void consumerAcksTheMessageById() {
        List<String> acked = new ArrayList<>();
        MessageConsumer consumer = new UpgradeConsumer();
        // The ack callback collects ids, so the test sees exactly which id was acknowledged.
        consumer.onMessage("{\"updateId\":1}", "msg-1", false, acked::add);
        assertEquals(List.of("msg-1"), acked);
    }
}
