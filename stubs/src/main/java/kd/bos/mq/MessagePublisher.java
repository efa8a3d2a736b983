// Stand-in for the host platform: sends messages to one queue.
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    void close();
}
