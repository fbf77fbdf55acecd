/*
 * Stand-in for the host's kd.bos.mq.MessageAcker: a consumer acknowledges a delivered message by its id
 * through it, so that the queue does not deliver it again.
 */
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);
}
