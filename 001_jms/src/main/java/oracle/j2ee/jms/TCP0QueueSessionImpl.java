/*
 * Queue session that creates senders and receivers through the remote side and wraps the returned
 * tokens; every object shares this session's remote connection.
 */
package oracle.j2ee.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

/**
 * Queue-typed view of the base session; browsers, queues and temporary queues come from the base.
 */
public class TCP0QueueSessionImpl extends TCP0SessionImpl implements QueueSession {

    TCP0QueueSessionImpl(String sessionToken, TCP0RemoteConnection tcpRemoteConnection) {
        super(sessionToken, tcpRemoteConnection);
    }

    public QueueSender createSender(Queue queue) throws JMSException {
        // The queue given becomes the sender's fixed destination, so its send(message) forms need
        // no destination.
        String producerToken = tcpRemoteConnection.createSender(sessionToken, queue);
        return new TCP0QueueSenderImpl(producerToken, tcpRemoteConnection, queue);
    }

    public QueueReceiver createReceiver(Queue queue) throws JMSException {
        String consumerToken = tcpRemoteConnection.createReceiver("createReceiver(queue)", sessionToken, queue, null);
        // The session itself is passed as the acknowledger, so messages this receiver hands out
        // acknowledge through this session; this form sends a null selector.
        return new TCP0QueueReceiverImpl(consumerToken, tcpRemoteConnection, this);
    }

    public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException {
        String consumerToken = tcpRemoteConnection.createReceiver("createReceiver(queue,messageSelector)", sessionToken, queue, messageSelector);
        return new TCP0QueueReceiverImpl(consumerToken, tcpRemoteConnection, this);
    }
}
