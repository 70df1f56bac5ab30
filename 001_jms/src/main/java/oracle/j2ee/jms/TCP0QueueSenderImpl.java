/*
 * Queue sender over the producer base: getQueue is a remote lookup, and the two queue-typed send
 * forms check, stamp and send as the destination-naming forms of the base do.
 */
package oracle.j2ee.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

public class TCP0QueueSenderImpl extends TCP0MessageProducerImpl implements QueueSender {

    TCP0QueueSenderImpl(String producerToken, TCP0RemoteConnection tcpConnection, Queue queue) {
        super(producerToken, tcpConnection, queue);
    }

    public Queue getQueue() throws JMSException {
        return tcpRemoteConnection.getQueue(producerToken, TCP0RemoteConnection.PRODUCER);
    }

    /**
     * Like send(destination, message): the queue must be non-null and, for a sender made for a
     * queue, that same queue.
     */
    public void send(Queue queue, Message message) throws JMSException {
        checkDestination(queue);
        message.setJMSDestination(queue);
        tcpRemoteConnection.send("send(queue,message)", producerToken, message);
    }

    public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        checkDestination(queue);
        message.setJMSDestination(queue);
        tcpRemoteConnection.send("send(queue,message,deliveryMode,priority,timeToLive)", producerToken, message, deliveryMode, priority, timeToLive);
    }
}
