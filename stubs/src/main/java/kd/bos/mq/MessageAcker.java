// Stand-in for the host platform: a consumer tells the queue what became of a message.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void discard(String messageId);
}
