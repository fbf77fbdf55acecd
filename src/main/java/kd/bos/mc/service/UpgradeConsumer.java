/*
 * Acknowledges each incoming message by its id straight away, ignoring the body and the resend
 * flag, so nothing else is done with it.
 */
package kd.bos.mc.service;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

import org.slf4j.Logger;

public class UpgradeConsumer implements MessageConsumer {
    private static final Logger LOGGER = LoggerBuilder.getLogger(UpgradeConsumer.class);

    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        acker.ack(messageId);
    }
}
