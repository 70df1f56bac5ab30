/*
 * Topic subscriber whose topic and noLocal setting are fetched from the remote connection by
 * consumer token on each call; everything else is inherited from TCP0MessageConsumerImpl.
 */
package oracle.j2ee.jms;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class TCP0TopicSubscriberImpl extends TCP0MessageConsumerImpl implements TopicSubscriber {

    TCP0TopicSubscriberImpl(String consumerToken, TCP0RemoteConnection tcpConnection, Acknowledger session) {
        super(consumerToken, tcpConnection, session);
    } 

    public Topic getTopic() throws JMSException {              
        // Same remote getTopic that publishers call, here with CONSUMER.
        return tcpRemoteConnection.getTopic(consumerToken, TCP0RemoteConnection.CONSUMER);
    }

    public boolean getNoLocal() throws JMSException {       
        return tcpRemoteConnection.getNoLocal(consumerToken);
    }
}
