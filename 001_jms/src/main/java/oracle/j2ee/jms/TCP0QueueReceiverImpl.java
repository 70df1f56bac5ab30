/*
 * Queue receiver that adds getQueue to the consumer base; the queue is looked up remotely through
 * the consumer token each time it is asked for.
 */
package oracle.j2ee.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

public class TCP0QueueReceiverImpl extends TCP0MessageConsumerImpl implements QueueReceiver {

    TCP0QueueReceiverImpl(String consumerToken, TCP0RemoteConnection tcpConnection, Acknowledger session) {
        super(consumerToken, tcpConnection, session);
    }

    public Queue getQueue() throws JMSException {
        return tcpRemoteConnection.getQueue(consumerToken, TCP0RemoteConnection.CONSUMER);
    }
}
