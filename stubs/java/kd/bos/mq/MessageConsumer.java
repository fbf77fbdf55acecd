/*
 * Stand-in for the host's kd.bos.mq.MessageConsumer: what the host's message queue hands each
 * received message to (registered by the host's MQ configuration).
 */
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
